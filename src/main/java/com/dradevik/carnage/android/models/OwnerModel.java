package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Owner of a media item. A missing key leaves null.
 */
public class OwnerModel implements Serializable {

	public String jsonSource;

	private String id;
	private String name;

	public OwnerModel(JSONObject jo) {
		jsonSource = jo.toString();
		id = jo.optString("id", null);
		name = jo.optString("name", null);
	}
}
