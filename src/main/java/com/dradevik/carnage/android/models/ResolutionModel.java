/*
 * Holds a width and height read from a JSON object. Each stays 0 when its key is absent, and an
 * unreadable value throws JSONException to the caller.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResolutionModel implements Serializable {

	int width;
	int height;

	public ResolutionModel(JSONObject jo) throws JSONException {
		if (jo.has("width"))
			width = jo.getInt("width");
		if (jo.has("height"))
			height = jo.getInt("height");
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
