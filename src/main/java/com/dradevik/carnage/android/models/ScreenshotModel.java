/*
 * Wraps a screenshot's JSON object, keeping its text and four optional string keys, with equality
 * and hashing based on the id.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotModel implements Serializable {

	public String jsonSource;
	
	private String media_id;
	private String id;
	private String filepath;
	private String name;
	
	/**
	 * Package-private, so only code in this package, such as MediaModel, can build one;
	 * JSONException from a bad value propagates to that caller.
	 */
	ScreenshotModel(JSONObject jsonScreenshot) throws JSONException {
		jsonSource = jsonScreenshot.toString();
		
		if (jsonScreenshot.has("media_id"))
			media_id = jsonScreenshot.getString("media_id");
			    		
	    if (jsonScreenshot.has("id"))
	    	id = jsonScreenshot.getString("id");
	    
	    if (jsonScreenshot.has("filepath"))
	    	filepath = jsonScreenshot.getString("filepath");
	    
	    if (jsonScreenshot.has("name"))
	    	name = jsonScreenshot.getString("name");

	}
	
	public String getMediaId() {
		return media_id;
	}
	
	public String getId() {
		return id;
	}
	
	public String getFilepath() {
		return filepath;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Two screenshots with null ids compare equal, and hashCode returns 0 for both, which matches
	 * this method.
	 */
	@Override
	public boolean equals(Object screenshot) {
		
		if (screenshot instanceof ScreenshotModel)
			return java.util.Objects.equals(((ScreenshotModel)screenshot).getId(), this.id);
		
		return false;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
