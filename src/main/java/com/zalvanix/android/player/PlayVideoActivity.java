/*
 * Plays one media item full-screen in landscape inside a Player view, with an inflated overlay of
 * playback controls stacked above it in a FrameLayout. onCreate reads the launch extras, builds
 * the views and shows a loading dialog; the Player then calls onPlayerInitialized, which loads the
 * item, hooks the MediaPlayer listeners onto the BasicScene and starts a 500 ms timer. Each tick
 * runs Timer_Tick on the UI thread to move the seek bar, swap the pause icon and close the loading
 * dialog once a duration is known. The lifecycle methods pause and resume the player, stop and
 * restart the timer, and hold a wake lock while the activity is visible. The "player_prefs"
 * preferences carry a wasPlayingOnPause flag and a return URL, which Back and playback completion
 * open in a browser.
 */
package com.zalvanix.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.Toast;

import com.im360.catalog.Catalog;
import com.im360.player.IPlayerDelegate;
import com.im360.player.Player;
import com.im360.scene.BasicScene;
import com.im360.scene.Scene;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.Log;
import com.zalvanix.android.R;
import com.zalvanix.android.downloader.HttpAsyncClient;
import com.zalvanix.android.share.SocialActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the Player's delegate so onPlayerInitialized is called back, and as the player
 * view's touch listener so quick taps toggle the controls.
 */
public class PlayVideoActivity extends Activity implements IPlayerDelegate, OnTouchListener{
	private static final String TAG = "im360PlayVideoActivity";
	
	private FrameLayout _mainLayout;
	private Player _player;
	private View _controlView;
	/**
	 * Starts true because onCreate adds the control view; showHideControls flips it together with
	 * adding or removing that view.
	 */
	private boolean _showingControls = true;
	private TableLayout _bottomPlayControls; 
	private TableLayout _topPlayBar; 
	private ImageButton _buttonPause;
	private SeekBar _seekBarPlayerProgress;
	private Timer _updateTimer;
	/**
	 * Last paused state seen by Timer_Tick, so the pause button icon is only replaced when the
	 * state changes.
	 */
	private boolean _isPaused;
	private ProgressDialog _progressDialog;
	PowerManager.WakeLock  _wakeLock;  
	private BasicScene _basicscene;
	
	/**
	 * The launch fields below are filled by checkVideoToPlay; zero, empty or null means the extra
	 * was not given.
	 */
	private long 		 _packageId 				= 0;
	private long		 _sourceId 					= 0;
	private String		 _mediaFile 				= "";
	private Boolean		 _mediaFileIsStreaming 		= false;
	private VideoEntity  _videoEntity 				= null;
	private String		 _metaContent 				= null;
	private boolean		 _isStill 					= false;
	
	/**
	 * True while the loading dialog opened in checkVideoToPlay waits for the first tick that sees
	 * a positive duration.
	 */
	private boolean 	 _startedProgressOnLoad 	= false;
	private boolean 	 _firstPlayerLoop 			= true;
	
	/**
	 * Time and position of the last ACTION_DOWN, used by onTouch to tell a quick tap from a hold
	 * or a drag.
	 */
	private long		_screenTouchStartedAtTime 	= 0;
	private int			_screenStartedTouchX 		= 0;
	private int			_screenStartedTouchY 		= 0;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate Called");
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Window features must be requested before setContentView, which is why this comes before
		// any view is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//set mediafile || packageId (if we are passing or reading from a intent)
		checkVideoToPlay();
		
		//Setup View
		_mainLayout = new FrameLayout(this);
		// The delegate is set before the view is added, so onPlayerInitialized reaches this
		// activity.
		_player = new Player(getApplicationContext());    
		_player.setPlayerDelegate(this);
		_mainLayout.addView(_player);
       
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on and bright. ON_AFTER_RELEASE resets the screen
		// timeout when the lock is released. The lock is acquired in onResume and released in
		// onStop. It is not reference counted, as a pause and resume without a stop acquire it again.
		_wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "Full Wake Lock");
		_wakeLock.setReferenceCounted(false);
		
		// Added after the player, so the controls draw on top of it in the FrameLayout.
		_controlView = LayoutInflater.from(getBaseContext()).inflate(R.layout.playvideo, null);
		_mainLayout.addView(_controlView);
		setContentView(_mainLayout);
		
		//Add touch listener for controls to the player view
		_player.setOnTouchListener(this);
		
		// Find child of controls layers
		_bottomPlayControls = (TableLayout)findViewById(R.id.TableLayout_Bottom_Play_Controls);
		_topPlayBar = (TableLayout)findViewById(R.id.videoTableLayout_top_header);
		
		_seekBarPlayerProgress = (SeekBar)findViewById(R.id.videoSeekBar);
		// A maximum of 100 makes progress a percentage; Timer_Tick, onProgressChanged and
		// onBufferingUpdate all use that scale.
		_seekBarPlayerProgress.setMax(100);
		
		_seekBarPlayerProgress.setOnSeekBarChangeListener(OnSeekBarProgress);
		
		_buttonPause = (ImageButton) findViewById(R.id.videoButtonPause); 
		// A multiply of white and an add of zero leaves the button background's colors as they
		// are.
		_buttonPause.getBackground().setColorFilter(new LightingColorFilter(0xffffffff, 0x000000));
		_buttonPause.setOnClickListener(new OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 // The scene exists only after a successful load; the icon is not changed here,
	        	 // because Timer_Tick picks up the new paused state within 500 ms.
	        	 if(_basicscene != null) {
	        		 _basicscene.setPaused(!_basicscene.getPaused());
	        	 }
	         }
		});
		
		ImageButton buttonRewind = (ImageButton) findViewById(R.id.videoButtonRewind);
		buttonRewind.setOnClickListener(new OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 if(_basicscene != null) {
	        		 _basicscene.setTime(0);
	        	 }
	         }
		});
		
		Button buttonBack = (Button) findViewById(R.id.videoBackButton);
		// Passing false only checks for a saved URL, so the label can read "Return" without
		// opening anything.
		if(checkForReturnUrl(false) == true) {
			buttonBack.setText("Return");
		}
		buttonBack.setOnClickListener(new OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 // Opens the saved URL if there is one; the activity finishes either way.
	        	 checkForReturnUrl(true);
	        	 finish();
	         }
		});
		
		final Button buttonMode = (Button) findViewById(R.id.videoButtonMode);        
		buttonMode.setOnClickListener(new OnClickListener() {            
            @Override      
            public void onClick(View v) {
				Log.d(TAG, "On button Mode pressed");
				// register every time before showing so that the context menu gets refreshed
				registerForContextMenu(_mainLayout);
				openContextMenu(_mainLayout);
            }        
        });

		Button buttonShare = (Button) findViewById(R.id.videoShareButton);
		
		// Sharing needs a source id to hand to SocialActivity, so launches without one hide the
		// button.
		if (_sourceId > 0) {
			buttonShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					_basicscene.setPaused(true);

					Intent intentVideo = new Intent(PlayVideoActivity.this, SocialActivity.class);
					intentVideo.putExtra("sourceId", _sourceId);
					PlayVideoActivity.this.startActivity(intentVideo);
				}
			});
		} else {
			buttonShare.setVisibility(View.GONE);
		}
	}

	/**
	 * Bundle.getLong gives 0 and getString gives null for missing keys, which is what the later
	 * checks test for.
	 */
	private void checkVideoToPlay() {
	    Bundle    extras = getIntent().getExtras();
		if (extras != null) { 
			_packageId = extras.getLong("packageId");
			
			if (_packageId != 0) { 
				Log.d(TAG, "onCreate set package id "+_packageId);
			}
			
			_sourceId 	= extras.getLong("sourceId");
			_mediaFile = extras.getString("mediaFile");
			
			// The loading dialog only opens for a media file longer than one character or a
			// positive source id; package-only or entity-only launches get none.
			if((_mediaFile != null && _mediaFile.length() > 1) || _sourceId > 0) {
				Log.d(TAG, "onCreate set _mediaFile : "+_mediaFile );
				//lets see if our caller is flagging the file to be treated as a still
				_isStill = extras.getBoolean("isStill", false);
				if(_mediaFile != null) {
					if(_mediaFile.toLowerCase().endsWith(".jpg") ||
						_mediaFile.toLowerCase().endsWith(".png")) {
						_isStill = true;
					}
				}
				// Indeterminate and not cancelable, and its cancel listener does nothing.
				_progressDialog = ProgressDialog.show(PlayVideoActivity.this, "", "Loading...", true, false, new OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { } });
				// Consumes every key while the dialog shows; Back hides it and finishes the
				// activity.
				_progressDialog.setOnKeyListener(new OnKeyListener() { @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_BACK) { _progressDialog.hide(); finish(); } return true; } } );
				_startedProgressOnLoad = true;
				
				// ".m3u8" anywhere in the name marks an HLS stream, which makes Timer_Tick hide
				// the seek controls.
				if(_mediaFile != null && _mediaFile.toLowerCase().contains(".m3u8") ) {
					_mediaFileIsStreaming = true;			
				}
			} 
			
			String metaFileUrl = extras.getString("metaFileUrl");
			if(metaFileUrl != null) {
				// The fetch is asynchronous, so its response lands in _metaContent later and
				// replaces any metaContent extra stored below.
				getMetaFile(metaFileUrl);
			}
			
			String metaContent = extras.getString("metaContent");
			if(metaContent != null) {
				_metaContent = metaContent;
			}
			
			// package could put all necessary details in this custom object ...
			String videoEntityAsJSON = extras.getString("videoEntityAsJSON");
			if (videoEntityAsJSON != null) { 
				Log.d(TAG, "videoEntityAsJSON is : "+videoEntityAsJSON);
				_videoEntity = new VideoEntity();
				_videoEntity.parseJson(videoEntityAsJSON);
			}
		}
	}

	/**
	 * On failure the content is cleared, so nothing from this URL is applied.
	 */
	private void getMetaFile(String url) {
		 HttpAsyncClient.get(url, null, new AsyncHttpResponseHandler() {
			 @Override
			 public void onSuccess(String response) {
				 Log.d(TAG, "getMetaFile response: "+response);
				_metaContent = response;
			 }
			 @Override
			 public void onFailure(Throwable e, String response) {
				 _metaContent = null;
			 }
		 });
	}
	
	/**
	 * Needs a scene; clearing _metaContent after building makes each meta content apply at most
	 * once.
	 */
	private void applyMetaContent()
	{
		if(_basicscene != null && _metaContent != null && _metaContent.length() > 0) {
			Log.d(TAG, "metafile applied:"+_metaContent);
			_basicscene.buildScreenFromMeta(_metaContent);
			_metaContent = null;
		}
	}
	
	
	/**
	 * Picks one source in order: package id, video entity, positive source id, then a non-empty
	 * media file; with none of them loadedOk stays false and the load error is shown.
	 */
	@Override
	public void onPlayerInitialized() {
		boolean loadedOk = false;
		if (_packageId != 0) {
			Log.d(TAG, "onPlayerInitialized(): Playing video Id:" + _packageId);
			PackageEntity thePackage = Catalog.instance().getPackage(_packageId);
			loadedOk = _player.loadPackage(thePackage);
			
		} else if (_videoEntity != null) {
			Log.d(TAG, "onPlayerInitialized(): Playing _videoEntity" );
			loadedOk = _player.loadVideo(_videoEntity);
			
		} else if (_sourceId > 0) {
			Log.d(TAG, "onPlayerInitialized(): Playing _sourceId: " + _sourceId);
			loadedOk = _player.loadSourceById(_sourceId);
			
			if (loadedOk == false) { 
				Toast.makeText(this, "No valid Android videos found for Source "+_sourceId, Toast.LENGTH_LONG).show();
			}
			
		} else if(_mediaFile != null && _mediaFile.length() > 0) {
			Log.d(TAG, "onPlayerInitialized(): Playing media file:"+_mediaFile);
			loadedOk = _player.loadMedia(_mediaFile);
		}
		
		if(loadedOk == false) {
			// runOnUiThread builds the error dialog on the UI thread whatever thread this callback
			// arrives on.
			runOnUiThread(ShowLoadError);
			
		}else {
			
			//------------------------------------------------
			//Get scene and setup callbacks
			//------------------------------------------------
			
			Scene scene = _player.getScene();
			
			if(scene instanceof BasicScene) {
				_basicscene = (BasicScene)scene;
				_basicscene.setIsActive(true);
				
				// The entity's meta comment is built first; any _metaContent applied below is
				// built after it.
				if(_videoEntity != null && _videoEntity.getVideoMetaComment().length() > 0) {
					_basicscene.buildScreenFromMeta(_videoEntity.getVideoMetaComment());
				}
				
				// Seeds the tracked state so the first tick only changes the icon if the state
				// really differs.
				_isPaused 	= _basicscene.getPaused();
				Log.d(TAG, "getPaused: " + _basicscene.getPaused());
				Log.d(TAG, "getTime: " + _basicscene.getTime());
				Log.d(TAG, "getDuration: " + _basicscene.getDuration());
				
				_basicscene.setOnBufferingUpdateListener(OnBufferingUpdate);
				_basicscene.setOnInfoListener(OnInfo);
				_basicscene.setOnErrorListener(OnError);
				_basicscene.setOnCompletionListener(OnCompletion);
				
				if (_metaContent != null) {
					applyMetaContent();
				}
			}else {
				Log.d(TAG, "ERROR with getting scene");
			}
			
			// Also started in onResume; the null check in startUpdateTimer keeps a second timer
			// from being created.
			startUpdateTimer();
		}
	}
	
	/**
	 * No initial delay and a 500 ms period; the task runs on the Timer's own thread.
	 */
	private void startUpdateTimer() {
		if(_updateTimer == null) {
			_updateTimer = new Timer();
			_updateTimer.schedule(new TimerTask() {
			    public void run() {
			    	TimerMethod();
			    	}
				}, 0, 500);	
		}
	}
	
	private void TimerMethod()
	{
	   //This method is called directly by the timer
	   //and runs in the same thread as the timer.

	   //We call the method that will work with the UI
	   //through the runOnUiThread method.
		runOnUiThread(Timer_Tick);
	   
	}
	
	/**
	 * Runs on the UI thread every 500 ms while the timer is alive and does nothing but log until a
	 * BasicScene exists.
	 */
	private Runnable Timer_Tick = new Runnable() 
	{
		public void run() {
			
			if (_basicscene != null) {	
				if(_firstPlayerLoop) {
					// Streams and stills get no rewind, pause or seek bar.
					if(_mediaFileIsStreaming || _isStill) {
						findViewById(R.id.videoButtonRewind).setVisibility(View.INVISIBLE);
						findViewById(R.id.videoButtonPause).setVisibility(View.INVISIBLE);
						findViewById(R.id.videoSeekBar).setVisibility(View.INVISIBLE);
					}
					
					// Stills close the loading dialog and hide the controls here instead of
					// waiting for a positive duration below.
					if( _isStill) {
						showHideControls();
						_progressDialog.dismiss();
					}
					_firstPlayerLoop = false;
				}
				
				if (!_basicscene.getPaused()) {
					// Example: at time 30 of a duration of 120 the fraction is 0.25, so the seek
					// bar shows 25.
					float percentage = _basicscene.getTime() / _basicscene.getDuration();
					_seekBarPlayerProgress.setProgress((int)(percentage * 100));
					
					// Runs once, on the first playing tick with a positive duration: closes the
					// loading dialog, hides the controls if shown and enables the player view.
					if (_basicscene.getDuration() > 0 && _startedProgressOnLoad == true) {
						_progressDialog.dismiss(); 
						_startedProgressOnLoad = false; 
						
						if (_showingControls) { 
							showHideControls(); 
						}
						_player.setEnabled(true);
					}
				}
				
				if(_isPaused != _basicscene.getPaused()) {
					//Reset paused image
					_isPaused = _basicscene.getPaused();
					// The play icon shows while paused, the pause icon while playing.
					_buttonPause.setBackgroundDrawable(PlayVideoActivity.this.getBaseContext().getResources().getDrawable(_isPaused ? R.drawable.icon_play : R.drawable.icon_pause));
				}
			} else {
				Log.d(TAG, "_basicscene is null");
			}

		}
	};
	
	
	@Override
	protected void onResume() {
		Log.d(TAG, "com.im360.im360 onResume Called");
		super.onResume();
		
		// Undoes what onPause and onStop did: resumes the player, takes the wake lock again and
		// restarts the timer they cancelled.
		if(_player != null) {
			_player.resume();
		}
		if(_wakeLock != null) {
			_wakeLock.acquire(); 
		}
		
		startUpdateTimer();
		
		Log.d(TAG, "com.im360.im360 onResume Done");
	}
	
    @Override
	protected void onPause() {
    	Log.d(TAG, "com.im360.im360 onPause Called (writing saved state)");
        super.onPause();
        // Records that playback was interrupted and clears any saved return URL, so after a pause
        // checkForReturnUrl finds none; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("player_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("wasPlayingOnPause", true);
        editor.putString("returnUrl", "");
        editor.commit();
        
        if(_updateTimer != null) {
        	// A cancelled Timer cannot be scheduled again, so it is dropped and startUpdateTimer
        	// builds a new one on resume.
        	_updateTimer.cancel();
        	_updateTimer = null;
        }
        if(_player!= null) {
        	_player.pause();
        }
        Log.d(TAG, "com.im360.im360 onPause Done");
    }
    
    @Override
	protected void onStop() {
    	// Repeats the onPause cleanup in case it was skipped and releases the wake lock; any
    	// exception is logged and not rethrown.
    	try {
	    	Log.d(TAG, "com.im360.im360 onStop Called");
	        super.onStop();
	        
	        if(_updateTimer != null) {
	        	_updateTimer.cancel();
	        	_updateTimer = null;
	        }
	        
	        if(_player!= null) {
	        	_player.pause();
	        }
	        
	        if(_wakeLock != null) {
	        	// Since the lock is not reference counted, one release drops it however many times
	        	// onResume acquired it.
	        	_wakeLock.release();
	        }
	        
	        Log.d(TAG, "com.im360.im360 onStop Done");
    	}catch(Exception e) {
    		Log.d(TAG, "onStop exception: "+e.toString());
    		e.printStackTrace();
    	}
    }
    
    @Override
	protected void onDestroy() {
    	Log.d(TAG, "com.im360.im360 onDestroy Called");
        super.onDestroy();
        
        //Always reset the saved playing state
        SharedPreferences settings = getSharedPreferences("player_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("wasPlayingOnPause", false);
        editor.commit();
        
        // With the scene cleared, the null checks in the button handlers and Timer_Tick skip it.
        _basicscene = null;
    	if(_player!= null) {
    		_player.stop();
    	}
    }
    	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only logs; the key is passed on unchanged.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d(TAG, "im360 Home button pressed");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed(){
		Log.d(TAG, "im360 onBackPressed");
		// finish does not end this method, so the saved URL is still opened afterwards.
		finish();
		checkForReturnUrl(true);
	}
	
	/**
	 * Returns true when the saved return URL is longer than one character; with openIfFound it
	 * also opens that URL and clears it, so each URL is used once.
	 */
	private boolean checkForReturnUrl(boolean openIfFound) {
		boolean gotUrl = true;
        //Check if we saved a return URL ... if so we want to return there
		SharedPreferences settings = getSharedPreferences("player_prefs", 0);
        String strReturnUrl = settings.getString("returnUrl", "");
        if(strReturnUrl != null && strReturnUrl.length() > 1 ) {
        	if(openIfFound) {
	        	try {
	        		//prefer the stock browser, otherwise any app that can view the url
	        		Class.forName("com.android.browser.BrowserActivity"); 
	        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strReturnUrl));
	        		browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        		browserIntent.setClassName("com.android.browser","com.android.browser.BrowserActivity");        
	        		startActivity(browserIntent);
	        	}catch(ClassNotFoundException ex) {
	        		// Fallback: a plain view intent that any app able to show the URL can handle.
	        		Intent i = new Intent(Intent.ACTION_VIEW);
	        		i.setData(Uri.parse(strReturnUrl));
	        		startActivity(i);
	        	}
	            
	        	//reset our state
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString("returnUrl", "");
	            editor.commit();
        	}
        } else {
        	gotUrl = false;
        }
        
        return gotUrl;
	}
	
	/**
	 * Toggles by removing or adding the control view rather than changing its visibility, so the
	 * flag and the layout stay in step.
	 */
	public void showHideControls() {
		if( _isStill) {
			Log.d(TAG, "hiding controls (still)");
		}
		if(_showingControls) {
			Log.d(TAG, "hiding controls");
			_mainLayout.removeView(_controlView);
			_showingControls = false;
		}else {
			Log.d(TAG, "showing controls");
			_mainLayout.addView(_controlView);
			_showingControls = true;
		}
	}
	
	MediaPlayer.OnBufferingUpdateListener OnBufferingUpdate = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "BUFFERING: "+String.valueOf(percent));
			// Buffering percent goes into the secondary progress, on the same 0 to 100 scale as
			// playback.
			_seekBarPlayerProgress.setSecondaryProgress(percent);
		}
	};
	
	/**
	 * Buffering start reopens the loading dialog with a "Buffering..." message and buffering end
	 * closes it; rendering start or track lag hide the controls and close it. Always returns
	 * false.
	 */
	MediaPlayer.OnInfoListener OnInfo = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo (MediaPlayer mp, int what, int extra)
		{
			Log.d(TAG, "---Got some info!--- what:"+what+" extra:"+extra);
			
			if(_progressDialog != null) {
				if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
				{
					_progressDialog.setMessage("Buffering...");
					_progressDialog.show();
	
				}else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
				{
					if(_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}
					
				}else if(what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING){
					if(_showingControls) {
						showHideControls();
					}
					if(_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}
				}else if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
					if(_showingControls) {
						showHideControls();
					}
					if(_progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}	
				}else if(what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING){
					Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
				}
			}
			return false;
			
		}
	};
	
	/**
	 * Server death and unknown errors show a message and finish; any other code restarts the
	 * player with start and is reported as handled.
	 */
	MediaPlayer.OnErrorListener OnError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError (MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "On Error:  "+String.valueOf(what)+"  "+String.valueOf(extra));
			boolean wasHandled = false;
			
			if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				showMessage("Error: Media server died.");
				// finish runs at once, so the message dialog's own finish on OK is a second call.
				finish();				
			}else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				showMessage("Error: MEDIA_ERROR_UNKNOWN");
				finish();
			}else {
				mp.start();
				wasHandled = true;
			}
			return wasHandled;
		}
	};
	
	/**
	 * With a saved return URL it is opened and the activity stays; otherwise the activity
	 * finishes.
	 */
	MediaPlayer.OnCompletionListener OnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(_controlView.getVisibility() == View.INVISIBLE) { 
				showHideControls();
			}
			if(checkForReturnUrl(true) == false) {
				finish();
			}
		}
	};
	
	SeekBar.OnSeekBarChangeListener OnSeekBarProgress = new SeekBar.OnSeekBarChangeListener() {		
		
		// -1 means no drag target yet; the value is kept between drags.
		float setToTime = -1;
		
		public void onProgressChanged(SeekBar s, int progress, boolean touch) {
			//only remember the target time here, it is applied when the finger is released
			if(touch) {
				try {
					// Example: a progress of 42 gives 0.42, and with a duration of 200 the target
					// time is 84.
					float currentProgress = (float)(s.getProgress() * 0.01);
					setToTime = (float)(_basicscene.getDuration() * currentProgress);
					Log.d(TAG, "OnSeekBar set prgress:"+currentProgress+" setting to time:"+setToTime);
				}catch(Exception e) {
					Log.d(TAG, "OnSeekBar error: "+e.toString());
					e.printStackTrace();
				}
			}
	    }
	   
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }
	    
	    // The seek happens only on release, so a drag fires one setTime instead of one per step.
	    public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "OnSeekBar  .. finger released");
			if(setToTime != -1) {
				_basicscene.setTime(setToTime);
			}
	    }
	};	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// A cancelled gesture counts as a release, so it can still end a tap.
		boolean released = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
		boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;

		if( released) {
			long diff = SystemClock.elapsedRealtime() - _screenTouchStartedAtTime;
			Log.d(TAG, "touch down for: " + diff);
			
			//Only care about touches less than 160ms (rather than a long hold or scrub)
			if(diff < 160) { 
				//Ignore the touch if the finger moved (dragging)
				int dX = Math.abs(_screenStartedTouchX - (int)event.getX());
				int dY = Math.abs(_screenStartedTouchY - (int)event.getY());
				
				// Example: down at (100, 100) and up at (112, 95) after 120 ms moves 12 and 5
				// pixels, both under 20, so the controls toggle.
				if(dX < 20  && dY < 20) {
					showHideControls();
				}
			}
		} else if( pressed ) {
			_screenTouchStartedAtTime = SystemClock.elapsedRealtime(); 
			_screenStartedTouchX = (int)event.getX();
			_screenStartedTouchY = (int)event.getY();
			Log.d(TAG, "touch is now down. ");
		}
		// Returning false leaves the events to the player view's own handling.
		return false;
	}
	
	public void showMessage(String message) {
		// Not cancelable; OK closes the dialog and finishes the activity.
		AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false);
        ad.setMessage(message);
        ad.setButton("OK",
             new DialogInterface.OnClickListener() {
                 @Override
				public void onClick(DialogInterface dialog, int buttonId) {
                	dialog.dismiss();
                	finish();
                 }
        });
        ad.show();
	}
	
	private Runnable ShowLoadError = new Runnable() 
	{
		public void run() 
		{
			if(_progressDialog != null) { 
				_progressDialog.dismiss(); 
			}
			// Clearing the flag keeps Timer_Tick from closing the dialog again or hiding controls
			// for a load that failed.
			_startedProgressOnLoad 	= false;
			AlertDialog ad = new AlertDialog.Builder(PlayVideoActivity.this).create();
	        ad.setCancelable(false);
	        ad.setMessage("Unable to load media.");
	        ad.setButton("OK",
	        	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int buttonId) {
					dialog.dismiss();
					finish();
				}
	        });
	        ad.show();
		}
	};
	
	//
	//Context Menu Stuff
	//
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Both items are added with group, id and order 0, so onContextItemSelected tells them
		// apart only by title.
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d(TAG, "onCreateContextMenuf: context menu for item ");
		menu.setHeaderTitle("Select a view mode");
		menu.add(0, 0, 0, "Standard");
		menu.add(0, 0, 0, "3D Side By Side");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isSet = false;
		Log.d(TAG, "context menu for item selected for ");
		// The toast shows whatever title was picked, matched or not.
		Toast.makeText(this, "Mode: "+item.getTitle(), Toast.LENGTH_SHORT).show();
		
		if(item.getTitle() == "Standard") {
			_player.setViewMode(Player.ViewMode.STANDARD);
			isSet = true;
		} else if(item.getTitle() == "3D Anaglyph"){
			_player.setViewMode(Player.ViewMode.ANAGLYPH_3D);
			isSet = true;
		} else if(item.getTitle() == "3D Side By Side") {
			_player.setViewMode(Player.ViewMode.SIDE_BY_SIDE_3D);
			isSet = true;
		}
		
		// True only when the title matched one of the view modes.
		return isSet;
	}
}
