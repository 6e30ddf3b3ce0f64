package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One notification of the latest-notifications list. A missing key leaves null.
 */
public class NotificationModel implements Serializable {

	public String jsonSource;

	private String id;
	private String message;

	public NotificationModel(JSONObject jo) {
		jsonSource = jo.toString();
		id = jo.optString("id", null);
		message = jo.optString("message", null);
	}
}
