/*
 * Converts a JSONArray into a typed ArrayList by dispatching on the requested class. Strings are
 * read directly, and each supported model is constructed from the element's JSON object.
 */
package com.dradevik.carnage.android;

import com.dradevik.carnage.android.models.CameraModel;
import com.dradevik.carnage.android.models.FormatModel;
import com.dradevik.carnage.android.models.LanguageModel;

import java.util.ArrayList;

import org.json.JSONArray;

public class JSONHelper {
	public static class JSONArrayTransformer<T> {

		/**
		 * An empty array returns an empty list for any class. Otherwise an unsupported class
		 * throws on the first element, and T is never checked against targetClass.
		 */
		public ArrayList<T> toArrayList(Class targetClass, JSONArray ja) throws Exception {
			ArrayList<T> list = new ArrayList<T>();
			for (int i = 0; i < ja.length(); i++) {
				if (targetClass == String.class) {
					list.add((T) ja.getString(i));
				} else if (targetClass == CameraModel.class) {
					list.add((T) new CameraModel(ja.getJSONObject(i)));
				} else if (targetClass == LanguageModel.class) {
					list.add((T) new LanguageModel(ja.getJSONObject(i)));
				} else if (targetClass == FormatModel.class) {	
					list.add((T) new FormatModel(ja.getJSONObject(i)));
				} else {
					throw new Exception("unsupported class: " + targetClass.toString());
				}
			}
			return list;
		}
		
	}
}
