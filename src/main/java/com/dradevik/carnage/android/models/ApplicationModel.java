/*
 * Parses an application record that may arrive wrapped in an "application" object or bare. It
 * keeps the original text, builds AssetModel entries for "assets" and a TokenModel for "token",
 * and reads the rest as plain fields. Parse failures are printed, and fields not yet reached stay
 * at their defaults. equals and hashCode both use id.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationModel implements Serializable {	

	public String jsonSource;

	private String analytics_id;
	private ArrayList<AssetModel> assets;
	private String bundle_id;
	private String current_version;
	private String description;
	private String id;
	private String name;
	private String org_id;
	private boolean published;
	private String store_url;
	private TokenModel token;
	private String token_id;
	private String type;
	private String scheme;

	public ApplicationModel(JSONObject jsonItem) {
		try {
			// Captured before unwrapping, so jsonSource keeps the "application" wrapper when there
			// is one.
			jsonSource = jsonItem.toString();
			
			if (jsonItem.has("application")) {
				jsonItem = jsonItem.getJSONObject("application");
			} 
			
			if (jsonItem.has("analytics_id")) {
				analytics_id = jsonItem.getString("analytics_id");
			} 
			if (jsonItem.has("assets")) {
				JSONArray ja = jsonItem.getJSONArray("assets");
				ArrayList<AssetModel> list = new ArrayList<AssetModel>();
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						// A non-object element throws here, leaving assets null and skipping every
						// later field.
						list.add(new AssetModel(ja.getJSONObject(i)));
					}
				}
				// assets is an empty list for an empty array and null when the key is absent.
				assets = list;
			} 
			if (jsonItem.has("bundle_id")) {
				bundle_id = jsonItem.getString("bundle_id");
			} 
			if (jsonItem.has("current_version")) {
				current_version = jsonItem.getString("current_version");
			} 
			if (jsonItem.has("description")) {
				description = jsonItem.getString("description");
			} 
			if (jsonItem.has("id")) {
				id = jsonItem.getString("id");
			} 
			if (jsonItem.has("name")) {
				name = jsonItem.getString("name");
			} 
			if (jsonItem.has("org_id")) {
				org_id = jsonItem.getString("org_id");
			} 
			if (jsonItem.has("published")) {
				// published stays false when absent.
				published = jsonItem.getBoolean("published");
			} 
			if (jsonItem.has("store_url")) {
				store_url = jsonItem.getString("store_url");
			} 
			if (jsonItem.has("token")) {
				token = new TokenModel(jsonItem.getJSONObject("token"));
			} 
			if (jsonItem.has("token_id")) {
				token_id = jsonItem.getString("token_id");
			} 
			if (jsonItem.has("type")) {
				type = jsonItem.getString("type");
			} 
			if (jsonItem.has("scheme")) {
				scheme = jsonItem.getString("scheme");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 

	public String getAnalyticsId() {
		return analytics_id;
	}
	
	public ArrayList<AssetModel> getAssets() {
		return assets;
	} 
	
	public String getBundleId() {
		return bundle_id;
	} 

	public String getCurrentVersion() {
		return current_version;
	} 

	public String getDescription() {
		return description;
	} 

	public String getId() {
		return id;
	} 

	public String getName() {
		return name;
	} 

	public String getOrganizationId() {
		return org_id;
	} 

	public boolean getPublished() {
		return published;
	} 

	public String getStoreUrl() {
		return store_url;
	} 

	public TokenModel getToken() {
		return token;
	} 

	public String getTokenId() {
		return token_id;
	} 

	public String getType() {
		return type;
	} 

	public String getScheme() {
		return scheme;
	} 

	@Override
	public boolean equals(Object o) {
		// Compares ids as plain text; a missing id equals only another missing id.
		return o instanceof ApplicationModel && java.util.Objects.equals(((ApplicationModel) o).getId(), id);
	}

	@Override
	public int hashCode() {
		// Matches equals: applications with equal ids, or with no id at all, share a hash.
		return java.util.Objects.hashCode(id);
	}
}
