/*
 * Reads video and audio integers, leaving each at 0 when absent; unlike the other models, a
 * JSONException reaches the caller.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BitrateModel implements Serializable {
    int video;
    int audio;

    public BitrateModel(JSONObject jo) throws JSONException {
    	if (jo.has("video")) {
    		video = jo.getInt("video");
    	}

    	if (jo.has("audio")) {
    		audio = jo.getInt("audio");
    	}
    }
    
    public int getVideo() {
    	return video;
    }

    public int getAudio() {
    	return audio;
    }
}
