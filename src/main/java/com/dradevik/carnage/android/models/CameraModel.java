/*
 * Parses a camera record from a flat JSON object. JSONArrayTransformer uses it to build
 * CameraModel lists. Fields are strings except priority, and parse failures are printed, leaving
 * later fields unset.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class CameraModel implements Serializable {	
	public String jsonSource;

	private String description;
	private String id;
	/**
	 * Read with getString and returned as text by getActive, unlike AssetModel's boolean flag.
	 */
	private String is_active;
	private ArrayList<String> locale;
	private String name;
	private String origin;
	private int priority;
	private String projection;
	private String stream_id;

	public CameraModel(JSONObject jsonCamera) {
		try {
			jsonSource = jsonCamera.toString();

			if (jsonCamera.has("description")) {
				description = jsonCamera.getString("description");
			} 
			if (jsonCamera.has("id")) {
				id = jsonCamera.getString("id");
			} 
			if (jsonCamera.has("is_active")) {
				is_active = jsonCamera.getString("is_active");
			} 
			if (jsonCamera.has("name")) {
				name = jsonCamera.getString("name");
			} 
			if (jsonCamera.has("origin")) {
				origin = jsonCamera.getString("origin");
			} 
			if (jsonCamera.has("priority")) {
				// priority stays 0 when absent.
				priority = jsonCamera.getInt("priority");
			} 
			if (jsonCamera.has("projection")) {
				// Read directly here, since this class does not extend BaseContentModel.
				projection = jsonCamera.getString("projection");
			} 
			if (jsonCamera.has("stream_id")) {
				stream_id = jsonCamera.getString("stream_id");
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 

	public String getDescription() {
		return description;
	} 

	public String getId() {
		return id;
	} 

	public String getActive() {
		return is_active;
	} 

	public String getName() {
		return name;
	} 

	public String getOrigin() {
		return origin;
	} 

	public int getPriority() {
		return priority;
	} 

	public String getProjection() {
		return projection;
	} 

	public String getStreamId() {
		return stream_id;
	} 

	@Override
	public boolean equals(Object o) {
		return o instanceof CameraModel && ((CameraModel) o).getId().matches(id);
	}
}
