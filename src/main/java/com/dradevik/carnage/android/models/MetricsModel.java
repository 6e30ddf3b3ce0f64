package com.dradevik.carnage.android.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Metrics of a content item, parsed from the whole response.
 */
public class MetricsModel implements Serializable {

	public String jsonSource;

	private int views;
	private int likes;

	public MetricsModel(JSONObject jo) {
		jsonSource = jo.toString();
		JSONObject metrics = jo.optJSONObject("metrics") != null ? jo.optJSONObject("metrics") : jo;
		views = metrics.optInt("views");
		likes = metrics.optInt("likes");
	}
}
