/*
 * Reads id, hash and projection from the top level of the given object and is the base of content
 * models such as AdModel. Absent keys leave the fields null, and parse errors are printed, not
 * thrown.
 */
package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseContentModel implements Serializable {
	public static final String PROJECTION_FLAT = "Flat";
	public static final String PROJECTION_SPHERICAL = "Spherical";
	public static final String PROJECTION_EQUILATERAL = "Equilateral 3D L/R";

	protected String _id;
	protected String _hash;
	protected String _projection;

	public BaseContentModel(JSONObject jo) {
		try {
			if (jo.has("id")) {
				_id = jo.getString("id");
			}
			if (jo.has("hash")) {
				_hash = jo.getString("hash");
			}
			if (jo.has("projection")) {
				_projection = jo.getString("projection");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	} 

	public String getId() {
		return _id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaseContentModel && ((BaseContentModel) o)._id.matches(_id);
	}

	public String getHash() {
		return _hash;
	}

	public String getProjection() {
		return _projection;
	}
}
