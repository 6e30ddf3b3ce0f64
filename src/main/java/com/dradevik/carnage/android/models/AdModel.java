/*
 * Parses an ad record. BaseContentModel reads id, hash and projection from the top-level object,
 * and this constructor reads the ad fields from the nested "ad" object. Absent keys leave fields
 * null or 0. A failure stops parsing at that field, keeps the fields read so far and is printed,
 * not thrown. URL getters pass the stored value through CarnageUtilities.Parse.parseUrl on every
 * call.
 */
package com.dradevik.carnage.android.models;

import com.dradevik.carnage.android.CarnageUtilities;
import com.dradevik.carnage.android.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdModel extends BaseContentModel implements Serializable {
	public static final String TYPE_MREC = "MREC";
	public static final String TYPE_MEDIUM_BANNER = "Medium Banner";
	public static final String TYPE_SMALL_BANNER = "Small Banner";

	/**
	 * Raw text of the whole top-level object, not just the "ad" part.
	 */
	public String jsonSource;

	private String ad_display_type;
	private String ad_type;
	private String basename;
	private String description;
	private String extension;
	private String filepath;
	private String last_update;
	private String logo;
	private String logo_url;
	private String organization_id;
	private String screenshot;
	private int size;
	private ArrayList<String> tags;
	private String user_id;
	private int views;
	private String destination_url;
	private String file_url;
	private String screenshot_url;
	private ResolutionModel resolution;

	public AdModel(JSONObject jo) {
		super(jo);
		// Set before the try block, so it is kept even when "ad" is missing.
		jsonSource  = jo.toString();
		
		try {
			// Throws if "ad" is absent or is not an object, leaving every ad field at its default.
			JSONObject jsonObject = jo.getJSONObject("ad");

			if (jsonObject.has("ad_display_type")) {
				ad_display_type = jsonObject.getString("ad_display_type");
			}
			if (jsonObject.has("ad_type")) {
				ad_type = jsonObject.getString("ad_type");
			}
			if (jsonObject.has("basename")) {
				basename = jsonObject.getString("basename");
			}
			if (jsonObject.has("description")) {
				description = jsonObject.getString("description");
			}
			if (jsonObject.has("extension")) {
				extension = jsonObject.getString("extension");
			}
			if (jsonObject.has("filepath")) {
				filepath = jsonObject.getString("filepath");
			}
			if (jsonObject.has("last_update")) {
				last_update = jsonObject.getString("last_update");
			}
			if (jsonObject.has("logo")) {
				logo = jsonObject.getString("logo");
			}
			if (jsonObject.has("logo_url")) {
				logo_url = jsonObject.getString("logo_url");
			}
			if (jsonObject.has("organization_id")) {
				organization_id = jsonObject.getString("organization_id");
			}
			if (jsonObject.has("screenshot")) {
				screenshot = jsonObject.getString("screenshot");
			}
			if (jsonObject.has("size")) {
				// size and views stay 0 when absent, so a missing key reads the same as an
				// explicit 0.
				size = jsonObject.getInt("size");
			}
			if (jsonObject.has("tags")) {
				// tags is null when the key is absent and an empty list for an empty array.
				tags = new JSONHelper.JSONArrayTransformer<String>().toArrayList(String.class, jsonObject.getJSONArray("tags"));
			}
			if (jsonObject.has("user_id")) {
				user_id = jsonObject.getString("user_id");
			}
			if (jsonObject.has("views")) {
				views = jsonObject.getInt("views");
			}
			if (jsonObject.has("destination_url")) {
				destination_url = jsonObject.getString("destination_url");
			}
			if (jsonObject.has("file_url")) {
				file_url = jsonObject.getString("file_url");
			}
			if (jsonObject.has("screenshot_url")) {
				screenshot_url = jsonObject.getString("screenshot_url");
			}
			if (jsonObject.has("resolution")) {
				resolution = new ResolutionModel(jsonObject.getJSONObject("resolution"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 

	public String getDisplayType() {
		return ad_display_type;
	}

	public String getType() {
		return ad_type;
	}

	public String getBasename() {
		return basename;
	}

	public String getDescription() {
		return description;
	}

	public String getExtension() {
		return extension;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getLastUpdate() {
		return last_update;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoUrl() {
		return logo_url;
	}


	public String getOrganizationId() {
		return organization_id;
	}


	public String getScreenshot() {
		return screenshot;
	}


	public int getSize() {
		return size;
	}


	public ArrayList<String> getTags() {
		return tags;
	}

	public String getUserId() {
		return user_id;
	}


	public int getViews() {
		return views;
	}

	/**
	 * When the key was absent, parseUrl receives null.
	 */
	public String getDestinationUrl() {
		return CarnageUtilities.Parse.parseUrl(destination_url);
	}


	public String getFileUrl() {
		return CarnageUtilities.Parse.parseUrl(file_url);
		}


	public String getScreenshotUrl() {
		return CarnageUtilities.Parse.parseUrl(screenshot_url);
	}


	public ResolutionModel getResolution() {
		return resolution;
	}
}
