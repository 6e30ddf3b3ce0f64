/*
 * Holds one language entry parsed from a JSON object, copying each optional string key into a
 * field and leaving absent keys null. The raw JSON text is kept in jsonSource, and getters return
 * the stored strings.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

public class LanguageModel implements Serializable {

	public String jsonSource;
	
	private String attribution;
	private String description;
	private String headline;
	private String id;
	private String lang;
	private String media_id;
	private String name;
	
	/**
	 * A value that getString cannot read stops the remaining keys from being parsed; the exception
	 * is printed and not rethrown, so construction still returns an object.
	 */
	public LanguageModel(JSONObject jsonLanguage) {
		jsonSource = jsonLanguage.toString();
		try {
			if (jsonLanguage.has("attribution"))
				attribution = jsonLanguage.getString("attribution");

			if (jsonLanguage.has("description"))
				description = jsonLanguage.getString("description");

			if (jsonLanguage.has("headline"))
				headline = jsonLanguage.getString("headline");

			if (jsonLanguage.has("id"))
				id = jsonLanguage.getString("id");
			
			if (jsonLanguage.has("lang"))
		    	lang = jsonLanguage.getString("lang");
			
			if (jsonLanguage.has("media_id"))
		    	media_id = jsonLanguage.getString("media_id");
			
			if (jsonLanguage.has("name"))
		    	name = jsonLanguage.getString("name");
		    		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getAttribution() {
		return attribution;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getHeadline() {
		return headline;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLang() {
		return lang;
	}
	
	public String getMediaId() {
		return media_id;
	}
	
	public String getName() {
		return name;
	}
	
}
