/*
 * Builds one share text from the source id in the launching intent. It sends that text either
 * through an email chooser or to an app's launch intent turned into a send action. A missing
 * sourceId extra gives id 0, and the text then names source 0. The back button only closes the
 * screen.
 */
package com.zalvanix.android.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalvanix.android.R;

/**
 * Shares a video source: by email, or handed to the Twitter or Facebook app when it is installed.
 */
public class SocialActivity extends Activity {
	private long _sourceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_screen);
		_sourceId = getIntent().getLongExtra("sourceId", 0);

		findViewById(R.id.socialBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.socialEmailButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A mailto URI with no address leaves the chooser to apps that handle mailto and
				// the recipient to the user.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, message());
				startActivity(Intent.createChooser(intent, "Email"));
			}
		});
		findViewById(R.id.socialTwitterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.twitter.android");
			}
		});
		findViewById(R.id.socialFacebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToApp("com.facebook.katana");
			}
		});
	}

	private String message() {
		return "Watch this 360 video: im360 source " + _sourceId;
	}

	/** Hands the message to the app's share activity; without the app, says so. */
	private void shareToApp(String packageName) {
		// Null means the package has no launch intent on this device, and that is the only case
		// the toast covers.
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Toast.makeText(this, "This share method is not supported on this device.", Toast.LENGTH_LONG).show();
			return;
		}
		// The launch intent is reused: its action becomes SEND and it is restricted to the same
		// package before the title and text are added.
		intent.setAction(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, message());
		startActivity(intent);
	}
}
