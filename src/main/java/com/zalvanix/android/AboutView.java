/*
 * Shows an about screen with the app version and a tappable link that opens a share chooser
 * pre-filled with an issue-report email. The email body gathers device id, device model and OS,
 * screen size and density, video profile id and app version. Layout padding is recomputed on
 * creation and again on every configuration change. Padding is changed only on small screens, and
 * whether it is applied depends on the display rotation.
 */
package com.zalvanix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.im360.Config;
import com.zalvanix.android.browser.VideoProfile;

public class AboutView extends Activity
{
	private static final String TAG = "im360AboutView";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutview);
        
        // If the package lookup fails, the label shows "im360 v(unknown)".
        String versionName = getim360Version();
        TextView txt = (TextView)findViewById(R.id.textViewVersion);
        txt.setText("im360 v"+versionName);

        TextView textViewIssue = (TextView)findViewById(R.id.textViewSubmitIssue);
        textViewIssue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEmail("App issue report", "app_issues@example.com", "<send a note about your request or issue here>\n\n");
			}
		});
        // The underline flag is OR-ed in so the existing paint flags are kept and the text reads
        // as a link.
        textViewIssue.setPaintFlags(textViewIssue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        // Runs after setContentView, because it looks up views that exist only once the layout is
        // inflated.
        updateScreenElements();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(TAG,"onConfigurationChanged()");
    	super.onConfigurationChanged(newConfig);
    	updateScreenElements();  // sets the paddings based on screen configs
    }
    
    //
    // measures screen and adjusts padding values for view elements
    //
    public void updateScreenElements() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int orientation = display.getRotation();
        Log.d(TAG,"width:"+width+" height:"+height+" orientation:"+orientation);
        // Only displays with either side under 600 pixels are adjusted; for example 1200x1920
        // leaves the layout padding alone, while 480x800 takes the branch below.
        if (width < 600 || height < 600) {
        	ImageView topImageView = (ImageView)findViewById(R.id.aboutImageView);
        	TextView btmTextView = (TextView)findViewById(R.id.textViewSubmitIssue);
            // In natural rotation the image gets 35 px top padding and the link 40 px bottom
            // padding; any other rotation resets both to zero, so turning back from landscape
            // restores the spacing.
            if (orientation == Surface.ROTATION_0) {
            	topImageView.setPadding(0, 35, 0, 0);
            	btmTextView.setPadding(0, 0, 0, 40);
            } else {
            	topImageView.setPadding(0, 0, 0, 0);
            	btmTextView.setPadding(0, 0, 0, 0);
            }
        } 
    }
	
    private void sendEmail(String chooseTitle, String toEmailAddress, String extraMsg) {
    	String uId = Config.instance().getString("info.uniqueIdentifier");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        // The recipient extra is added only for a non-empty address; a null or empty one leaves
        // the recipient for the user to fill in.
        if (null != toEmailAddress && toEmailAddress.length() > 0)
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmailAddress });
        intent.putExtra(Intent.EXTRA_SUBJECT, chooseTitle);
        String videoProfileId = VideoProfile.getVideoProfileId(getApplicationContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
	    String theMessage = "My Android device id: "+uId+"\nDevice: "+getDeviceInfo()+"\nScreen size: "+getScreenSize()+
	    					"\nVideoProfileId: "+videoProfileId+"\nScreen density: "+ metrics.density + "\nim360 android version: "+getim360Version();
	    // Any user-facing prompt is placed above the device details, separated by a blank line, so
	    // it opens the message body.
	    if (null != extraMsg && extraMsg.length() > 0)
	    	theMessage = extraMsg + "\n\n"+theMessage;
	    intent.putExtra(Intent.EXTRA_TEXT, theMessage);
        // A chooser is shown instead of a direct send, so the user picks which app sends the
        // report.
        startActivity(Intent.createChooser(intent,"Email/Send Android App Details"));
      } 
    

  /**
   * The manufacturer is prefixed only when the model does not already start with it. For
   * manufacturer "M" and model "Z1", the model becomes "M Z1", then ", brand" is appended when the
   * brand is non-empty, giving e.g. "M Z1, b (Android OS 10, 29)".
   */
  public String getDeviceInfo() {
       String manufacturer = Build.MANUFACTURER;
       String model = Build.MODEL;
       String versionRelease = Build.VERSION.RELEASE;
       String OS = versionRelease + ", " + Build.VERSION.SDK_INT;
       if (!model.startsWith(manufacturer))
           model = manufacturer + " " + model;
       if (Build.BRAND.length() > 0)
    	   model += ", " + Build.BRAND;
       
       return model + " (Android OS " + OS + ")";
   }
  
  /**
   * Returns the versionName from the package info, or "(unknown)" when the package lookup throws.
   */
  public String getim360Version() {
      String versionName ="(unknown)";
      PackageInfo pinfo;
      try {
		pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		versionName = pinfo.versionName;

      } catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
      }
      return versionName;
  }
  
  /**
   * Uses the current display size, so the result swaps with rotation, e.g. "1080x1920" in portrait
   * and "1920x1080" in landscape.
   */
  public String getScreenSize() {
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int width = size.x;
      int height = size.y;
      return width + "x" + height;
  }
  
}
