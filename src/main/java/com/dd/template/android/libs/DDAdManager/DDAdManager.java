/*
 * Sorts an ad into an image ad or a video ad by which URLs it carries, and opens it: an image ad's
 * link goes to a browser, and a video ad plays alone in the media player. An ad with neither kind
 * of URL does nothing when opened.
 */
package com.dd.template.android.libs.DDAdManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.AdModel;
import com.dradevik.carnage.android.models.BaseContentModel;

import java.util.ArrayList;

public class DDAdManager {
	
	public static boolean isImage(AdModel ad) {
		// A destination URL alone makes an ad an image ad, even if a file URL is also set.
		return ad.getDestinationUrl() != null && !ad.getDestinationUrl().isEmpty();
	}
	
	public static boolean isVideo(AdModel ad) {
		return !isImage(ad) && ad.getFileUrl() != null && !ad.getFileUrl().isEmpty();
	}
	
	public static void openAd(Context ctx, AdModel ad) {
		if (isImage(ad)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getDestinationUrl()));
			ctx.startActivity(browserIntent);
		}
		else if (isVideo(ad)) {
			ArrayList<BaseContentModel> list = new ArrayList<BaseContentModel>();
			list.add(ad);
			// The ad is both the only item and the current item, and the added true flag marks
			// this state for the player.
			DDMediaState mediaState = DDMediaState.create("", list, ad, true);
			// The cast needs ctx to be an Activity here; another kind of Context throws
			// ClassCastException.
			ActivityMediaPlayer.launch((Activity)ctx, mediaState);
		}
	}
}
