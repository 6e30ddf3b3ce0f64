/*
 * Plays one media item full screen, with overlay layers for the header, controls, arrows, action
 * bars, cameras and a loading indicator. The activity first resolves a DDMediaState. It takes it
 * from the Serializable extra written by launch or, when opened through a link with a scheme,
 * builds it from CMS details JSON fetched with Volley. Only once the state exists does setupPlayer
 * build the layers and the DDPlayerCore, and onMediaStateChanged bind the layers to the current
 * item. setViewState alone decides which layers are visible; taps, the cameras button and download
 * events routed through filter and onEvent all drive it. _mediaState, _viewState, _isTracking and
 * _startTime are shared between player callbacks, UI listeners and tracking.
 */
package com.dd.template.android.activities;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dd.template.android.ApplicationMain;
import com.dd.template.android.R;
import com.dd.template.android.helpers.DDTouchHelper;
import com.dd.template.android.helpers.DDTracker;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.DDAssetManager.DDAssetManager;
import com.dd.template.android.libs.DDAssetManager.DDCache;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadItem;
import com.dd.template.android.libs.DDMultiDownloadManager.DDDownloadListener;
import com.dd.template.android.libs.DDMultiDownloadManager.DDMultiDownloadManager;
import com.dd.template.android.libs.DDPlayer.layers.LayerArrows;
import com.dd.template.android.libs.DDPlayer.layers.LayerCameras;
import com.dd.template.android.libs.DDPlayer.layers.LayerControls;
import com.dd.template.android.libs.DDPlayer.layers.LayerHeader;
import com.dd.template.android.libs.DDPlayer.layers.LayerProgress;
import com.dd.template.android.libs.DDPlayer.layers.LayerWatermark;
import com.dd.template.android.libs.shared.DDLayerManager;
import com.dd.template.android.libs.shared.layers.LayerActionBarDefault;
import com.dd.template.android.libs.shared.layers.LayerActionBarDownloading;
import com.dd.template.android.models.DDMediaState;
import com.dradevik.carnage.android.models.BaseContentModel;
import com.dradevik.carnage.android.models.MediaModel;
import com.dradevik.carnage.android.models.StreamMediaModel;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.im360.extras.DDPlayerCore;
import com.im360.extras.DDPlayerCoreListener;
import com.im360.player.IM360View;
import com.im360.video.engines.ExoPlayer2Engine;
import com.im360.video.engines.TBEAudioEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as a DDDownloadListener for the shared download manager; it is registered only between
 * onResume and onPause, so download events arriving while paused are not seen.
 */
public class ActivityMediaPlayer extends AppCompatActivity implements DDDownloadListener, ComponentCallbacks2 {

    /*============================================================
        Inner Classes
    ============================================================*/

    public enum ViewState {
        /**
         * Only the watermark is visible; a tap switches to CONTROLS_DEFAULT.
         */
        MINIMAL,
        CONTROLS_DEFAULT,
        /**
         * Same layers as CONTROLS_DEFAULT, except the downloading action bar replaces the default
         * one.
         */
        CONTROLS_DOWNLOADING,
        /**
         * Only the camera picker is visible; taps are ignored, and the picker's done button
         * returns to CONTROLS_DEFAULT.
         */
        CAMERAS
    }

    /*============================================================
        Constants
    ============================================================*/

    private static final String TAG = ActivityMediaPlayer.class.getSimpleName();

    /**
     * Each layer key names exactly one layer registered in setupPlayer; the casts after getLayer
     * rely on each key keeping that layer type.
     */
    public static final String KEY_WATERMARK = "KEY_WATERMARK";
    public static final String KEY_HEADER = "KEY_HEADER";
    public static final String KEY_ARROWS = "KEY_ARROWS";
    public static final String KEY_CONTROLS = "KEY_CONTROLS";
    public static final String KEY_ACTION_BAR_DEFAULT = "KEY_ACTION_BAR_DEFAULT";
    public static final String KEY_ACTION_BAR_DOWNLOADING = "KEY_ACTION_BAR_DOWNLOADING";
    public static final String KEY_CAMERAS = "KEY_CAMERAS";
    public static final String KEY_PROGRESS = "KEY_PROGRESS";

    /**
     * Host prefix for both details endpoints, read from the "cms.host" system property with a
     * fallback default.
     */
    public static final String CMS_URL_HOST = System.getProperty("cms.host", "https://cms.example");

    /**
     * Extra key under which launch stores the serialized DDMediaState.
     */
    public static final String BUNDLE_ARG_DATA = "BUNDLE_ARG_DATA";
    public static final String BUNDLE_ARG_TIME = "BUNDLE_ARG_TIME";

    /*============================================================
        Reference
    ============================================================*/

    private DDLayerManager _layerManager;
    /**
     * Stays null until the media state has resolved and setupPlayer has run, which is why the
     * lifecycle methods check it.
     */
    private DDPlayerCore _player;
    /**
     * Kept as a field so onResume can reattach the same listener after onPause removes it.
     */
    DDPlayerCoreListener _listener;
    /**
     * Besides decoding, the engine receives each frame's time and matrix, which onFrame forwards
     * to its audio engine.
     */
    private ExoPlayer2Engine _engine;
    /**
     * Shared instance owned by the application object, not by this activity.
     */
    private DDMultiDownloadManager _downloadManager;

    /**
     * Current item; prev/next navigation replaces it, camera selection does not, and it is null
     * until resolved.
     */
    private DDMediaState _mediaState;

    /*============================================================
        Views
    ============================================================*/

    private FrameLayout _flActivityMediaPlayerContainer;
    /**
     * Surface that DDTouchHelper listens on for taps.
     */
    private FrameLayout _flActivityMediaPlayerTouch;
    private RelativeLayout _rlActivityMediaPlayerOverlayContainer;

    /**
     * Rotated to the player's reported angle, so overlays follow the device while the player
     * itself stays locked to portrait.
     */
    private RotateLayout _rotlOverlayContainer;

    /*============================================================
        Params
    ============================================================*/

    private double _lastMediaLoad;
    /**
     * True while the user drags the seek bar, so onFrame stops moving the slider under the finger;
     * cleared 200 ms after release.
     */
    private boolean _isTracking = false;

    private boolean _repeatTest = false;
    private int _repeatInterval = 1000;

    /**
     * Initial state before onMediaStateChanged picks CONTROLS_DEFAULT or CONTROLS_DOWNLOADING.
     */
    private ViewState _viewState = ViewState.CONTROLS_DEFAULT;

    /**
     * Whole seconds since the epoch at the last tracked start; zero means no start has been
     * tracked yet.
     */
    private double _startTime;

    /*============================================================
        Static
    ============================================================*/

    public static void launch(Activity ctx, DDMediaState mediaState) {
        // Packs the state as a Serializable extra; onCreate reads it back through
        // setInitialMediaState when the intent carries no scheme.
        Intent i = new Intent(ctx, ActivityMediaPlayer.class);

        Bundle b = new Bundle();
        b.putSerializable(BUNDLE_ARG_DATA, mediaState);
        i.putExtras(b);

        ctx.startActivity(i);
    }

    /*============================================================
        Activity Life Cycle
    ============================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake for the whole time this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media_player);

        _flActivityMediaPlayerContainer = (FrameLayout) findViewById(R.id.flActivityMediaPlayerContainer);

        _rotlOverlayContainer = (RotateLayout)findViewById(R.id.rotlOverlayContainer);
        _rlActivityMediaPlayerOverlayContainer = (RelativeLayout) findViewById(R.id.rlActivityMediaPlayerOverlayContainer);

        _flActivityMediaPlayerTouch = (FrameLayout) findViewById(R.id.flActivityMediaPlayerTouch);

        // Layers are added into the overlay container, which sits inside the rotatable layout.
        _layerManager = new DDLayerManager(_rlActivityMediaPlayerOverlayContainer);

        _downloadManager = ((ApplicationMain) getApplication()).getDownloadManager();

        // Player setup waits until the media state exists; on the link path that only happens
        // inside a network response. Posting onMediaStateChanged with runOnUiThread keeps the
        // layer binding on the UI thread on both paths.
        setInitialMediaState(new Runnable() {
            @Override
            public void run() {
                setupPlayer();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMediaStateChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        // Registers before the player check, because the player may still be null while a link's
        // details are loading.
        _downloadManager.addListener(this);
        
        if(_player != null) {
            // Resumes playback and reattaches the listener, because onPause detached it.
            _player.resume();
            _player.setListener(_listener);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        _downloadManager.removeListener(this);

        if(_player != null) {
            // Pauses and detaches the listener, so no callbacks touch layers while the activity is
            // not visible.
            _player.pause();
            _player.removeListener();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Sends the exit tracking event before the player is destroyed.
        trackPlayerExited();
        if (_player != null) {
            _player.destroy();
        }

        super.onDestroy();
    }

    /*============================================================
        Player
    ============================================================*/

    private void setupPlayer() {
        // Registers all eight overlay layers under their keys; every later lookup by key depends
        // on these registrations.
        _layerManager.addLayer(new LayerWatermark(this, KEY_WATERMARK));
        _layerManager.addLayer(new LayerHeader(this, KEY_HEADER));
        _layerManager.addLayer(new LayerArrows(this, KEY_ARROWS));
        _layerManager.addLayer(new LayerControls(this, KEY_CONTROLS));
        _layerManager.addLayer(new LayerActionBarDefault(this, KEY_ACTION_BAR_DEFAULT));
        _layerManager.addLayer(new LayerActionBarDownloading(this, KEY_ACTION_BAR_DOWNLOADING));
        _layerManager.addLayer(new LayerCameras(this, KEY_CAMERAS));
        _layerManager.addLayer(new LayerProgress(this, KEY_PROGRESS));

        final LayerControls controls = (LayerControls) _layerManager.getLayer(KEY_CONTROLS);
        final LayerProgress progress = (LayerProgress) _layerManager.getLayer(KEY_PROGRESS);

        // Controls start invisible and become visible in onLoadComplete, once a duration is known.
        controls.getView().setAlpha(0f);

        _player = new DDPlayerCore();
        _engine = new ExoPlayer2Engine(this);
        // The audio engine is attached to the video engine before the player is initialised with
        // it.
        _engine.addAudioEngine(new TBEAudioEngine());
        _player.init(this, _engine);
        _player.setContainer(_flActivityMediaPlayerContainer);
        // The player stays in portrait, and onOrientationChanged rotates only the overlay
        // container.
        _player.setLockedPortraitMode(true);
        // Loads the current source, then applies its projection; prevMedia, nextMedia and camera
        // selection repeat the same pair of calls.
        _player.loadMedia(_mediaState.getSourceUrl(this));
        _player.setProjection(_mediaState.getProjection());

        // Each callback that touches views posts its work with runOnUiThread; tracking in
        // onLoadComplete and the audio forwarding in onFrame run directly on the calling thread.
        _listener = new DDPlayerCoreListener() {
            @Override
            public void onProjectionChanged(String newProjection) {

            }

            @Override
            public void onPlay() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controls.setPaused(false);
                    }
                });
            }

            @Override
            public void onPause() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controls.setPaused(true);
                    }
                });
            }

            @Override
            public void onEnd() {

            }

            @Override
            public void onStalled() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.show();
                    }
                });
            }

            @Override
            public void onStallRecovered() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hide();
                    }
                });
            }

            @Override
            public void onLoadStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on every load, including prev/next and camera switches, so controls
                        // hide and the progress layer shows until onLoadComplete.
                        controls.getView().setAlpha(0);
                        progress.show();
                    }
                });
            }

            @Override
            public void onLoadComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controls.getView().setAlpha(1);
                        // The duration is truncated to int, the same unit that setTime and the
                        // seek bar use.
                        controls.setDuration((int) _player.getDuration());
                        progress.hide();
                    }
                });

                // A start tracked earlier is closed with an exit event first, so switching items
                // or cameras yields exited/started pairs rather than two starts in a row.
                if (_startTime > 0) {
                    trackPlayerExited();
                }

                trackPlayerStarted();
            }

            @Override
            public void onError(String err) {
                Log.e(TAG, err);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.hide();
                        Toast.makeText(ActivityMediaPlayer.this, getString(R.string.network_connection_lost), Toast.LENGTH_LONG).show();
                        // Inside this Runnable, onPause() resolves to the listener's own onPause,
                        // not the activity's, so it posts controls.setPaused(true) and does not
                        // pause the activity.
                        onPause();
                    }
                });
            }

            @Override
            public void onFrame(final float time, float[] matrix) {
                if (_engine != null && _engine.getAudioEngine() != null) {
                    // Passes the frame time and matrix to the audio engine on every frame,
                    // independent of seek tracking.
                    _engine.getAudioEngine().onFrame(time, matrix);
                }
                // Slider updates are skipped while dragging; the time is truncated to int, so 12.9
                // is shown as 12.
                if (!_isTracking) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controls.setTime((int)time);
                        }
                    });
                }
            }

            @Override
            public void onOrientationChanged(final int angle) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Applies the player-reported angle to the overlay container only.
                        _rotlOverlayContainer.setAngle(angle);
                    }
                });
            }

        };

        // The first attachment; onResume and onPause then reattach and detach it.
        _player.setListener(_listener);
    }

    /**
     * Rebinds every layer to the current _mediaState. Runs once after setup and again on each
     * prev/next, so it resets listeners, texts and visibility for the new item.
     */
    private void onMediaStateChanged() {
        LayerHeader header = (LayerHeader) _layerManager.getLayer(KEY_HEADER);
        LayerWatermark watermark = (LayerWatermark) _layerManager.getLayer(KEY_WATERMARK);
        LayerArrows arrows = (LayerArrows) _layerManager.getLayer(KEY_ARROWS);
        LayerControls controls = (LayerControls) _layerManager.getLayer(KEY_CONTROLS);
        LayerActionBarDefault actionBarDefault = (LayerActionBarDefault) _layerManager.getLayer(KEY_ACTION_BAR_DEFAULT);
        LayerActionBarDownloading actionBarDownloading = (LayerActionBarDownloading) _layerManager.getLayer(KEY_ACTION_BAR_DOWNLOADING);
        LayerCameras cameras = (LayerCameras) _layerManager.getLayer(KEY_CAMERAS);

        // Only streams with at least one camera show the cameras button; VOD items never do.
        boolean hasCams;
        if (_mediaState.isStream()) {
            hasCams = ((StreamMediaModel) _mediaState.getData()).getCameras().size() > 0;
        } else {
            hasCams = false;
        }

        // Each call creates a new helper on the same touch view.
        DDTouchHelper touchHelper = new DDTouchHelper(this, _flActivityMediaPlayerTouch);
        touchHelper.setTouchListener(new DDTouchHelper.TouchListener() {
            @Override
            public void onTap() {
                // Taps are ignored in CAMERAS; otherwise they toggle between MINIMAL and a
                // controls state, and both controls states go to MINIMAL.
                if (_viewState != ViewState.CAMERAS) {
                    switch (_viewState) {
                        case MINIMAL:
                            setViewState(ViewState.CONTROLS_DEFAULT);
                            break;
                        case CONTROLS_DEFAULT:
                        case CONTROLS_DOWNLOADING:
                            setViewState(ViewState.MINIMAL);
                            break;
                    }
                }
            }
        });
        // When the player container already holds a child, touches are passed through to it as an
        // IM360View, so dragging still moves the view.
        if (_player != null && _player.getContainer() != null && _player.getContainer().getChildAt(0) != null) {
            IM360View imview = (IM360View) _player.getContainer().getChildAt(0);
            touchHelper.setPassthroughView(imview);
        }

        header.setTitle(_mediaState.getTitle(ActivityMediaPlayer.this));
        header.setSubtitle(_mediaState.getListName());
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMediaPlayer.this.finish();
            }
        });

        // Watermark
        if (watermark.getView() != null) {
            ImageView watermarkImageView = watermark.getWatermarkView();
            // Loads the watermark image from the cached asset list into the layer's ImageView,
            // scaled to fit.
            DDAssetManager.withContext(ActivityMediaPlayer.this)
                    .applyAsset("native_image_player_watermark")
                    .ofType(DDAssetManager.ASSET_TYPE_IMAGE_SOURCE)
                    .fromList(DDCache.AssetCache.getAll())
                    .toView(watermarkImageView)
                    .withOptions(new DDAssetManager.OptionsCreator() {
                        @Override
                        public HashMap<String, Object> getOptions() {
                            HashMap<String, Object> options = new HashMap<String, Object>();
                            options.put(OPTION_IMAGE_SCALE_FIT, true);
                            return options;
                        }
                    })
                    .go();
        }

        // Arrows
        arrows.setLeftArrowVisibility(_mediaState.hasPrevState());
        arrows.setRightArrowVisibility(_mediaState.hasNextState());
        arrows.setLeftArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both arrows share one debounce: a click within 1000 ms of the last load is
                // dropped. For example, a load at 5,000 ms and a click at 5,600 ms give 600 <
                // 1000, so the click is ignored.
                if(new Date().getTime() - _lastMediaLoad < 1000) return;

                _lastMediaLoad = new Date().getTime();
                prevMedia();
            }
        });
        arrows.setRightArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new Date().getTime() - _lastMediaLoad < 1000) return;

                _lastMediaLoad = new Date().getTime();
                nextMedia();
            }
        });

        // Controls
        controls.setPlayPauseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _player.togglePlayPause();
            }
        });
        controls.setCenterViewButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _player.centerVideo();
            }
        });
        controls.setCamsButtonVisibility(hasCams);
        controls.setCamsButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setViewState(ViewState.CAMERAS);
            }
        });
        // Frame updates are held back while the user drags, and the seek happens only on release.
        controls.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the slider value, in the same int units as setDuration and setTime.
                _player.setTime(seekBar.getProgress());

                // Keeps _isTracking true for 200 ms after seeking, so frame updates resume only
                // after that delay; the flag is cleared on the Timer's thread.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        _isTracking = false;
                    }
                }, 200);
            }
        });

        // Action Bar
        actionBarDefault.setDarkThemeEnabled(true);
        actionBarDownloading.setDarkThemeEnabled(true);
        actionBarDefault.setMediaState(_mediaState);
        actionBarDownloading.setMediaState(_mediaState);
        // Share and cardboard handlers are shared by both action bars; only the default bar gets
        // the download handler.
        View.OnClickListener onClickShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DDUtilities.Media.openShareMenu(ActivityMediaPlayer.this, _mediaState);
            }
        };
        View.OnClickListener onClickCardboardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMediaPlayerCardboard.launch(ActivityMediaPlayer.this, _mediaState);
            }
        };
        View.OnClickListener onClickDownloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a download of the current item, cast to MediaModel.
                _downloadManager.start((MediaModel)_mediaState.getData());
            }
        };
        actionBarDefault.setOnClickShareButtonListener(onClickShareListener);
        actionBarDefault.setOnClickCardboardButtonListener(onClickCardboardListener);
        actionBarDefault.setOnClickDownloadButtonListener(onClickDownloadListener);
        actionBarDownloading.setOnClickShareButtonListener(onClickShareListener);
        actionBarDownloading.setOnClickCardboardButtonListener(onClickCardboardListener);

        // Cameras
        if (_mediaState.isStream()) {
            cameras.reset();
            cameras.setStream(this, (StreamMediaModel) _mediaState.getData());
            cameras.setDoneButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setViewState(ViewState.CONTROLS_DEFAULT);
                }
            });
            cameras.setOnSelectCameraListener(new LayerCameras.OnSelectCameraListener() {
                @Override
                public void onCameraSelected(LayerCameras.SimpleCamera camera) {
                    _player.loadMedia(camera.getOrigin());
                    _player.setProjection(camera.getProjection());
                }
            });
        }

        // Only VOD items are looked up in the download manager, and only STATUS_DOWNLOADING counts
        // as in progress.
        DDDownloadItem download = null;
        if (_mediaState.isVOD()) {
            download = _downloadManager.getPersistedDownload((MediaModel) _mediaState.getData());
        }
        boolean isDownloading = download != null && download.getStatus() == DDDownloadItem.STATUS_DOWNLOADING;
        if (isDownloading) {
            actionBarDownloading.setDownloadProgress(download.getProgress());
        }

        // Arrows are visible only in the two controls states, so this starts from CONTROLS_DEFAULT
        // or CONTROLS_DOWNLOADING; moving to an item that is not downloading returns to
        // CONTROLS_DEFAULT.
        setViewState(isDownloading ? ViewState.CONTROLS_DOWNLOADING : ViewState.CONTROLS_DEFAULT);
    }

    /**
     * Called from a click on the UI thread, where runOnUiThread runs its Runnable at once; the
     * layers are therefore rebound before the new source loads.
     */
    private void prevMedia() {
        _mediaState = _mediaState.getPrevState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMediaStateChanged();
            }
        });
        _player.loadMedia(_mediaState.getSourceUrl(ActivityMediaPlayer.this));
        _player.setProjection(_mediaState.getProjection());
    }

    /**
     * Mirrors prevMedia with the next state; onLoadComplete then records the exit/start tracking
     * pair.
     */
    private void nextMedia() {
        _mediaState = _mediaState.getNextState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMediaStateChanged();
            }
        });
        _player.loadMedia(_mediaState.getSourceUrl(ActivityMediaPlayer.this));
        _player.setProjection(_mediaState.getProjection());
    }

    /**
     * Looks up every layer on each call and sets the visibility of all of them for the target
     * state.
     */
    private void setViewState(ViewState state) {
        LayerHeader header = (LayerHeader) _layerManager.getLayer(KEY_HEADER);
        LayerWatermark watermark = (LayerWatermark) _layerManager.getLayer(KEY_WATERMARK);
        LayerArrows arrows = (LayerArrows) _layerManager.getLayer(KEY_ARROWS);
        LayerControls controls = (LayerControls) _layerManager.getLayer(KEY_CONTROLS);
        LayerActionBarDefault actionBarDefault = (LayerActionBarDefault) _layerManager.getLayer(KEY_ACTION_BAR_DEFAULT);
        LayerActionBarDownloading actionBarDownloading = (LayerActionBarDownloading) _layerManager.getLayer(KEY_ACTION_BAR_DOWNLOADING);
        LayerCameras cameras = (LayerCameras) _layerManager.getLayer(KEY_CAMERAS);

        // The previous state is kept because CONTROLS_DOWNLOADING depends on where it came from.
        ViewState prevState = _viewState;
        _viewState = state;

        switch (_viewState) {
            case MINIMAL:
                // Hides everything except the watermark.
                watermark.show();
                header.hide();
                arrows.hide();
                controls.hide();
                actionBarDefault.hide();
                actionBarDownloading.hide();
                cameras.hide();
                break;
            case CONTROLS_DEFAULT:
                watermark.hide();
                header.show();
                arrows.show();
                controls.show();
                cameras.hide();
                actionBarDefault.show();
                actionBarDownloading.hide();
                break;
            case CONTROLS_DOWNLOADING:
                // CONTROLS_DOWNLOADING only changes layers when coming from CONTROLS_DEFAULT. From
                // MINIMAL or CAMERAS, download progress events keep that mode and its layers, so
                // a tap still shows the controls. Repeated events while already downloading change
                // nothing either.
                if (prevState != ViewState.CONTROLS_DEFAULT && prevState != ViewState.CONTROLS_DOWNLOADING) {
                    _viewState = prevState;
                } else if (prevState == ViewState.CONTROLS_DEFAULT) {
                    // Coming from CONTROLS_DEFAULT, the only visible change is swapping the
                    // default action bar for the downloading one.
                    watermark.hide();
                    header.show();
                    arrows.show();
                    controls.show();
                    cameras.hide();
                    actionBarDefault.hide();
                    actionBarDownloading.show();
                }
                break;
            case CAMERAS:
                // Hides everything except the camera picker.
                watermark.hide();
                header.hide();
                arrows.hide();
                controls.hide();
                actionBarDefault.hide();
                actionBarDownloading.hide();
                cameras.show();
                break;
        }
    }

    /*============================================================
        Download Manager
    ============================================================*/

    @Override
    public void onEvent(final DDDownloadItem item, EVENT type) {
        // Only items that passed filter arrive here; each case posts its view changes with
        // runOnUiThread.
        final LayerActionBarDefault actionBarDefault = (LayerActionBarDefault) _layerManager.getLayer(KEY_ACTION_BAR_DEFAULT);
        final LayerActionBarDownloading actionBarDownloading = (LayerActionBarDownloading) _layerManager.getLayer(KEY_ACTION_BAR_DOWNLOADING);

        switch (type) {
            case ADD:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityMediaPlayer.this, getString(R.string.download_added), Toast.LENGTH_LONG).show();
                        // Returns to default controls and disables the download button for this
                        // item.
                        setViewState(ViewState.CONTROLS_DEFAULT);
                        actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });

                break;
            case DOWNLOADING:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fires for each progress report; in MINIMAL or CAMERAS the state is kept,
                        // but the downloading bar's progress is still updated.
                        setViewState(ViewState.CONTROLS_DOWNLOADING);
                        actionBarDownloading.setDownloadProgress(item.getProgress());
                    }
                });
                break;
            case COMPLETE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityMediaPlayer.this, getString(R.string.download_complete), Toast.LENGTH_LONG).show();
                        setViewState(ViewState.CONTROLS_DEFAULT);
                        // Completion and failure both end in CONTROLS_DEFAULT with the download
                        // button disabled.
                        actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });
                break;
            case ERROR:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityMediaPlayer.this, getString(R.string.an_error_occured_while_downloading), Toast.LENGTH_LONG).show();
                        setViewState(ViewState.CONTROLS_DEFAULT);
                        actionBarDefault.setDownloadButtonEnabled(false);
                    }
                });
                break;
            // Other event types cause no UI change.
            default:
                break;
        }
    }

    @Override
    public boolean filter(DDDownloadItem item) {
        // Only events whose media id matches the current media reach onEvent; none before a link's
        // media has arrived.
        return _mediaState != null && item.getMedia().getId().equals(_mediaState.getId());
    }

    /*============================================================
        API
    ============================================================*/

    private void setInitialMediaState(final Runnable callback) {
        // Resolves _mediaState and runs callback only on success; if both lookups fail or no extra
        // is present, the activity finishes instead.
        Intent appLinkIntent = getIntent();

        String scheme = appLinkIntent.getScheme();
        // A non-null scheme marks a launch from a link URI rather than from launch().
        if (scheme != null) {
            final RequestQueue queue = Volley.newRequestQueue(this);

            Uri data = appLinkIntent.getData();
            // The hash is the last path segment. For example, "/v/abc123" splits into "", "v",
            // "abc123", giving "abc123"; with a trailing slash, "/v/abc123/", split drops the
            // trailing empty string and gives the same result.
            String[] splits = data.getPath().split("/");
            final String hash = splits[splits.length - 1];
            // Builds "<host>/embed/abc123/details" for the first request.
            String url = String.format("%s/embed/%s/details", CMS_URL_HOST, hash);

            final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A screen left before the reply builds no player.
                    if (isDestroyed()) return;
                    try {
                        // Copies "poster" into "screenshot_url" before the model is built; if
                        // "poster" is missing, the exception is caught and the model is built
                        // without it.
                        response.put("screenshot_url", response.getString("poster"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MediaModel m = new MediaModel(response);
                    ArrayList<BaseContentModel> items = new ArrayList<>();
                    items.add(m);
                    // Wraps the single item in a one-element list with an empty list name, so this
                    // state has no previous or next item.
                    _mediaState = DDMediaState.create("", items, m);
                    // Runs setupPlayer and then the posted rebinding once the details have
                    // arrived.
                    callback.run();
                }
            };

            // Try the VOD endpoint first, then fall back to the live endpoint
            Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET, url, null, successListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    // Retries the same hash at "<host>/embed/live/<hash>/details" with the same
                    // success listener.
                    String url = String.format("%s/embed/live/%s/details", CMS_URL_HOST, hash);
                    Request<JSONObject> req2 = new JsonObjectRequest(Request.Method.GET, url, null, successListener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // Only when both endpoints fail is an error shown and the activity
                            // finished.
                            Toast.makeText(ActivityMediaPlayer.this, getString(R.string.an_error_occured), Toast.LENGTH_SHORT).show();
                            ActivityMediaPlayer.this.finish();
                        }
                    });

                    queue.add(req2);
                }
            });

            queue.add(req);

        } else {
            // Without a scheme, the state comes from the extra written by launch; a null value
            // finishes the activity.
            _mediaState = (DDMediaState) getIntent().getExtras().getSerializable(BUNDLE_ARG_DATA);
            if (_mediaState == null) {
                Toast.makeText(ActivityMediaPlayer.this, getString(R.string.an_error_occured), Toast.LENGTH_SHORT).show();
                ActivityMediaPlayer.this.finish();
            } else {
                callback.run();
            }
        }
    }

    /*============================================================
        Window
    ============================================================*/

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Hides the system bars in sticky immersive mode, and reapplies it every time the
            // window regains focus, since these flags can be cleared while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    
    /*============================================================
        Memory
    ============================================================*/

    @Override
    public void onTrimMemory(int level) {
        // Only logs the trim request and then defers to the default handling.
        Log.d(TAG, String.format("-----%s-----", "TRIMMING MEMORY"));
        super.onTrimMemory(level);
    }

    /*============================================================
        Test
    ============================================================*/

    private void loop() {
    }

    /*============================================================
        Tracking
    ============================================================*/

    private void trackPlayerStarted() {
        // Seconds are truncated by long division before widening to double; for example, 12,345 ms
        // becomes 12.0.
        _startTime = new Date().getTime()/1000;
        try {
            JSONObject props = new JSONObject();
            // Streams report their hash under "stream_hash" and other items under "media_hash".
            props.put(_mediaState.isStream() ? "stream_hash":"media_hash", _mediaState.getHash());
            props.put("play_mode", "standard");

            // Any failure while building or sending the event is caught and printed, so tracking
            // never interrupts playback.
            DDTracker.trackEvent(DDTracker.Event.Content.playerStarted, props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackPlayerExited() {
        try {
            JSONObject props = new JSONObject();
            // The exit event always uses "media_hash", whatever the media type.
            props.put("media_hash", _mediaState.getHash());
            double now = new Date().getTime()/1000;
            // Elapsed viewing time in whole-second steps; for example, a start at 12 and an exit
            // at 72 give 60.0.
            props.put("seconds_viewed", now - _startTime);

            DDTracker.trackEvent(DDTracker.Event.Content.playerExited, props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
