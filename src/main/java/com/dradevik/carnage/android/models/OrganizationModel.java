/*
 * Builds an organization from JSON by reading optional string keys, a list of PropertyModel
 * objects and an optional OrganizationOptionsModel. Its constructor declares JSONException and
 * lets it propagate, so a wrongly typed value aborts construction. Equality and hashing both use
 * only the id.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationModel implements Serializable {

	public String jsonSource;
	
	private String address;
	private String background;
	private String id;
	private String logo;
	private String logo_url;
	private String name;
	private String owner_id;
	private String site;
	private String status;
	private String tagline;
	private String type;
	
	private List<PropertyModel> properties;
	private OrganizationOptionsModel options;
	
	/**
	 * There is no try block, so any failing getter or nested constructor throws out to the caller
	 * and no partly built object is returned.
	 */
	public OrganizationModel(JSONObject jsonOrg) throws JSONException {
		
		jsonSource = jsonOrg.toString(); 
		
		if (jsonOrg.has("address"))
			address = jsonOrg.getString("address");
		
		if (jsonOrg.has("background"))
			background = jsonOrg.getString("background");
		
		if (jsonOrg.has("id"))
			id = jsonOrg.getString("id");
		
		if (jsonOrg.has("logo"))
			logo = jsonOrg.getString("logo");
		
		// logo_url is read from the same logo key as logo, so both getters return the same string.
		if (jsonOrg.has("logo"))
			logo_url = jsonOrg.getString("logo");
		
		if (jsonOrg.has("name"))
			name = jsonOrg.getString("name");
		
		if (jsonOrg.has("owner_id"))
			owner_id = jsonOrg.getString("owner_id");
	    
		if (jsonOrg.has("site"))
			site = jsonOrg.getString("site");
		
		if (jsonOrg.has("status"))
			status = jsonOrg.getString("status");
		
		if (jsonOrg.has("tagline"))
			tagline = jsonOrg.getString("tagline");
		
		if (jsonOrg.has("type"))
			type = jsonOrg.getString("type");
		
		// Created before the key check, so properties is never null; it is empty when the key is
		// missing or the array is empty.
		properties = new ArrayList<PropertyModel>();
		if (jsonOrg.has("properties")) {
			JSONArray props = jsonOrg.getJSONArray("properties");
			for (int i = 0; i < props.length(); i++) {
				JSONObject obj = props.getJSONObject(i);
				properties.add(new PropertyModel(obj));
			}
		}
		
		if (jsonOrg.has("options")) 
			options = new OrganizationOptionsModel(jsonOrg.getJSONObject("options"));
			
	}
	
	public String getAddress() { return address; }
	
	public String getBackground() { return background; }
	
	public String getId() { return id; }
	
	public String getLogo() { return logo; }
	
	public String getLogoUrl() { return logo_url; }
	
	public String getName() { return name; }

	public String getOwnerId() { return owner_id; }

	public String getSite() { return site; }
	
	public String getStatus() { return status; }
	
	public String getTagline() { return tagline; }
	
	public String getType() { return type; }
	
	public List<PropertyModel> getProperties() { return properties; }
	
	public OrganizationOptionsModel getOptions() { return options; }
	

	/**
	 * Objects.equals makes the comparison null-safe, so two organizations without ids are equal.
	 * This matches hashCode, which hashes the same id.
	 */
	@Override
	public boolean equals(Object organization) {
		
		if (organization instanceof OrganizationModel)
			return java.util.Objects.equals(((OrganizationModel)organization).getId(), this.id);
		
		return false;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

}
