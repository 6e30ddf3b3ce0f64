/*
 * Builds a stream media item from a JSON object and exposes its values through getters. The
 * constructor passes the object to BaseContentModel and keeps its full text in jsonSource. It then
 * copies each known key into a field only when that key is present, so absent keys leave strings
 * and lists null and numbers 0. Array keys become typed lists through
 * JSONHelper.JSONArrayTransformer, and the two image URLs pass through
 * CarnageUtilities.Parse.parseUrl each time they are read.
 */
package com.dradevik.carnage.android.models;

import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class StreamMediaModel extends BaseContentModel implements Serializable
{
    private String access;
    private String channel_id;
    private String description;
    private String name;
    private String headline;
    private String screenshot_url;
    private String status;
    private String type;
    private String origin;
    private String start_time;
    private String end_time;
    
    private ArrayList<String> tags;
    private String camera_name;
    private ArrayList<CameraModel> cameras; 
    private String tile_image_url;
    private String blindspot;
    private int display_order;
	private String event_location;
    private int views;
    private String attribution;
    private ArrayList<LanguageModel> languages;
    
    /**
     * Raw JSON text of the object this model was built from, set before any field is parsed.
     */
    public String jsonSource;
    
    public StreamMediaModel(JSONObject jo)
    {
        super(jo);
        jsonSource = jo.toString();
        
        try
        {
            // Fills the id and hash fields inherited from the base class, read from the same
            // object.
            if (jo.has("id")) this._id = jo.getString("id");
            if (jo.has("hash")) this._hash = jo.getString("hash");
                    
			if (jo.has("access")) access = jo.getString("access");
			if (jo.has("channel_id")) channel_id = jo.getString("channel_id");
			if (jo.has("description")) description = jo.getString("description");
			if (jo.has("name")) name = jo.getString("name");
			if (jo.has("headline")) headline = jo.getString("headline");
			if (jo.has("origin")) origin = jo.getString("origin");
			if (jo.has("screenshot_url")) screenshot_url = jo.getString("screenshot_url");
			if (jo.has("status")) status = jo.getString("status");
			if (jo.has("type")) type = jo.getString("type");
			if (jo.has("start_time")) start_time = jo.getString("start_time");
			if (jo.has("end_time")) end_time = jo.getString("end_time");
			
			// The array is converted by JSONHelper.JSONArrayTransformer using the element class;
			// the cameras and languages lists below are built the same way.
			if (jo.has("tags")) 
				tags = new JSONHelper.JSONArrayTransformer<String>().toArrayList(String.class, jo.getJSONArray("tags"));
			if (jo.has("camera_name")) camera_name = jo.getString("camera_name");
			
			if (jo.has("cameras")) 
			    cameras = new JSONHelper.JSONArrayTransformer<CameraModel>().toArrayList(CameraModel.class, jo.getJSONArray("cameras"));
			
			if (jo.has("screenshot_url")) screenshot_url = jo.getString("screenshot_url");
			if (jo.has("tile_image_url")) tile_image_url = jo.getString("tile_image_url");
			if (jo.has("blindspot")) blindspot = jo.getString("blindspot");
			// display_order and views are read with getInt, so they stay 0 when their keys are
			// missing.
			if (jo.has("display_order")) display_order = jo.getInt("display_order");
			if (jo.has("event_location")) event_location = jo.getString("event_location");
			if (jo.has("views")) views = jo.getInt("views");
			if (jo.has("attribution")) attribution = jo.getString("attribution");
			
			if (jo.has("languages")) 
				languages = new JSONHelper.JSONArrayTransformer<LanguageModel>().toArrayList(LanguageModel.class, jo.getJSONArray("languages"));
        }
        catch (Exception e)
        {
            // An exception stops parsing at the key that failed, so that field and every later one
            // keep their defaults while earlier ones stay filled; the object is still constructed.
            e.printStackTrace();
        }
    }
	
	public String getAccess() 
	{
		return access;
	}

	public String getChannelId()
	{
		return channel_id;
	}
	
	public String getStartTime()
	{
		return start_time;
	}
	
	public String getEndTime()
	{
		return end_time;
	}
	
	public String getDescription()
	{
		return description;
	}

	public String getName()
	{
		return name;
	}

	public String getHeadline()
	{
		return headline;
	}

	/**
	 * Returns the stored screenshot value after passing it through CarnageUtilities.Parse.parseUrl
	 * on every call.
	 */
	public String getScreenshotUrl()
	{
		return CarnageUtilities.Parse.parseUrl(screenshot_url);
	}

	public String getStatus()
	{
		return status;
	}

	public String getType()
	{
		return type;
	}

	public String getOrigin()
	{
		return origin;
	}

	public String getCameraName()
	{
		return camera_name;
	}

	/**
	 * Returns the list this model holds, not a copy, so changes made through it show up in this
	 * object; null when the key was absent.
	 */
	public ArrayList<CameraModel> getCameras()
	{
		return cameras;
	}

	public ArrayList<String> getTags()
	{
		return tags;
	}

	public String getTileImageUrl()
	{
		return CarnageUtilities.Parse.parseUrl(tile_image_url);
	}

	public String getBlindspot()
	{
		return blindspot;
	}

	public int getDisplayOrder()
	{
		return display_order;
	}

	public String getEventLocation()
	{
		return event_location;
	}

	public int getViews()
	{
		return views;
	}

	public String getAttribution()
	{
		return attribution;
	}

	public ArrayList<LanguageModel> getLanguages()
	{
		return languages;
	}
}
