/*
 * Builds a fixed sample stream record, wraps it as the only item of a media state, and opens the
 * media player activity with that state, for trying the player by hand. Any failure along the way
 * is printed and swallowed, so nothing starts and the caller is not told.
 */
package com.dd.template.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class DDTester {
	/**
	 * Must be called with a context that can start activities; when it is not an Activity,
	 * starting one may need a new-task flag that is not set here.
	 */
	public static void launchTestStream(final Context ctx) {
		// Hand-written JSON for one stream that carries its own list of cameras; editing it must
		// keep it valid JSON, or the JSONObject constructor below throws and the launch is
		// skipped.
		String json = "{\"access\":\"Internal\",\"blindspot\":\"None\",\"camera_name\":\"S1\",\"cameras\":[{\"blindspot\":\"None\",\"description\":\"blah 3\",\"id\":\"1c836746-f30c-4ad3-aeba-958d8bd13d2c\",\"is_active\":true,\"locale\":[],\"name\":\"S3\",\"origin\":\"http:\\/\\/content.jwplatform.com\\/manifests\\/vM7nH0Kl.m3u8\",\"priority\":\"1\",\"projection\":\"Flat\",\"stream_id\":\"7bdcc5c7-1da8-4b09-81c3-2547f96b43ef\"},{\"blindspot\":\"None\",\"description\":\"blah 2\",\"id\":\"99c0709f-9715-417e-b500-d9f094abfcff\",\"is_active\":true,\"locale\":[],\"name\":\"S2\",\"origin\":\"http:\\/\\/devimages.apple.com\\/iphone\\/samples\\/bipbop\\/bipbopall.m3u8\",\"priority\":\"1\",\"projection\":\"Flat\",\"stream_id\":\"7bdcc5c7-1da8-4b09-81c3-2547f96b43ef\"}],\"channel_id\":\"\",\"collection_id\":\"4a266c86-29e8-40e3-a747-53b4829c82a7\",\"description\":\"Some kinda cool description should go here...\",\"display_order\":1,\"end_time\":\"2017-04-06T07:05:00.000Z\",\"event_location\":\"\",\"hash\":\"zje9k29202fur0ih90ey\",\"id\":\"7bdcc5c7-1da8-4b09-81c3-2547f96b43ef\",\"lang\":\"en-US\",\"last_update\":\"2017-01-26T20:46:21.096Z\",\"locale\":[],\"meta_url\":\"\",\"name\":\"Sick New Stream Video\",\"origin\":\"http:\\/\\/qthttp.apple.com.edgesuite.net\\/1010qwoeiuryfg\\/sl.m3u8\",\"post_stream\":\"\",\"pre_stream\":\"\",\"projection\":\"Flat\",\"return_url\":\"\",\"screenshot\":\"20161020\\/a03bb3a66eea939d848aeb643d7be07524328512\\/a03bb3a66eea939d848aeb643d7be07524328512.jpg\",\"share_url\":\"\",\"start_time\":\"2017-01-26T20:26:00.000Z\",\"status\":\"Streaming\",\"tags\":[],\"title\":\"Sick New Stream Video\",\"type\":\"HLS\",\"views\":47,\"screenshot_url\":\"https:\\/\\/cdn-assets.example\\/20161020\\/a03bb3a66eea939d848aeb643d7be07524328512\\/a03bb3a66eea939d848aeb643d7be07524328512.jpg\",\"tile_image_url\":\"https:\\/\\/cdn-assets.example\\/20161020\\/a03bb3a66eea939d848aeb643d7be07524328512\\/a03bb3a66eea939d848aeb643d7be07524328512.jpg\"}";
		try {
			ArrayList<BaseContentModel> items = new ArrayList<BaseContentModel>();
			// Parsing happens inside the try block, so malformed JSON or a model that rejects a
			// field ends in the catch below.
			StreamMediaModel stream = new StreamMediaModel(new JSONObject(json));
			items.add(stream);
			Intent intent = new Intent(ctx, ActivityMediaPlayer.class);
			Bundle bundle = new Bundle();
			// The list holds exactly one item, so index 0 is that stream, which becomes the
			// current item of the state.
			DDMediaState mediaState = DDMediaState.create("TEST", items, items.get(0));
			// putSerializable requires DDMediaState to be Serializable.
			bundle.putSerializable(ActivityMediaPlayer.BUNDLE_ARG_DATA, mediaState);
			// The player reads the state back from the extras under the same key it was stored
			// with.
			intent.putExtras(bundle);
			ctx.startActivity(intent);
		} catch (Exception e) {
			// Errors only reach the log; no activity is started.
			e.printStackTrace();
		}
	}
}
