/*
 * Sets up Amplitude analytics once with device and app details, then logs named events with those
 * details filled into their properties. init stores the details in static fields that trackEvent
 * reads, so init must run first. Event holds the event name strings.
 */
package com.dd.template.android.helpers;

import android.app.Application;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;

import org.json.JSONObject;

public class DDTracker {
	/**
	 * Static values filled by init and shared with trackEvent; they are null until init has run.
	 */
	public static String uuid;
	public static String appVersion;
	public static String deviceModel;
	
	public static void init(Application application, String key) {
		int appCode = DDUtilities.Device.getAppCode(application);
		uuid = DDUtilities.Device.getDeviceUuid(application);
		// Combines version name and code, for example "2.1" and 14 give "2.1 build14".
		appVersion = DDUtilities.Device.getAppVersion(application) + " build"+ String.valueOf(appCode);
		deviceModel = DDUtilities.Device.getDeviceOsVersion();
		// The same user properties are sent once here and later added to each event's properties
		// by trackEvent.
		Amplitude.getInstance().initialize(application, key).enableForegroundTracking(application).identify(
	            new Identify()
	               .set("user_id", false)
	               .set("app", "Android")
	               .set("app_version", appVersion)
	               .set("device_model", deviceModel)
	               .set("device_id", uuid)
		);
	}
		
	public static void trackEvent(String name, JSONObject props) {
		try {
			if (props != null) {
				// work on a copy so the caller's object is left untouched
				props = new JSONObject(props.toString());
				// Only missing keys are filled, so values the caller set are kept.
				if (!props.has("user_id"))
					props.put("user_id", false);
				if (!props.has("app"))
					props.put("app", "Android");
				if (!props.has("app_version"))
					props.put("app_version", appVersion);
				if (!props.has("device_model"))
					props.put("device_model", deviceModel);
			}
			// With null props the event is logged with no added properties at all.
			Amplitude.getInstance().logEvent(name, props);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Event names are built from an area and an action joined by a dash.
	 */
	public static class Event {
		
		public static class App {
			public static String launch = "App-launch";
			public static String background = "App-background";
			public static String registerDevice = "App-registerDevice";
		}
		
		public static class User {
			public static String updateAvatar = "User-updateAvatar";
			public static String updateAccount = "User-updateAccount";
		}
		
		public static class Content {
			public static String playerStarted = "Content-playerStarted";
			public static String playerFinished = "Content-playerFinished";
			public static String playerExited = "Content-playerExited";
			public static String viewItemDetails = "Content-viewItemDetails";
			public static String downloadStart = "Content-downloadStart";
			public static String downloadComplete = "Content-downloadComplete";
			public static String downloadError= "Content-downloadError";
		}
		
	}
	
	
}
