/*
 * Android screen that lists downloads, lets the user queue one by URL, and installs finished
 * downloads. onCreate wires one IM360DownloadManager and a DownloadItemAdapter to the list,
 * registers as a Catalog event listener, and starts a one-second timer whose tick hops to the UI
 * thread to poll downloads and dispatch queued events. Images are installed by copying them to the
 * public path and are completed at once. Packages and videos are handed to Catalog in installing
 * status, and completion arrives later through onEvent, which marks the item completed and
 * broadcasts. onDestroy stops the timer and unregisters the listener.
 */
package com.zalvanix.android.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.im360.Config;
import com.im360.catalog.Catalog;
import com.im360.event.CatalogEvent;
import com.im360.event.Event;
import com.im360.event.EventListener;
import com.im360.event.EventManager;
import com.im360.event.IEventResponder;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;
import com.zalvanix.android.BaseActivity;
import com.zalvanix.android.IM360Activity;
import com.zalvanix.android.Log;
import com.zalvanix.android.R;
import com.zalvanix.android.Util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DownloaderActivity extends BaseActivity implements IEventResponder {
	private static final String TAG = "im360DownloaderActivity";
	/**
	 * Static, so every instance of this activity shares this reference; onCreate and
	 * onConfigurationChanged each reassign it.
	 */
	private static ListView _listView;
	private DownloadItemAdapter _adap;
	private EventListener _listener;
	private Timer _updateTimer;
	private IM360DownloadManager _im360DM;
	/**
	 * Set when an item is handed to Catalog and cleared in onEvent on a SUCCESS event for a known
	 * item.
	 */
	private boolean _isInstalling = false;
	private ImageButton _buttonAddDownload;
  	/**
  	 * Used as the Context inside anonymous listeners, where this would refer to the listener
  	 * rather than the activity.
  	 */
  	final Context _myApp = this;

  	@Override
	public void onCreate(Bundle imicicle) {
		super.onCreate(imicicle);
		setContentView(R.layout.downloadview);
		dbInitTables();
		_listView = (ListView) findViewById(R.id.downloadlistview);

		_im360DM = new IM360DownloadManager(this);
		// The manager and the adapter both hold this activity, and the adapter is given the same
		// manager, so the list rows and the timer work on one download queue.
		_im360DM.setDownloaderActivity(this);

		_adap = new DownloadItemAdapter(_listView.getContext());
		_adap.setDownloaderActivity(this);
		_adap.setDownloadManager(_im360DM);
		_listView.setAdapter(_adap);

		// Receive any event from Catalog
		_listener = new EventListener();
		_listener.setEventResponder(this);
		Catalog.instance().addEventListener(_listener);

		_updateTimer = new Timer();
		// Delay 0 and period 1000 ms: the first tick runs immediately, then one per second.
		StartStopTimer(true);

		_buttonAddDownload = (ImageButton)findViewById(R.id.buttonAddNewDownload);
		// Multiplying by white and adding zero leaves each colour channel as it was.
		_buttonAddDownload.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00000000));
		
		_buttonAddDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showCustomDownloadUrl();
			};
		});
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume Called");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A cancelled Timer cannot be rescheduled, so this activity instance never restarts
		// polling after this call.
		StartStopTimer(false);
		Catalog.instance().removeEventListener(_listener);
		super.onDestroy();
	}

	/*
	 * When selected shows alert dialog asking you for a custom download URL.
	 */
	private void showCustomDownloadUrl() {
		View inflateview = LayoutInflater.from(_myApp).inflate(
				R.layout.alert_dialog_text_entry, null);
		((TextView) inflateview.findViewById(R.id.textviewAlertText))
				.setText("Enter URL to download");
		EditText editTextUrlDownload = (EditText) inflateview
				.findViewById(R.id.editTextAlertInput);

		// Prefill the input with a URL from the clipboard, if there is one
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// If the clipboard holds no text, getText() returns null and toString() throws; the
			// catch below swallows it and the field stays empty.
			String clipText = clipboard.getText().toString();
			if (clipText != null && clipText.length() > 1
					&& clipText.toLowerCase().startsWith("http")) {
				editTextUrlDownload.setText(clipText);
				editTextUrlDownload.setSelection(clipText.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editTextUrlDownload, 0);

		AlertDialog alertDialog = new AlertDialog.Builder(_myApp)
				.setTitle("im360")
				.setView(inflateview)
				.setPositiveButton("Go", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EditText editTextUrlDownload = (EditText) inflateview
										.findViewById(R.id.editTextAlertInput);
								String downloadurl = editTextUrlDownload
										.getText().toString();
								Log.d(TAG, "custom download url: " + downloadurl);

								if (downloadurl.length() > 11) {
									DownloadItem dloadItem = new DownloadItem(
											downloadurl);
									// The item is queued rather than started directly;
									// downloadNextInQue decides what runs next, which may be an
									// earlier queued item.
									dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_IN_QUE);

									_im360DM.addDownLoadItem(dloadItem);
									_im360DM.downloadNextInQue();
								} else { //invalid url handler
									Toast.makeText(_myApp, "Not valid URL.", Toast.LENGTH_LONG).show();
								}
								// The list is refreshed on both branches, after a queued item and
								// after a rejected URL.
								_adap.notifyDataSetChanged();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).create();

		alertDialog.show();
	}

	private void StartStopTimer(boolean start) {
		if (start) {
			Log.d(TAG, "StartStopTimer : STARTED");
			// TimerTask.run executes on the Timer's own background thread, so TimerMethod forwards
			// the work to the UI thread.
			_updateTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					TimerMethod();
				}

			}, 0, 1000);
		} else {
			Log.d(TAG, "StartStopTimer : STOPPED");
			_updateTimer.cancel();
		}
	}

	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	// Polls download progress and dispatches pending events on the UI thread
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			_im360DM.checkDownloadEvents();
			EventManager.instance().dispatchEvents();
		}
	};

	/**
	 * The inflated menu supplies the custom_url item handled in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.downloadoptions, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.custom_url:
			showCustomDownloadUrl();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Images finish synchronously here; packages and videos only start installing, and their
	 * completion is applied in onEvent.
	 */
	public void installDownloadItem(DownloadItem dl) {
		if (dl.isImage()) {
			
			String from = dl.getLocalFile();
			// Destination is the configured public path followed by the item's file name.
			String to = Config.instance().getString("paths.public") + dl.getFile();
			try {
				Util.copyFile(from,to);
			} catch (IOException e) {
				dl.setErrorMessage("Error installing file "+from+" -> "+to);
				Log.d(TAG, "Error copying file "+from+" -> "+to);
				e.printStackTrace();
				// On a failed copy the status is left unchanged and the downloaded file is kept.
				return;
			}
			Util.deleteFile(from);
			dl.setStatus(DownloadItem.DOWNLOAD_STATUS_COMPLETED);
            Intent intent = new Intent();
            intent.setAction("com.com.im360.PACKAGE_INSTALLED");
            // This broadcast carries no packageId extra, unlike the one sent from onEvent.
            sendBroadcast(intent);
		} else {
		
			// Strips the first "file:" so Catalog gets a plain path, e.g. "file:/sdcard/a.pkg"
			// becomes "/sdcard/a.pkg".
			String file = dl.getLocalFile().replaceFirst("file:", "");
			_isInstalling = true;
			dl.setStatus(DownloadItem.DOWNLOAD_STATUS_INSTALLING);
			// The installing status is written to the database before Catalog is called.
			dbUpdateStatusForDownload(dl);
			// If the item is neither package nor video, result stays null, no error branch
			// matches, and the item remains in installing status.
			Catalog.ResultCode result = null;
			Log.d(TAG, "installDownloadItem() about to run install()  file: " + file);
			if (dl.isPackage()) {
				Log.d(TAG, "installDownloadItem() installing as package dl.getName()");
				result = Catalog.instance().installPackage(file, (PackageEntity) dl.getEntity());
			}
			// Checked independently of the package branch, so an item reporting both kinds is
			// installed twice and the video result is the one kept.
			if (dl.isVideo()) {
				Log.d(TAG, "installDownloadItem() installing as video dl.getName()");
				result = Catalog.instance().installVideo(file, (VideoEntity) dl.getEntity());
			}
			Log.d(TAG, "installDownloadItem() install() result: " + result + " file: " + dl.getLocalFile());
			// Each error code records a message and ERROR_INSTALLING but leaves the status as
			// installing and _isInstalling true; a code not listed here sets nothing.
			if (result == Catalog.ResultCode.ERROR_PACKAGE_NOT_FOUND) {
				Log.d(TAG, "getView() installPackage() result: ERROR_PACKAGE_NOT_FOUND");
				dl.setErrorMessage("Error installing (PACKAGE NOT FOUND) Filename:"+ dl.getLocalFile());
				dl.setErrorType(DownloadItem.ERROR_INSTALLING);
			} else if (result == Catalog.ResultCode.ERROR_INVALID_PACKAGE) {
				Log.d(TAG, "getView() installPackage() result: ERROR_INVALID_PACKAGE");
				dl.setErrorMessage("Error installing (INVALID PACKAGE) " + dl.getName());
				dl.setErrorType(DownloadItem.ERROR_INSTALLING);
			} else if (result == Catalog.ResultCode.ERROR_INVALID_ENTITY) {
				Log.d(TAG, "getView() installPackage() result: ERROR_INVALID_ENTITY");
				dl.setErrorMessage("Error installing (INVALID ENTITY) " + dl.getName());
				dl.setErrorType(DownloadItem.ERROR_INSTALLING);
			} else if (result == Catalog.ResultCode.ERROR_FAILED) {
				Log.d(TAG, "getView() installPackage() result: ERROR_FAILED");
				dl.setErrorMessage("Error installing (ERROR_FAILED) " + dl.getName());
				dl.setErrorType(DownloadItem.ERROR_INSTALLING);
			} else if (result == Catalog.ResultCode.ERROR_SOURCE_NOT_FOUND) {
				Log.d(TAG, "getView() installPackage() result: ERROR_SOURCE_NOT_FOUND");
				dl.setErrorMessage("Error installing (ERROR_SOURCE_NOT_FOUND) " + dl.getName());
				dl.setErrorType(DownloadItem.ERROR_INSTALLING);
			}
		}
	}

	public void redraw() {
		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int rotation = display.getRotation();
		// Reads the title view of the third tab (index 2) from the tab host held statically by
		// IM360Activity.
		TextView dlTabTitle = ((TextView) IM360Activity._t.getTabWidget().getChildAt(2).findViewById(android.R.id.title));
		String tabName;
		// The short label is used only on narrow screens in rotation 0 or 180 with downloads
		// present. Example: width 480, rotation 0, 3 downloads gives "Dloads (3)", while no
		// downloads gives plain "Downloads".
		if (width < 700 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && _im360DM.totalDownloads() > 0)
			tabName = "Dloads";
		else
			tabName = "Downloads";
		if (_im360DM.totalDownloads() > 0) {
			dlTabTitle.setText(tabName + " (" + _im360DM.totalDownloads() + ")");
		} else {
			dlTabTitle.setText(tabName);
		}

		_adap.notifyDataSetChanged();
	}

	@Override
	public void onEvent(Event event) {

		Log.d(TAG, "onEvent() com.im360.im360");

		if (event instanceof CatalogEvent) {
			CatalogEvent ce = (CatalogEvent) event;
			Log.d(TAG, "onEvent() status: " + ce.getStatusCode()
					+ ", EntityId: " + ce.getEntityId() + ", file: "
					+ ce.getSourceFile() + " msg:" + ce.getMessage());
			// A rejection carries no lookup by entity id here; the error goes to whichever item
			// the manager reports as installing, and a dialog is shown even if none is found.
			if (ce.getStatusCode() == com.im360.event.CatalogEvent.StatusCode.REJECTED) {

				DownloadItem dloadItem = _im360DM.getDownloadItemWithStatusInstalling();
				if (dloadItem != null) {
					dloadItem.setErrorMessage(ce.getMessage());
					dloadItem.setErrorType(DownloadItem.ERROR_INSTALLING);
				}

				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

				dlgAlert.setMessage("im360: REJECTED Install :"
						+ ce.getMessage());
				dlgAlert.setTitle("Install Error");
				dlgAlert.setPositiveButton("OK", null);
				dlgAlert.setCancelable(true);
				// This second call replaces the "OK" button set above, so only this listener is
				// attached.
				dlgAlert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				dlgAlert.create().show();
			}
			if (ce.getStatusCode() == com.im360.event.CatalogEvent.StatusCode.SUCCESS) {
				Log.d(TAG, "onEvent() done with id:" + ce.getEntityId());
				// A success is matched to its item by entity id; an unknown id is only logged and
				// nothing is broadcast.
				DownloadItem dloadItem = _im360DM.getDownloadItemForId(ce.getEntityId());

				if (dloadItem != null) {
					dloadItem.setStatus(DownloadItem.DOWNLOAD_STATUS_COMPLETED);

					_isInstalling = false;
					_adap.notifyDataSetChanged();
		            Intent intent = new Intent();
		            intent.setAction("com.com.im360.PACKAGE_INSTALLED");
		            // Receivers get the item's id as the packageId extra.
		            intent.putExtra("packageId", dloadItem.getId());
		            sendBroadcast(intent);
				} else
					Log.d(TAG, "onEvent() unable to find dloaditem for id:" + ce.getEntityId());
			}
		}
	}

	/**
	 * Called instead of a restart only when the activity handles the change itself; the layout is
	 * reinflated while the existing adapter and manager are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"onConfigurationChanged()");
		super.onConfigurationChanged(newConfig); // Always call the superclass
		
		// Redraw the view, with the list's adapter and the add button's handler
		setContentView(R.layout.downloadview);
		_listView = (ListView) findViewById(R.id.downloadlistview);
		// Reattaching the same adapter keeps the current download list without rebuilding it.
		_listView.setAdapter(_adap);
		_buttonAddDownload = (ImageButton)findViewById(R.id.buttonAddNewDownload);
		_buttonAddDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showCustomDownloadUrl();
			};
		});

	}

}
