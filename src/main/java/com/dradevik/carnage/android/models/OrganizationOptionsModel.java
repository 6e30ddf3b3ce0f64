/*
 * Reads the optional ads_support flag from an organization's options JSON. The flag stays false
 * unless the key is present and true, and getBoolean throws JSONException for an unreadable value.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationOptionsModel implements Serializable {

	private boolean ads_support;
	
	public OrganizationOptionsModel(JSONObject jo) throws JSONException {
		
		if (jo.has("ads_support")) 
			if (jo.getBoolean("ads_support"))
				ads_support = true; 
	
	}
	
	public boolean supportsAds() {
		return ads_support;
	}
}
