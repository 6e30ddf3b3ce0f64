/*
 * Shows a detail screen for one media item from a list, built from six layers held by a
 * DDLayerManager, with arrows that step through the list. launch tracks the view, wraps the title,
 * items and entry item in a DDMediaState and pushes a new instance that carries it as a
 * serializable argument; onCreate reads it back and fetches the app-wide download manager.
 * onMediaStateChange passes the current state to every layer and picks the default or downloading
 * action bar from the persisted download. It runs after the view is built, on each resume and
 * after each arrow click. While resumed, the fragment listens to the download manager; filter
 * matches items to the shown media by id, and onEvent moves its UI changes onto the main thread.
 */
package com.dd.template.android.fragments.FragmentExploreMediaDetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.activities.ActivityMain;
import com.dd.template.android.activities.ActivityMediaPlayer;
import com.dd.template.android.activities.ActivityMediaPlayerCardboard;
import com.dd.template.android.fragments.FragmentSearch;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.layers.LayerArrows;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.layers.LayerHeader;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.layers.LayerMeta;
import com.dd.template.android.fragments.FragmentExploreMediaDetail.layers.LayerScreenshot;
import com.dd.template.android.helpers.DDTracker;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadListener;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dd.template.android.libs.shared.DDLayerManager;
import com.dd.template.android.libs.shared.layers.LayerActionBarDefault;
import com.dd.template.android.libs.shared.layers.LayerActionBarDownloading;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.AssetModel;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FragmentExploreMediaDetail extends Fragment implements DDDownloadListener {
    public static String TAG = FragmentExploreMediaDetail.class.getSimpleName();
    /**
     * Key under which launch stores the DDMediaState and onCreate reads it back.
     */
    public static String BUNDLE_ARG_DATA = "BUNDLE_ARG_DATA";

    /**
     * Each KEY_ value is given to one layer's constructor in setupLayers.
     */
    public static String KEY_SCREENSHOT = "KEY_SCREENSHOT";
    public static String KEY_META = "KEY_META";
    public static String KEY_ACTION_BAR_DEFAULT = "KEY_ACTION_BAR_DEFAULT";
    public static String KEY_ACTION_BAR_DOWNLOADING = "KEY_ACTION_BAR_DOWNLOADING";
    public static String KEY_ARROWS = "KEY_ARROWS";
    public static String KEY_HEADER = "KEY_HEADER";

    /**
     * All six layers are created in setupLayers, so they stay null until onCreateView runs;
     * onMediaStateChange, setViewState and onPause all depend on them.
     */
    private DDLayerManager _layerManager;
    private LayerScreenshot _screenshot;
    private LayerMeta _meta;
    private LayerActionBarDefault _actionBarDefault;
    private LayerActionBarDownloading _actionBarDownloading;
    private LayerArrows _arrows;
    private LayerHeader _header;

    /**
     * Last value passed to setViewState.
     */
    private ViewState _viewState;

    /**
     * Current item; the arrow clicks replace it with the previous or next state, and every layer
     * receives the new value in onMediaStateChange.
     */
    private DDMediaState _mediaState;
    /**
     * Application-wide manager fetched in onCreate; this fragment only registers as its listener
     * between onResume and onPause.
     */
    private DDMultiDownloadManager _downloadManager;

    /**
     * Picks which action bar is visible; the other four layers are shown in both states.
     */
    public enum ViewState {
        DEFAULT,
        DOWNLOADING
    }

    /**
     * Tracking failures are caught and printed, so they never stop the navigation below. ctx is
     * cast to ActivityMain, so it must be one.
     */
    public static void launch(Context ctx, String title, ArrayList<BaseContentModel> items, BaseContentModel entryItem) {
        try {
            JSONObject props = new JSONObject();
            // With no entry item, the first list item's hash is tracked; an empty list throws
            // here, which the catch absorbs, so only the tracking is skipped.
            props.put("media_hash", (entryItem!=null) ? entryItem.getHash() : items.get(0).getHash());
            DDTracker.trackEvent(DDTracker.Event.Content.viewItemDetails, props);
        } catch(Exception e) {e.printStackTrace();}

        DDMediaState mediaState = DDMediaState.create(
                title,
                items,
                entryItem
        );

        Fragment f = new FragmentExploreMediaDetail();
        Bundle b = new Bundle();
        // The whole state travels as a Serializable argument, which is what onCreate reads back.
        b.putSerializable(BUNDLE_ARG_DATA, mediaState);
        f.setArguments(b);

        ((ActivityMain)ctx).fragNavController.push(f);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments the fragment pops itself and returns, leaving _mediaState and
        // _downloadManager null.
        if(b == null) {
            ((ActivityMain)getActivity()).fragNavController.pop();
            Log.e(TAG, "media state from arguments not found");
            return;
        }
        _mediaState = (DDMediaState)b.getSerializable(BUNDLE_ARG_DATA);
        _downloadManager = ((ApplicationMain)getActivity().getApplication()).getDownloadManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_explore_media_detail, container, false);
        setupLayers((ViewGroup)rootView);
        // Needs the layers, so it runs after setupLayers; onResume runs it again later.
        onMediaStateChange();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, because download events that arrived while paused were not
        // received and the persisted status may have changed.
        onMediaStateChange();
        _downloadManager.addListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters first so no download event reaches onEvent, which calls getActivity(), once
        // the fragment is paused.
        _downloadManager.removeListener(this);
        // onResume binds the countdown again through onMediaStateChange.
        _screenshot.unbindTimer();
        super.onPause();
    }

    /**
     * Creates the layers, wires their clicks and adds them to the manager. The share and cardboard
     * listeners are shared by both action bars, but the download listener goes only on the default
     * bar.
     */
    private void setupLayers(ViewGroup vg) {
        _layerManager = new DDLayerManager(vg);

        _screenshot = new LayerScreenshot(getActivity(), KEY_SCREENSHOT);
        _meta = new LayerMeta(getActivity(), KEY_META);
        _actionBarDefault = new LayerActionBarDefault(getActivity(), KEY_ACTION_BAR_DEFAULT);
        _actionBarDownloading = new LayerActionBarDownloading(getActivity(), KEY_ACTION_BAR_DOWNLOADING);
        _arrows = new LayerArrows(getActivity(), KEY_ARROWS);
        _header = new LayerHeader(getActivity(), KEY_HEADER);

        _screenshot.setOnClickScreenshotListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the arrows between VISIBLE and INVISIBLE, so the hidden arrows keep
                // their space in the layout.
                _arrows.getView().setVisibility((_arrows.getView().getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        _screenshot.setOnClickPlayListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a stream whose start time is still ahead, for example one starting tomorrow,
                // a dialog is shown and the player is not launched. If the start time fails to
                // parse, the error is printed and the player launches anyway.
                if(_mediaState.isStream()) {
                    try {
                        Date d = DDUtilities.DateTime.toDateObject(((StreamMediaModel)_mediaState.getData()).getStartTime());
                        if(d.after(new Date())) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setMessage("The event is not live yet.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            alertDialog.show();
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                ActivityMediaPlayer.launch(getActivity(), _mediaState);
            }
        });
        _meta.setOnClickMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategorySearch();
            }
        });
        View.OnClickListener onClickShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DDUtilities.Media.openShareMenu(getActivity(), _mediaState);
            }
        };
        View.OnClickListener onClickCardboardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMediaPlayerCardboard.launch(getActivity(), _mediaState);
            }
        };
        View.OnClickListener onClickDownloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts downloading the current item; the manager then reports progress through
                // onEvent.
                _downloadManager.start((MediaModel)_mediaState.getData());
            }
        };
        _actionBarDefault.setOnClickShareButtonListener(onClickShareListener);
        _actionBarDefault.setOnClickCardboardButtonListener(onClickCardboardListener);
        _actionBarDefault.setOnClickDownloadButtonListener(onClickDownloadListener);
        _actionBarDownloading.setOnClickShareButtonListener(onClickShareListener);
        _actionBarDownloading.setOnClickCardboardButtonListener(onClickCardboardListener);
        _arrows.hide();
        _arrows.setLeftArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole state with the previous one and refreshes every layer and the
                // action bar choice; the right arrow does the same with the next state.
                _mediaState = _mediaState.getPrevState();
                onMediaStateChange();
            }
        });
        _arrows.setRightArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mediaState = _mediaState.getNextState();
                onMediaStateChange();
            }
        });
        _header.setOnClickBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).fragNavController.pop();
            }
        });

        _layerManager.addLayer(_screenshot);
        _layerManager.addLayer(_meta);
        _layerManager.addLayer(_actionBarDefault);
        _layerManager.addLayer(_actionBarDownloading);
        _layerManager.addLayer(_arrows);
        _layerManager.addLayer(_header);
    }

    private void onMediaStateChange() {
        // Reads the cached asset with this name; only the exact value "dark" switches the action
        // bars to the dark theme. Nothing here turns it off again, so it stays on for these layers
        // once set.
        AssetModel backgroundStyleAsset = DDAssetManager.getAssetWithName(DDCache.AssetCache.getAll(), "native_text_global_background_style");
        String backgroundStyle = (backgroundStyleAsset != null) ? backgroundStyleAsset.getValue() : null;
        if( backgroundStyle != null && backgroundStyle.equals("dark") ) {
            _actionBarDefault.setDarkThemeEnabled(true);
            _actionBarDownloading.setDarkThemeEnabled(true);
        }

        _screenshot.setMediaState(_mediaState);
        _meta.setMediaState(_mediaState);
        _actionBarDefault.setMediaState(_mediaState);
        _actionBarDownloading.setMediaState(_mediaState);
        _arrows.setMediaState(_mediaState);
        _header.setMediaState(_mediaState);

        // Only VOD items look up a persisted download; any other item keeps download null and ends
        // in DEFAULT.
        DDDownloadItem download = null;
        if( _mediaState.isVOD() ) {
            download = _downloadManager.getPersistedDownload((MediaModel) _mediaState.getData());
        }
        // For example, a VOD item whose persisted download has STATUS_DOWNLOADING shows the
        // downloading bar at its saved progress; a finished or missing download shows the default
        // bar.
        boolean isDownloading = (download != null && download.getStatus() == DDDownloadItem.STATUS_DOWNLOADING);
        if( isDownloading ) {
            // Progress is set before the bar is shown, so it appears with the current value.
            _actionBarDownloading.setDownloadProgress(download.getProgress());
        }
        setViewState(isDownloading ? ViewState.DOWNLOADING : ViewState.DEFAULT);
    }

    /**
     * Only the two action bars differ between the states; the screenshot, meta, arrows and header
     * are shown in both.
     */
    private void setViewState(ViewState viewState) {
        _viewState = viewState;
        switch(_viewState) {
            case DEFAULT:
                _screenshot.show();
                _meta.show();
                _actionBarDefault.show();
                _actionBarDownloading.hide();
                _arrows.show();
                _header.show();
                break;
            case DOWNLOADING:
                _screenshot.show();
                _meta.show();
                _actionBarDefault.hide();
                _actionBarDownloading.show();
                _arrows.show();
                _header.show();
                break;
        }
    }

    private void openCategorySearch() {
        // The category is read while _mediaState is still the shown item, before the navigation
        // calls below.
        String category = DDUtilities.Media.getMediaCategory(_mediaState.getData());

        ActivityMain ctx = (ActivityMain) getActivity();
        // Pops this detail screen before switching tabs and showing the tab bar. The search tab
        // opens the category's topic once its load is done.
        ctx.fragNavController.pop();
        ctx.fragNavController.switchTab(2);
        // The category is passed only when the current fragment after the tab switch is a
        // FragmentSearch; otherwise it is dropped.
        if (ctx.fragNavController.getCurrentFrag() instanceof FragmentSearch) {
            Bundle query = new Bundle();
            query.putString(FragmentSearch.ARG_LAUNCH_QUERY, category);
            ctx.fragNavController.getCurrentFrag().setArguments(query);
        }
        ctx.showTabBar();
    }

    // download updates

    @Override
    public void onEvent(final DDDownloadItem item, EVENT event) {
        // Each case posts its work with runOnUiThread, because the layers and toasts must be
        // touched on the main thread. ADD, COMPLETE and ERROR differ only in their toast: each
        // returns to the default bar and disables its download button. DOWNLOADING shows the
        // downloading bar with the item's progress. Other events are ignored.
        switch(event) {
            case ADD:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_added), Toast.LENGTH_LONG).show();
                        setViewState(ViewState.DEFAULT);
                        _actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });
                break;
            case DOWNLOADING:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewState(ViewState.DOWNLOADING);
                        _actionBarDownloading.setDownloadProgress(item.getProgress());
                    }
                });
                break;
            case COMPLETE:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_LONG).show();
                        setViewState(ViewState.DEFAULT);
                        _actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });
                break;
            case ERROR:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.an_error_occured_while_downloading), Toast.LENGTH_LONG).show();
                        setViewState(ViewState.DEFAULT);
                        _actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });
                break;
        }
    }

    @Override
    public boolean filter(DDDownloadItem item) {
        // String.matches treats the state id as a regular expression that must cover the whole
        // media id. For plain ids this is an exact match: "42" matches "42", but "142" does not.
        return item.getMedia().getId().matches(_mediaState.getId());
    }
}
