/*
 * Turns one JSON object describing a media format into a serializable value object. The
 * constructor copies each optional key into a field and builds ResolutionModel and BitrateModel
 * from nested objects. Getters hand the stored values back unchanged.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class FormatModel implements Serializable {

	private ArrayList<String> locale;
	/**
	 * Text of the input object, assigned before the try block so it is kept even when reading the
	 * fields fails.
	 */
	public String jsonSource;
	
	private String blindspot;
	private String description;
	private String extension;
	private String filepath;
	private String id;
	private boolean is_active;
	private boolean is_primary;
	private String media_id;
	private String name;
	private String projection;
	private int size;
	private String storage_type;
	private String type;
	private String file_url;
	private ResolutionModel resolution;
	private BitrateModel bitrate;
	private String meta;
	
	/**
	 * Keys are read in a fixed order inside one try block. If a getter throws because a value has
	 * the wrong JSON type, every field after it keeps its default, and the exception is printed
	 * and swallowed.
	 */
	public FormatModel(JSONObject jo) {
		this.jsonSource = jo.toString();
		
		try {
	    
			if (jo.has("blindspot"))
				this.blindspot = jo.getString("blindspot");

			if (jo.has("description"))
				this.description = jo.getString("description");

			if (jo.has("extension"))
				this.extension = jo.getString("extension");

			if (jo.has("filepath"))
				this.filepath = jo.getString("filepath");

			if (jo.has("id"))
				this.id = jo.getString("id");

			// Both flags default to false, so a missing is_active reads the same as an explicit
			// false.
			if (jo.has("is_active"))
				this.is_active = jo.getBoolean("is_active");
				
			if (jo.has("is_primary"))
				this.is_primary = jo.getBoolean("is_primary");
			
			if (jo.has("media_id"))
				this.media_id = jo.getString("media_id");
						    		
			if (jo.has("name"))
				this.name= jo.getString("name");
			
		    if (jo.has("projection"))
				this.projection= jo.getString("projection");
		    
		    // size stays 0 when the key is absent.
		    if (jo.has("size"))
				this.size= jo.getInt("size");
		    
		    if (jo.has("storage_type"))
				this.storage_type= jo.getString("storage_type");
		    
		    if (jo.has("type"))
				this.type= jo.getString("type");
		    
		    if (jo.has("file_url"))
				this.file_url= jo.getString("file_url");
		    
		    // Nested objects go to their own model constructors; a resolution value that is not a
		    // JSON object throws here and leaves bitrate and meta unset.
		    if (jo.has("resolution"))
				this.resolution= new ResolutionModel(jo.getJSONObject("resolution"));
		    
		    if (jo.has("bitrate"))
				this.bitrate= new BitrateModel(jo.getJSONObject("bitrate"));
		    
		    if (jo.has("meta"))
				this.meta= jo.getString("meta");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getBlindspot() {
		return this.blindspot;
	}

	public String getDescription() {
		return this.description;
	}

	public String getExtension() {
		return this.extension;
	}
	
	public String getFilepath() {
		return this.filepath;
	}
	
	public String getId() {
		return this.id;
	}
	
	public boolean getActive() {
		return this.is_active;
	}
		
	public boolean getPrimary() {
		return this.is_primary;
	}
	
	public String getMediaId() {
		return this.media_id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getProjection() {
		return this.projection;
	}
	
	public int getSize() {
		return this.size;
	}
	
	public String getStorageType() {
		return this.storage_type;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getFileUrl() {
		return this.file_url;
	}
	
	public ResolutionModel getResolution() {
		return this.resolution;
	}
	
	public BitrateModel getBitrate() {
		return this.bitrate;
	}
	
	public String getMeta() {
		return this.meta;
	}
	
}
