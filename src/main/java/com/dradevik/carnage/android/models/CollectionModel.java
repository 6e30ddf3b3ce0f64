/*
 * Builds a serializable collection from one JSON object, copying each recognised key into a field
 * and leaving fields for absent keys at their defaults (null, 0 or false). Nested arrays become
 * lists of AdModel, StreamMediaModel and MediaModel objects, and two mixed lists pick each
 * element's type by the keys it carries. The original JSON text is kept in jsonSource. Plain
 * getters read the fields back, and nothing changes a field after construction.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionModel implements Serializable{

	/**
	 * Text of the whole input object, set as the constructor's first step so it survives even when
	 * later parsing stops.
	 */
	public String jsonSource;
	
	private String type;
	private String description;
	private String id;
	private String name;
	private ArrayList<StreamMediaModel> streams;
	private  ArrayList<MediaModel> videos;
	private PropertyModel property;
	private ArrayList<AdModel> ads;
	private ArrayList<BaseContentModel> videos_streams;
	private ArrayList<BaseContentModel> videos_streams_ads;
	private String property_id;
	private String icon;
	private String icon_url;
	private int priority;
	
	/**
	 * All keys share one try block, so the first getter that throws, for example on a key holding
	 * the wrong JSON type, ends parsing. Keys handled after it stay at their defaults, and the
	 * exception is only printed, never rethrown.
	 */
	public CollectionModel(JSONObject jsonItem) {
		try {
			this.jsonSource = jsonItem.toString();
			
			if (jsonItem.has("description"))
				this.description = jsonItem.getString("description");
			
			if (jsonItem.has("id"))
				this.id = jsonItem.getString("id");
			
			if (jsonItem.has("name"))
				this.name= jsonItem.getString("name");
			
			if (jsonItem.has("property"))
				this.property = new PropertyModel(jsonItem.getJSONObject("property"));		

			if (jsonItem.has("property_id"))
				this.property_id= jsonItem.getString("property_id");	
			
			// A list field stays null when its key is absent and is an empty list when the array
			// is empty, so callers must tell the two apart.
			if (jsonItem.has("ads")) {
				this.ads = new ArrayList<AdModel>();
				JSONArray ja = jsonItem.getJSONArray("ads");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					AdModel ad = new AdModel(jo);
					this.ads.add(ad);
				}
			}
			
			if (jsonItem.has("streams")) {
				this.streams = new ArrayList<StreamMediaModel>();
				JSONArray ja = jsonItem.getJSONArray("streams");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					StreamMediaModel stream = new StreamMediaModel(jo);
					this.streams.add(stream);
				}
			}
			
			if (jsonItem.has("type"))
				this.type = jsonItem.getString("type");
			
			if(jsonItem.has("videos")) { 
				JSONArray ja = jsonItem.getJSONArray("videos");
				ArrayList<MediaModel> list = new ArrayList<MediaModel>();
				for(int i = 0; i < ja.length(); i++)
				   list.add(new MediaModel(ja.getJSONObject(i)));
			
				this.videos = list;
			}
			
			if (jsonItem.has("videos_streams")) {
				JSONArray ja = jsonItem.getJSONArray("videos_streams");
				ArrayList<BaseContentModel> list = new ArrayList<BaseContentModel>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					// An element with an origin key is treated as a stream, and any other element
					// becomes a MediaModel.
					if(jo.has("origin")) {
						list.add(new StreamMediaModel(jo));	
					} 
					else {
						list.add(new MediaModel(jo));
					}
				}
				
				this.videos_streams = list;
			}
			
			if (jsonItem.has("videos_streams_ads")) {
				JSONArray ja = jsonItem.getJSONArray("videos_streams_ads");
				ArrayList<BaseContentModel> list = new ArrayList<BaseContentModel>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					// The checks run in order, so an element with both origin and ad_id becomes a
					// StreamMediaModel; only elements with ad_id and no origin become ads.
					if(jo.has("origin")) {
						list.add(new StreamMediaModel(jo));	
					} 
					else if (jo.has("ad_id")) {
						list.add(new AdModel(jo));
					}
					else {
						list.add(new MediaModel(jo));
					}
				}
				
				this.videos_streams_ads = list;
			}
			
			if (jsonItem.has("staging"))
				this.staging = jsonItem.getBoolean("staging");		
			
			if (jsonItem.has("icon"))
				this.icon= jsonItem.getString("icon");	
			
			if (jsonItem.has("icon_url"))
				this.icon_url= jsonItem.getString("icon_url");
			
			if (jsonItem.has("priority"))
				this.priority= jsonItem.getInt("priority");	
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Declared after the constructor but still assigned inside it; false when the staging key is
	 * absent.
	 */
	private boolean staging;

	public String getDescription() {
		return this.description;
	}

	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

	public PropertyModel getProperty() {
		return this.property;
	}	
	
	public String getPropertyId() {
		return this.property_id;
	}
	
	public String getType() {
		return this.type;
	}
	
	public ArrayList<MediaModel> getVideos() {
		return this.videos;
	}
	
	public String getIcon() {
		return this.icon;
	}

	public String getIconUrl() {
		return this.icon_url;
	}

	public int getPriority() {
		return this.priority;
	}

	public boolean getStaging() {
		return this.staging;
	}
	
	public ArrayList<StreamMediaModel> getStreams() {
		return this.streams;
	}
	
	public ArrayList<BaseContentModel> getVideosAndStreams() {
		return this.videos_streams;
	}
	
	public ArrayList<BaseContentModel> getVideosAndStreamsAndAds() {
		return this.videos_streams_ads;
	}

	/**
	 * Compares ids only, using String.matches with this object's id as a regular expression that
	 * must match the other id in full; the other object's id must be non-null.
	 */
	@Override
	public boolean equals(Object collection) {
		
		if (collection instanceof CollectionModel)
			return ((CollectionModel)collection).getId().matches(this.id);
		
		return false;
	}
}
