/*
 * Parses one media item from JSON into a serializable model that extends BaseContentModel, and the
 * superclass receives the same object first. The constructor copies optional scalar keys into
 * fields, builds ScreenshotModel and OwnerModel from nested objects, and turns the tags, languages
 * and formats arrays into lists through JSONHelper.JSONArrayTransformer. Getters return stored
 * values directly, except the four URL getters, which pass the stored string through
 * CarnageUtilities.Parse.parseUrl on each call. Parsing failures are printed and swallowed, which
 * can leave a partly filled object.
 */
package com.dradevik.carnage.android.models;

import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class MediaModel extends BaseContentModel implements Serializable{

	/**
	 * Text of the whole input object, set right after the superclass constructor and before any
	 * field is parsed.
	 */
	public String jsonSource;
	
	private String filepath;
	private ArrayList<String> tags;
	private ScreenshotModel screenshot;
	private String time_uploaded;
	private int download_count;
	private boolean download_allow;
	private boolean share_allow;
	private String type;
	private String access;
	private int size;
	private String extension;
	private String title;
	private String headline;
	private String category;
	private String basename;
	private int views;
	private String description;
	private String name;
	private OwnerModel owner;
	private int comments;
	private String screenshot_url;
	private String blindspot_image_url;
	private String tile_image_url;
	private String file_url;
	private String blindspot;
	private int display_order;
	private String attribution;
	private ArrayList<LanguageModel> languages;
	private ArrayList<FormatModel> formats;
	
	public MediaModel(JSONObject jo) {
		// Java requires this call first, so the superclass gets the same JSON object before any of
		// this class's fields are read.
		super(jo);
		jsonSource = jo.toString();
		
		// One try block covers every key in the order written. The first getter that throws, for
		// instance on a count stored as a non-numeric string, leaves all later fields at null, 0
		// or false.
		try {
	    
			if (jo.has("tags")) {
				// The transformer is given the element class along with the array, and the list it
				// returns is stored.
				JSONHelper.JSONArrayTransformer<String> trans = new JSONHelper.JSONArrayTransformer<String>();
				this.tags = trans.toArrayList(String.class, jo.getJSONArray("tags"));
			}
			
			if (jo.has("filepath"))
					this.filepath = jo.getString("filepath");
			
			if (jo.has("screenshot")) 
				this.screenshot = new ScreenshotModel(jo.getJSONObject("screenshot"));
			
			if (jo.has("time_uploaded")) 
				this.time_uploaded = jo.getString("time_uploaded");
			
			// Integer counts default to 0 and the allow flags to false when their keys are absent,
			// so a missing download_allow means isDownloadable returns false.
			if (jo.has("download_count")) 
				this.download_count = jo.getInt("download_count");
			
			if (jo.has("download_allow")) 
				this.download_allow = jo.getBoolean("download_allow");
			
			if (jo.has("share_allow")) 
				this.share_allow = jo.getBoolean("share_allow");
			
			if (jo.has("type")) 
				this.type = jo.getString("type");
			
			if (jo.has("access")) 
				this.access = jo.getString("access");
			
			if (jo.has("size")) 
				this.size = jo.getInt("size");
			
			if (jo.has("extension")) 
				this.extension = jo.getString("extension");
			
			if (jo.has("title")) 
				this.title = jo.getString("title");
			
			if (jo.has("headline")) 
				this.headline = jo.getString("headline");
			
			if (jo.has("category")) 
				this.category = jo.getString("category");
			
			if (jo.has("basename")) 
				this.basename = jo.getString("basename");
			
			if (jo.has("views")) 
				this.views = jo.getInt("views");
			
			if (jo.has("description")) 
				this.description = jo.getString("description");
			
			if (jo.has("name")) 
				this.name = jo.getString("name");
			
			// A non-object owner value throws here and stops parsing of comments and every later
			// key.
			if (jo.has("owner")) 
				this.owner = new OwnerModel(jo.getJSONObject("owner"));
			
			if (jo.has("comments")) 
				this.comments = jo.getInt("comments");
			
			if (jo.has("screenshot_url")) 
				this.screenshot_url = jo.getString("screenshot_url");
			
			if (jo.has("blindspot_image_url")) 
				this.blindspot_image_url = jo.getString("blindspot_image_url");
			
			if (jo.has("tile_image_url")) 
				this.tile_image_url = jo.getString("tile_image_url");
			
			if (jo.has("file_url")) 
				this.file_url = jo.getString("file_url");
			
			if (jo.has("blindspot")) 
				this.blindspot = jo.getString("blindspot");
			
			if (jo.has("display_order")) 
				this.display_order = jo.getInt("display_order");
			
			if (jo.has("attribution")) 
				this.attribution = jo.getString("attribution");
			
			if (jo.has("languages")) {
				// Languages and formats use the same transformer pattern as tags, typed by
				// LanguageModel and FormatModel; both lists stay null when their keys are missing.
				JSONHelper.JSONArrayTransformer<LanguageModel> trans = new JSONHelper.JSONArrayTransformer<LanguageModel>();
				this.languages = trans.toArrayList(LanguageModel.class, jo.getJSONArray("languages"));
			}
	    		
			if (jo.has("formats")) {
				JSONHelper.JSONArrayTransformer<FormatModel> trans = new JSONHelper.JSONArrayTransformer<FormatModel>();
				this.formats = trans.toArrayList(FormatModel.class, jo.getJSONArray("formats"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getFilepath() {
		return filepath;
	}
	
	public ArrayList<String> getTags() {
		return tags;
	}
	
	public ScreenshotModel getScreenShot() {
		return screenshot;
	}
	
	public String getTimeUploaded() {
		return time_uploaded;
	}
	
	public int getDownloadCount() {
		return download_count;
	}
	
	public boolean isDownloadable() {
		return download_allow;
	}
	
	public boolean isSharable() {
		return share_allow;
	}

	public String getType() {
		return type;
	}
	
	public String getAccess() {
		return access;
	}

	public int getSize() {
		return size;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getHeadline() {
		return headline;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getBasename() {
		return basename;
	}
	
	public int getNumViews() {
		return views;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getName() {
		return name;
	}
	
	public OwnerModel getOwner() {
		return owner;
	}
	
	public int getNumComments() {
		return comments;
	}
	
	
	/**
	 * Returns the stored value after CarnageUtilities.Parse.parseUrl rather than the raw string.
	 * The field is passed as it is, including null when screenshot_url was absent.
	 */
	public String getScreenshotUrl() {
		return CarnageUtilities.Parse.parseUrl(screenshot_url);
	}
	
	public String getBlindSpotImageUrl() {
		return CarnageUtilities.Parse.parseUrl(blindspot_image_url);
	}
	
	public String getTileImageUrl() {
		return CarnageUtilities.Parse.parseUrl(tile_image_url);
	}
	
	public String getFileUrl() {
		return CarnageUtilities.Parse.parseUrl(file_url);
	}
	
	public String getBlindspot() {
		return blindspot;
	}
	
	public int getDisplayOrder() {
		return display_order;
	}
	
	public String getAttribution() {
		return attribution;
	}
	
	public ArrayList<LanguageModel> getLanguages() {
		return languages;
	}
	
	public ArrayList<FormatModel> getFormats(){
		return formats;
	}
}
