/*
 * Parses one application asset from a flat JSON object into string fields plus an is_active flag,
 * keeping the raw text in jsonSource. Parse failures are printed, not thrown. equals and hashCode
 * use only the name.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class AssetModel implements Serializable {	

	public String jsonSource;

	private String application_id;
	private String description;
	private boolean is_active;
	private ArrayList<String> locale;
	private String mime;
	private String name;
	private String type;
	private String value;
	private String file_url;
	
	public AssetModel(JSONObject jsonItem) {
		try {
			jsonSource = jsonItem.toString();

			if (jsonItem.has("application_id")) {
				application_id = jsonItem.getString("application_id");
			} 
			if (jsonItem.has("description")) {
				description = jsonItem.getString("description");
			} 
			if (jsonItem.has("is_active")) {
				// is_active stays false when absent.
				is_active = jsonItem.getBoolean("is_active");
			} 
			if (jsonItem.has("locale")) {
				// locale is not parsed
			} 
			if (jsonItem.has("mime")) {
				mime = jsonItem.getString("mime");
			} 
			if (jsonItem.has("name")) {
				name = jsonItem.getString("name");
			} 
			if (jsonItem.has("type")) {
				type = jsonItem.getString("type");
			} 
			if (jsonItem.has("value")) {
				value = jsonItem.getString("value");
			} 
			if (jsonItem.has("file_url")) {
				// file_url is returned as stored, without the URL parsing that AdModel applies.
				file_url = jsonItem.getString("file_url");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 

	public String getApplicationId() {
		return application_id;
	} 

	public String getDescription() {
		return description;
	} 

	public boolean getActive() {
		return is_active;
	} 

	public ArrayList<String> getLocale() {
		return locale;
	} 

	public String getMime() {
		return mime;
	} 

	public String getName() {
		return name;
	} 

	public String getType() {
		return type;
	} 

	public String getValue() {
		return value;
	} 

	public String getFileUrl() {
		return file_url;
	} 


	@Override
	public boolean equals(Object o) {
		// Equality is by name, compared as plain text.
		return o instanceof AssetModel && java.util.Objects.equals(((AssetModel) o).getName(), name);
	}

	@Override
	public int hashCode() {
		// Matches equals, so assets sharing a name occupy one slot in a hash set.
		return java.util.Objects.hashCode(name);
	}
}
