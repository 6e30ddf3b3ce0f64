/*
 * Shows the app's downloads as swipeable rows in a DDFakeListView and keeps them in step with the
 * shared download manager. onCreate builds the listener that turns manager events into list
 * transactions. onCreateView builds the list and applies the theme assets. Each onResume rebuilds
 * the rows from the persisted downloads and attaches the listener, and onPause detaches it. Rows
 * pick a layout from the download status and wire pause, retry, delete and open actions. Open or
 * closed swipe state and updates that arrive while the user is touching a row are kept in fields
 * so they survive row rebuilds.
 */
package com.dd.template.android.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.helpers.DDLanguageHelper;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.DDFakeListView.DDFakeListView;
import com.dd.template.android.libs.DDFakeListView.DDTransaction;
import com.dd.template.android.libs.DDFakeListView.DDTransactionSummary;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadListener;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.FormatModel;
import com.dradevik.carnage.android.models.LanguageModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * This is the fragment responsible for displaying Download information in a list format.
 */

public class FragmentDownloads extends Fragment {

	public static final String TAG = "FragmentDownloads";

	/**
	 * Built once in onCreate. It must be the same instance when it is added in onResume and
	 * removed in onPause, so that the manager can match it.
	 */
	private DDDownloadListener downloadListener;

	private Button btnFragmentDownloadsEdit;
	/**
	 * Holds a status update that arrived while a row was being touched. Each deferred event
	 * overwrites it, so only the latest one is kept for replay when the swipe ends.
	 */
	private DDTransaction<DDDownloadItem> lastMissedTransaction;

	/**
	 * Written on each transaction completion and read later by the posted UI runnable. That
	 * runnable sees whichever summary was stored last.
	 */
	private DDTransactionSummary lastTransactionSummary;
	private LinearLayout llFragmentDownloadsFakeListView, llFragmentDownloadsEmptyMessage;
	private ScrollView svFragmentDownloadsContainer;

	private TextView tvFragmentDownloadsTitle;
	private ImageView ivFragmentDownloadsHeaderBackground;

	/**
	 * Set on ACTION_DOWN on a row surface and cleared in onHandRelease. While it is true, the
	 * listener defers status updates instead of redrawing rows.
	 */
	private boolean isTouching = false;
	/**
	 * Set by applyAssets from the background style asset and read by fillView. Rows filled after
	 * onCreateView therefore pick up the theme.
	 */
	private boolean useDarkTheme = false;

	private DDMultiDownloadManager downloadManager;
	private DDFakeListView fakeListView;
	/**
	 * Remembers, per media id, whether each row was swiped open, so rows rebuilt by later
	 * transactions reopen in the same state.
	 */
	private SwipeStateHelper swipeStateHelper;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		swipeStateHelper = new SwipeStateHelper();
		lastMissedTransaction = null;

		// The manager is owned by the application object, so every screen shares the same
		// downloads and events.
		downloadManager = ((ApplicationMain) getActivity().getApplication()).getDownloadManager();
		// Maps each manager event onto a one-item transaction. ADD appends and DELETE removes, and
		// both are applied at once. START, DOWNLOADING, STOP, COMPLETE and ERROR update the row,
		// unless a touch is in progress.
		downloadListener = new DDDownloadListener() {
			@Override
			public void onEvent(DDDownloadItem item, EVENT event) {
				DDTransaction<DDDownloadItem> transaction = new DDTransaction<DDDownloadItem>();
				switch (event) {

					case ADD:
						transaction.append(item);
						break;

					case START:
					case DOWNLOADING:
					case STOP:
					case COMPLETE:
					case ERROR:
						transaction.update(item);
						// Redrawing a row during a drag would disturb the gesture. The update is
						// parked and the method returns without applying it.
						if (isTouching) {
							lastMissedTransaction = transaction;
							return;
						}
						break;

					case DELETE:
						transaction.remove(item);
						break;
				}
				// Runs only for events not deferred above. It relies on fakeListView already
				// existing from onCreateView, which is why the listener is only attached in
				// onResume.
				fakeListView.applyTransaction(transaction);
			}

			// Accepts every download item.
			public boolean filter(DDDownloadItem ddDownloadItem) {
				return true;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

		svFragmentDownloadsContainer = (ScrollView) rootView.findViewById(R.id.svFragmentDownloadsContainer);
		llFragmentDownloadsFakeListView = (LinearLayout) rootView.findViewById(R.id.llFragmentDownloadsFakeListView);
		tvFragmentDownloadsTitle = (TextView) rootView.findViewById(R.id.tvFragmentDownloadsTitle);
		btnFragmentDownloadsEdit = (Button) rootView.findViewById(R.id.btnFragmentDownloadsEdit);
		llFragmentDownloadsEmptyMessage = (LinearLayout) rootView.findViewById(R.id.llFragmentDownloadsEmptyMessage);
		// It stays hidden until onTransactionComplete reports zero items after a transaction.
		llFragmentDownloadsEmptyMessage.setVisibility(View.INVISIBLE); // default
		ivFragmentDownloadsHeaderBackground = (ImageView) rootView.findViewById(R.id.ivFragmentDownloadsHeaderBackground);

		btnFragmentDownloadsEdit.setVisibility(View.GONE); // this button is not used for now

		/* Create the DDFakeListView */
		fakeListView = createFakeListView(llFragmentDownloadsFakeListView);

		// Runs after all views are looked up, because it writes to the header views and the
		// container. It also sets useDarkTheme before onResume fills any row.
		applyAssets();

		return rootView;
	}

	@Override
	public void onResume() {
		// The list is cleared before the full persisted set is appended. Without the clear, each
		// resume would duplicate every row.
		super.onResume();

		/* clear the list */
		fakeListView.clear();

		/* populate the list with initial data */
		DDTransaction<DDDownloadItem> transaction = new DDTransaction<DDDownloadItem>();
		// Each persisted download becomes an append in a single transaction, so the initial load
		// completes as one batch.
		ArrayList<DDDownloadItem> items = downloadManager.getAllPersisted();
		for (DDDownloadItem d : items) {
			transaction.append(d);
		}
		fakeListView.applyTransaction(transaction);

		/* add the download listener */
		downloadManager.addListener(downloadListener);
	}

	/**
	 * The listener is removed before super.onPause. No manager events reach this fragment, or its
	 * list, while it is not resumed.
	 */
	@Override
	public void onPause() {

		/* remove the download listener */
		downloadManager.removeListener(downloadListener);

		super.onPause();
	}

	/**
	 * Opens the media player with a playlist of every completed download in current list order,
	 * and with the tapped item as the entry point.
	 */
	private void openVideo(DDDownloadItem item) {
		// gather all the completed downloads
		ArrayList<DDDownloadItem> allDownloads = fakeListView.getClonedItems();
		ArrayList<BaseContentModel> completedDownloads = new ArrayList<>();

		BaseContentModel entryItem = item.getMedia();

		// Only STATUS_COMPLETE items are added, so downloads that are unfinished, stopped or
		// failed never appear in the player's list.
		for (DDDownloadItem d : allDownloads) {
			if (d.getStatus() == DDDownloadItem.STATUS_COMPLETE)
				completedDownloads.add(d.getMedia());
		}

		Intent intent = new Intent(getActivity(), ActivityMediaPlayer.class);
		Bundle extras = new Bundle();
			// The state is passed as a Serializable extra, so everything it holds must be
			// serializable for the intent to carry it.
			DDMediaState mediaState = DDMediaState.create(getString(R.string.downloads), completedDownloads, entryItem);
		extras.putSerializable(ActivityMediaPlayer.BUNDLE_ARG_DATA, mediaState);
		intent.putExtras(extras);
		getActivity().startActivity(intent);
	}

	/*
		RowItem Logic
	 */

	private DDFakeListView createFakeListView(LinearLayout containerView) {
		DDFakeListView fakeListView = new DDFakeListView<DDDownloadItem>(getActivity(), containerView, false) {

			/**
			 * This method is called by the DDFakeListView
			 * whenever it wants to create a new view.
			 * We use the data provided by the DDDownloadItem to determine which view
			 * to display and then return it
			 */
			public View createView(int position, final DDDownloadItem item, View oldView, LayoutInflater layoutInflater) {

				// default layout
				int layoutId = R.layout.row_item_download_downloading;

				// Each status has its layout, anything else the dummy one. Every branch overwrites
				// the default above.
				if (item.getStatus() == DDDownloadItem.STATUS_INIT) {

					layoutId = R.layout.row_item_download_init;

				} else if (item.getStatus() == DDDownloadItem.STATUS_STARTING ||
						   item.getStatus() == DDDownloadItem.STATUS_DOWNLOADING) {

					layoutId = R.layout.row_item_download_downloading;

				} else if (item.getStatus() == DDDownloadItem.STATUS_STOPPED) {

					layoutId = R.layout.row_item_download_stopped;

				} else if (item.getStatus() == DDDownloadItem.STATUS_COMPLETE) {

					layoutId = R.layout.row_item_download_complete;

				} else if (item.getStatus() == DDDownloadItem.STATUS_ERROR) {

					layoutId = R.layout.row_item_download_error;

				} else {

					layoutId = R.layout.dummy;
				}

				// The layout depends only on status. That is why recreateView rebuilds a row only
				// when didChangeStatus reports a change. Otherwise the existing view is refilled
				// in place.
				View view = layoutInflater.inflate(layoutId, null);

				return view;
			}

			/**
			 * Populate the view
			 */
			public void fillView(int position, final DDDownloadItem item, View view, LayoutInflater layoutInflater) {
				// fillView and applySwipe cast the row to SwipeLayout, so every layout chosen
				// above needs a SwipeLayout root. The main image, tag, title and size views are
				// used without null checks, so each layout must contain them too.
				final MediaModel m = item.getMedia();

				ImageView ivRowItemDownloadMain = (ImageView) view.findViewById(R.id.ivRowItemDownloadMain);
				TextView tvRowItemDownloadTag = (TextView) view.findViewById(R.id.tvRowItemDownloadTag);
				TextView tvRowItemDownloadTitle = (TextView) view.findViewById(R.id.tvRowItemDownloadTitle);
				TextView tvRowItemDownloadSize = (TextView) view.findViewById(R.id.tvRowItemDownloadSize);
				ImageView ivRowItemDownloadPause = (ImageView) view.findViewById(R.id.ivRowItemDownloadPause);
				ImageView ivRowItemDownloadRetry = (ImageView) view.findViewById(R.id.ivRowItemDownloadRetry);
				TextView tvRowItemDownloadStatus = (TextView) view.findViewById(R.id.tvRowItemDownloadStatus);
				SeekBar sbRowItemDownloadProgress = (SeekBar) view.findViewById(R.id.sbRowItemDownloadProgress);

				// There is no else branch, so the light theme relies on the colours set in the
				// layout XML.
				if (useDarkTheme) {
					tvRowItemDownloadTag.setTextColor(Color.WHITE);
					tvRowItemDownloadTitle.setTextColor(Color.WHITE);
					tvRowItemDownloadSize.setTextColor(Color.WHITE);
					view.setBackgroundColor(Color.BLACK);
				}

				// A non-empty language name takes precedence as the row title. If the name is
				// missing or empty, the media title is used further down.
				LanguageModel lang = DDLanguageHelper.getLanguage(FragmentDownloads.this.getContext(), m);
				String langTitle = null;
				if (lang != null && lang.getName() != null && !lang.getName().isEmpty()) {
					langTitle = lang.getName();
				}

				/**
				 * Quick status
				 */
				if (tvRowItemDownloadStatus != null)
					tvRowItemDownloadStatus.setText(item.getStatusMessage(FragmentDownloads.this.getActivity()));

				/**
				 * Progress Bar
				 */
				if (sbRowItemDownloadProgress != null) {

					// With the maximum fixed at 100, getProgress is treated as a percentage; for
					// example, 42 fills 42% of the bar.
					sbRowItemDownloadProgress.setMax(100);
					sbRowItemDownloadProgress.setProgress(item.getProgress());
				}

				/**
				 * Thumbnail
				 */
				// Fetch thumbnail and put it in the ImageView
				String src = m.getScreenshotUrl();
				// With no screenshot URL the image view is left untouched.
				if (src != null && !src.isEmpty()) {
					boolean isOffline = ((ApplicationMain) FragmentDownloads.this.getActivity().getApplication()).isOffline();
					RequestCreator req = Picasso.with(FragmentDownloads.this.getActivity()).load(src);
					// When offline, Picasso only serves the image from its cache and does not try
					// the network.
					if (isOffline)
						req = req.networkPolicy(NetworkPolicy.OFFLINE);
					// The thumbnail is cropped to fill and resized to 200 by 200 pixels before it
					// is shown.
					req.centerCrop().resize(200, 200).into(ivRowItemDownloadMain);
				}

				/**
				 * Labels
				 */
				// Category
				tvRowItemDownloadTag.setText("");
				tvRowItemDownloadTag.setText(DDUtilities.Media.getMediaCategory(m));
				// Title
				if (langTitle == null)
					langTitle = m.getTitle();
				tvRowItemDownloadTitle.setText(langTitle);
				// Size
				int sizeBytes;
				// Uses the size of the best format when one exists, and otherwise falls back to
				// the media's own size.
				FormatModel bestFormat = DDUtilities.Media.getBestFormat(item.getMedia());
				if (bestFormat != null) {
					sizeBytes = bestFormat.getSize();
				} else {
					sizeBytes = item.getMedia().getSize();
				}
				// Divides by 1048576. For example, 5,242,880 bytes gives 5.0.
				float sizeMb = (float)sizeBytes / (1024 * 1024);
				// Locale.US keeps a dot as the decimal separator whatever the device locale, so
				// 5.0 becomes "5.00MB".
				String sizeLabel = String.format(Locale.US, "%.2f", sizeMb) + "MB";
				// Automatically add a "360" label to 360 assets
				if (m.getProjection().matches("Spherical") ||
					m.getProjection().matches("Equilateral 3D L/R")) {
					sizeLabel += " · 360°";
				}
				// String.matches needs the whole projection to equal one of the two patterns. Only
				// then is " · 360°" added, as in "5.00MB · 360°".
				tvRowItemDownloadSize.setText(sizeLabel);

				// PAUSE button
				if (ivRowItemDownloadPause != null) {
					// Only layouts that include this button get it. A tap asks the manager to stop
					// this download, and the new status comes back through the listener.
					ivRowItemDownloadPause.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							downloadManager.stop(item);
						}
					});
				}

				// RETRY button
				if (ivRowItemDownloadRetry != null) {
					// A tap restarts this download through the manager, and the resulting status
					// events update the row.
					ivRowItemDownloadRetry.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							downloadManager.start(item);
						}
					});
				}

				/**
				 * Apply swipe actions
				 */
				applySwipe(view, item);

				/**
				 * Restore swipe state
				 */
				swipeStateHelper.restoreState(item, (SwipeLayout) view);
			}

			/**
			 * Determine if a view should be removed and recreated given
			 * the changes present in the provided DDDownloadItem
			 */
			public boolean recreateView(DDDownloadItem item) {
				// only re-create if the status has changed
				return item.didChangeStatus();
			}

			/**
			 * Whenever DDFakeListView finishes any transaction (updating its views with new data)
			 * this method will be called by it
			 */
			public void onTransactionComplete(DDTransactionSummary summary, ArrayList<Exception> errors) {

				// Errors from the transaction are only logged. The summary is still stored and the
				// empty message still updated.
				if (errors.size() > 0) {
					for (Exception e : errors) {
						Log.e("DDFakeListView", " >>>>>>>>>>>> onTransactionComplete ERROR:");
						e.printStackTrace();
					}
				}

				lastTransactionSummary = summary;

				if (FragmentDownloads.this.getActivity() != null) {
					// The visibility change is posted to the UI thread. The null check skips it
					// when the fragment is no longer attached to an activity.
					FragmentDownloads.this.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// The empty message shows only when the transaction left zero items.
							llFragmentDownloadsEmptyMessage.setVisibility(lastTransactionSummary.numItemsAfter == 0 ? View.VISIBLE : View.INVISIBLE);
						}
					});
				}
			}
		};

		return fakeListView;
	}

	private void applySwipe(View view, final DDDownloadItem item) {
		// The row must be a SwipeLayout. Its surface handles taps and touches, and its right tab
		// holds the delete action.
		final SwipeLayout swipeRoot = (SwipeLayout) view;

		// handle the action of opening the item
		swipeRoot.getSurfaceView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping a row that has not finished downloading does nothing.
				if (item.getStatus() == DDDownloadItem.STATUS_COMPLETE) {
					openVideo(item);
				}
			}
		});

		// detect the user touch
		swipeRoot.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					isTouching = true;
				}
				// Returning false lets the same touch still reach click and swipe handling. The
				// listener only records that a touch began.
				return false;
			}
		});

		// handle DELETE action
		RelativeLayout rlRowItemDownloadTabRight = (RelativeLayout) swipeRoot.findViewById(R.id.rlRowItemDownloadTabRight);
		// Only layouts with a right tab get a delete action. Deletion is queued with the manager,
		// and the row disappears when its DELETE event arrives.
		if (rlRowItemDownloadTabRight != null) {
			rlRowItemDownloadTabRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadManager.queueDeletion(item);
				}
			});
		}

		// add swipe listener
		swipeRoot.addSwipeListener(new SwipeLayout.SwipeListener() {

			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

			@Override
			public void onOpen(SwipeLayout layout) {
				// State is saved when the swipe finishes opening or closing, not when it starts,
				// so a cancelled swipe does not change it.
				swipeStateHelper.saveState(item, SwipeStateHelper.STATE.OPEN);
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onClose(SwipeLayout layout) {
				swipeStateHelper.saveState(item, SwipeStateHelper.STATE.CLOSED);
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
				// Ends the touch window, so the listener applies further updates directly again.
				// Any update parked during the gesture is then replayed.
				isTouching = false;
				// HACK:
				// The "hand release" represents a swipe gesture finishing.
				// If the downloadManager sent videos to be updated in between
				// this will delay and not refresh the View
				// so we hack around this by catching an update that we missed
				// in between and refreshing now that the swipe is over
				if (lastMissedTransaction != null)
					fakeListView.applyTransaction(lastMissedTransaction);
			}
		});
	}

	/**
	 * Styles the header from cached assets. It sets the image, the background colour and the text
	 * colour for the title and the hidden edit button, and then picks the theme.
	 */
	private void applyAssets() {
		ArrayList<AssetModel> allAssets = DDCache.AssetCache.getAll();
		DDAssetManager.withContext(getActivity())
				.applyAsset("native_image_global_header_background")
				.ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
				.fromList(allAssets)
				.toView(ivFragmentDownloadsHeaderBackground)
				.withOptions(new DDAssetManager.OptionsCreator() {
					@Override
					public HashMap<String, Object> getOptions() {
						HashMap<String, Object> options = new HashMap<String, Object>();
						options.put(OPTION_IMAGE_SCALE_CENTER_CROP, true);
						// The resize option uses the dimensions registered for the same asset
						// name, together with a centre crop.
						options.put(OPTION_IMAGE_RESIZE, DDAssetManager.dimensions.get("native_image_global_header_background"));
						return options;
					}
				})
				.go();
		DDAssetManager.withContext(getActivity())
				.applyAsset("native_text_global_header_background_color")
				.ofType(DDAssetManager.ASSET_TYPE_BACKGROUND_COLOR)
				.fromList(allAssets)
				.toView(ivFragmentDownloadsHeaderBackground)
				.go();
		DDAssetManager.withContext(getActivity())
				.applyAsset("native_text_global_header_text_color")
				.ofType(DDAssetManager.ASSET_TYPE_TEXT_COLOR)
				.fromList(allAssets)
				.toView(tvFragmentDownloadsTitle)
				.go();
		DDAssetManager.withContext(getActivity())
				.applyAsset("native_text_global_header_text_color")
				.ofType(DDAssetManager.ASSET_TYPE_TEXT_COLOR)
				.fromList(allAssets)
				.toView(btnFragmentDownloadsEdit)
				.go();
		// When the asset is missing or has a null value, backgroundStyle stays null and the light
		// theme is kept.
		AssetModel backgroundStyleAsset = DDAssetManager.getAssetWithName(allAssets, "native_text_global_background_style");
		String backgroundStyle = null;
		if (backgroundStyleAsset != null) {
			backgroundStyle = backgroundStyleAsset.getValue();
		}
		// matches needs the whole value to be "dark", so a value such as "darker" does not switch
		// the theme.
		useDarkTheme = backgroundStyle != null && backgroundStyle.matches("dark");

		if (useDarkTheme) {
			svFragmentDownloadsContainer.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * The helper is static, so it holds no reference to the fragment. Its map lives as long as the
	 * fragment instance.
	 */
	private static class SwipeStateHelper {

		enum STATE {
			OPEN,
			CLOSED
		}

		/**
		 * Keyed by media id, so two downloads of the same media share a single swipe state.
		 */
		private HashMap<String, STATE> cache;

		public SwipeStateHelper() {
			cache = new HashMap<>();
		}

		public void saveState(DDDownloadItem item, STATE state) {
			cache.put(item.getMedia().getId(), state);
		}

		public void restoreState(DDDownloadItem item, SwipeLayout view) {
			// An id that was never saved gives null and the row is closed. Passing false opens or
			// closes it without animation.
			STATE state = cache.get(item.getMedia().getId());
			if (state == STATE.OPEN) {
				view.open(false, SwipeLayout.DragEdge.Right);
			} else {
				view.close(false);
			}
		}
	}

}
