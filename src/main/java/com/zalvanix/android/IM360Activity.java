package com.zalvanix.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TabHost;

import com.im360.Config;
import com.im360.util.LibraryUtil;
import com.zalvanix.android.browser.ChannelBrowser;
import com.zalvanix.android.downloader.DownloaderActivity;

/**
 * The older screens' tab host: the online library, My Media, Downloads (index 2) and About. It
 * loads the engine and sets the paths the screens read.
 */
public class IM360Activity extends TabActivity {
	/** The tab host, for screens that relabel their tab. */
	public static TabHost _t;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LibraryUtil.initData(this);
		// the browsers' thumbnail cache, beside the engine's folders
		Config.instance().setString("icons.cache", Config.instance().getString("paths.im360") + "icons/");

		_t = getTabHost();
		_t.addTab(_t.newTabSpec("library").setIndicator("Library").setContent(new Intent(this, ChannelBrowser.class)));
		_t.addTab(_t.newTabSpec("mymedia").setIndicator("My Media")
				.setContent(new Intent(this, ChannelBrowser.class).putExtra("isLocalMyMedia", true)));
		_t.addTab(_t.newTabSpec("downloads").setIndicator("Downloads").setContent(new Intent(this, DownloaderActivity.class)));
		_t.addTab(_t.newTabSpec("about").setIndicator("About").setContent(new Intent(this, AboutView.class)));
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
