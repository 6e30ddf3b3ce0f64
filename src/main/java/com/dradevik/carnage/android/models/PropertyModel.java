/*
 * Parses a property from JSON, including nested lists of ApplicationModel, AssetModel and
 * CollectionModel and an embedded OrganizationModel, so one call can build a whole tree of models.
 * Each key is optional, and absent keys leave fields at their defaults. Equality and hashing use
 * only the id.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyModel implements Serializable{

	public String jsonSource;
	
	private String description;
	private String headline;
	private String icon;
	private String id;
	private boolean is_active;
	private OrganizationModel organization;
	private String organization_id;
	private int priority;
	private String icon_url;
	private String name;
	
	private ArrayList<ApplicationModel> applications;
	private ArrayList<AssetModel> assets;
	private ArrayList<CollectionModel> collections;
	
	/**
	 * The three lists are parsed first, so a failure in any nested array skips every scalar key
	 * below. The single catch prints the exception and returns a partly filled object.
	 */
	public PropertyModel(JSONObject jsonItem) {
		jsonSource = jsonItem.toString();
		try {
		
			// Each list stays null when its key is absent, and each element is passed to its own
			// model's constructor.
			if(jsonItem.has("applications")) { 
				JSONArray ja = jsonItem.getJSONArray("applications");
				ArrayList<ApplicationModel> list = new ArrayList<ApplicationModel>();
				for(int i = 0; i < ja.length(); i++)
				   list.add(new ApplicationModel(ja.getJSONObject(i)));
			
				this.applications = list;
			}

			if(jsonItem.has("assets")) { 
				JSONArray ja = jsonItem.getJSONArray("assets");
				ArrayList<AssetModel> list = new ArrayList<AssetModel>();
				for(int i = 0; i < ja.length(); i++)
				   list.add(new AssetModel(ja.getJSONObject(i)));
			
				this.assets = list;
			}
			
			if(jsonItem.has("collections")) { 
				JSONArray ja = jsonItem.getJSONArray("collections");
				ArrayList<CollectionModel> list = new ArrayList<CollectionModel>();
				for(int i = 0; i < ja.length(); i++)
				   list.add(new CollectionModel(ja.getJSONObject(i)));
			
				this.collections = list;
			}
			
			if (jsonItem.has("description"))
				this.description = jsonItem.getString("description");
			
			if (jsonItem.has("headline"))
				this.headline = jsonItem.getString("headline");
			
			if (jsonItem.has("icon"))
				this.icon = jsonItem.getString("icon");
			
			if (jsonItem.has("id"))
				this.id = jsonItem.getString("id");
			
			if (jsonItem.has("is_active"))
				this.is_active = jsonItem.getBoolean("is_active");
			
			// OrganizationModel throws JSONException instead of catching it, so a malformed
			// organization lands in this method's catch and leaves organization_id, priority,
			// icon_url and name unset.
			if (jsonItem.has("organization"))
				this.organization = new OrganizationModel(jsonItem.getJSONObject("organization"));
			
			if (jsonItem.has("organization_id"))
				this.organization_id = jsonItem.getString("organization_id");
			
			if (jsonItem.has("permissions")) {}
			
			if (jsonItem.has("priority"))
				this.priority = jsonItem.getInt("priority");
					
			if (jsonItem.has("embed_whitelist")) {}
			
			// icon_url first takes the icon value and is then overwritten when icon_url is
			// present. With icon "a" and icon_url "b" it ends as "b"; with only icon "a" it ends
			// as "a".
			if (jsonItem.has("icon"))
				this.icon_url = jsonItem.getString("icon");
			
			if (jsonItem.has("icon_url"))
				this.icon_url = jsonItem.getString("icon_url");
			
			if (jsonItem.has("name"))
				this.name = jsonItem.getString("name");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	public ArrayList<ApplicationModel> getApplications() {
		return this.applications;
	}
	
	public ArrayList<AssetModel> getAssets() {
		return this.assets;
	}
	
	public ArrayList<CollectionModel> getCollections() {
		return this.collections;
	}
	
	public String getDescription() {
		return this.description;
	}

	public String getHeadline() {
		return this.headline;
	}

	public String getId() {
		return this.id;
	}
	
	public boolean getActive() {
		return this.is_active;
	}
	
	public OrganizationModel getOrganization() {
		return this.organization;
	}	
	
	public String getOrganizationId() {
		return this.organization_id;
	}
	
	public int getPriority() {
		return this.priority;
	}
	
	public String getIconUrl() {
		return this.icon_url;
	}
	
	public String getIcon() {
		return this.icon;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * Compares ids with Objects.equals, which is null-safe and consistent with hashCode below.
	 */
	@Override
	public boolean equals(Object property) {
		
		if (property instanceof PropertyModel)
			return java.util.Objects.equals(((PropertyModel)property).getId(), this.id);
		
		return false;
	}

	/**
	 * Hashes the id alone and returns 0 when id is null, so equal properties land in the same hash
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
