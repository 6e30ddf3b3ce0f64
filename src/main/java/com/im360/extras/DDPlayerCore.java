/*
 * Wraps an IM360View and its Player to play 360 media, moving work from the calling thread onto
 * the OpenGL thread. Calls either queue a Runnable through the view's queueEvent or set a pending
 * request field that onPlayerRender applies and clears; scene media events caught in onEvent are
 * stored as flags and handed to a DDPlayerCoreListener from that same render callback. init must
 * come first, as queued calls do nothing until the view exists, and setContainer then attaches the
 * view. destroy starts teardown, which onPlayerDestroy finishes on the UI thread.
 */
package com.im360.extras;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.im360.event.Event;
import com.im360.event.EventListener;
import com.im360.event.IEventResponder;
import com.im360.event.MediaEvent;
import com.im360.player.IM360View;
import com.im360.player.IPlayerDelegate;
import com.im360.player.Player;
import com.im360.scene.BasicScene;
import com.im360.video.engines.BasePlayerEngine;
import com.im360.video.engines.DefaultPlayerEngine;

public class DDPlayerCore implements IPlayerDelegate, IEventResponder
{
    /**
     * Projection names accepted by setProjection and reported to onProjectionChanged;
     * onPlayerRender maps them to scene projection codes, and any other name produces an error
     * broadcast.
     */
    public static final String PROJECTION_EQUILATERAL = "Equilateral 3D L/R";
    public static final String PROJECTION_SPHERICAL = "Spherical";
    public static final String PROJECTION_FLAT = "Flat";
    private static final String TAG = DDPlayerCore.class.getSimpleName();
    
    private ViewGroup _container = null;
    private Activity _context = null; 
    private IM360View _imview = null;
    private Player _player = null;
    private EventListener _listener = null;
    private DDPlayerCoreListener _externalListener = null;
    private BasePlayerEngine _engine = null;
    /**
     * Set by destroy(Runnable) and run on the UI thread after the view is detached in
     * onPlayerDestroy.
     */
    private Runnable _destroyCallback = null;
    /**
     * Present only while locked portrait mode is enabled; a later change to the flat projection
     * replays its last angle.
     */
    private DDSensorHook _sensorHook = null;
    
    /**
     * Projection last applied to the scene; the sensor hook rotates the screen only while it is
     * Flat.
     */
    private String _lastProjection = PROJECTION_SPHERICAL;

    // these following members carry requests from other threads to the
    // opengl thread, where they are applied on the next render

    private String _doLoadUrl = null;
    private String _doSetProjection = null;
    /**
     * Loop and portrait requests use separate enable and disable flags; onPlayerRender applies a
     * pending enable before a pending disable.
     */
    private boolean _doEnableLoop = false;
    private boolean _doDisableLoop = false;
    private boolean _doEnableLockedPortraitMode = false;
    private boolean _doDisableLockedPortraitMode = false;

    // pending notifications for the external listener, delivered on render
    private String _broadcastProjectionChanged = null;
    private boolean _broadcastPlay = false;
    private boolean _broadcastPause = false;
    private boolean _broadcastEnd = false;
    private boolean _broadcastStalled = false;
    private boolean _broadcastStallRecovered = false;
    private boolean _broadcastLoadStart = false;
    private boolean _broadcastLoadComplete = false;
    /**
     * Holds the latest error message; a newer error before the next render replaces the older one.
     */
    private String _broadcastError = null;
    

    /**
     * True from init until the destroy sequence clears the view on the UI thread.
     */
    public boolean isInitialized() 
    {
        return _imview != null;
    }

    /**
     * Sets the container for the player.
     * 
     * @param container The container the player view is added to
     */
    public void setContainer(ViewGroup container)
    {
        // The container is stored even before init, but init never attaches the view, so this must
        // be called after init for the view to appear. Passing null only removes the view from its
        // current parent.
        _container = container;
        if(_imview != null) 
        {
            ViewGroup oldContainer = (ViewGroup)_imview.getParent();
            if(oldContainer != null)
                oldContainer.removeView(_imview);
            
            if(_container != null)
                _container.addView(_imview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public ViewGroup getContainer()
    {
        return _container;
    }

    /**
     * Only flags the request; the sensor hook is installed or removed on the next render that has
     * a scene.
     */
    public void setLockedPortraitMode(boolean locked) 
    {
        if (locked)
            _doEnableLockedPortraitMode = true;
        else
            _doDisableLockedPortraitMode = true;
    }

    public void init(Activity context)
    {
        init(context, null);
    }
    
    /**
     * Initializes the player with the activity context
     * 
     * @param context The activity context for initializing player
     */
    public void init(Activity context, BasePlayerEngine engine)
    {
        // Only the first call has effect; later calls keep the first activity and engine until the
        // destroy sequence clears the view.
        if(_imview == null)
        {
            Log.d(TAG, "initializing player...");
            
            this._context = context;
            // Without an engine argument a DefaultPlayerEngine is used, and it is destroyed along
            // with the player in onPlayerDestroy.
            this._engine = (engine != null) ? engine : new DefaultPlayerEngine();
            
            // The view gets the application context, while the activity itself is kept for
            // runOnUiThread during teardown.
            _imview = new IM360View(_context.getApplicationContext());
            _player = _imview.getPlayer();
            // Makes this object receive the player's initialized, render and destroy callbacks.
            _player.setPlayerDelegate(this);
        }
    }
    
    public void unloadMedia() 
    {
        if (_imview != null) 
        {
            // Queued to the OpenGL thread. _player and its scene are checked again there because
            // the destroy sequence may have cleared them, or no media was loaded yet.
            _imview.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (_player != null && _player.getScene() != null) {
                        BasicScene scene = (BasicScene)_player.getScene();
                        scene.unloadMedia();
                    }
                }
                
            });
        }
    }

    public void centerVideo()
    {
        if (_imview != null) 
        {
            _imview.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (_player != null && _player.getScene() != null) {
                        BasicScene scene = (BasicScene)_player.getScene();
                        scene.centerVideo();
                    }
                }
                
            });
        }
    }

    public void togglePlayPause()
    {
        if (_imview != null) 
        {
            _imview.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (_player != null && _player.getScene() != null) {
                        BasicScene scene = (BasicScene)_player.getScene();
                        // The pause state is read on the OpenGL thread when the toggle runs, so
                        // two quick calls cancel out.
                        if (scene.getPaused()) {
                            scene.setPaused(false);
                        }
                        else {
                            scene.setPaused(true);
                        }
                    }
                }
                
            });
        }
    }

    /**
     * Reads the scene on the calling thread rather than queuing; reports false before any scene
     * exists.
     */
    public boolean isPaused() 
    {
        if (_imview != null && _player != null && _player.getScene() != null) {
            BasicScene scene = (BasicScene)_player.getScene();
            return scene.getPaused();
        } else {
            return false;
        }
    }

    public void setTime(float time) 
    {
        if (_imview != null) 
        {
            final float t = time;
            _imview.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (_player != null && _player.getScene() != null) {
                        BasicScene scene = (BasicScene)_player.getScene();
                        scene.setTime(t);
                    }
                }
                
            });
        }
    }

    /**
     * Read directly on the calling thread; 0 when no scene exists yet.
     */
    public float getTime() 
    {
        float f = 0.0f;
        if (_imview != null && _player != null && _player.getScene() != null) {
            BasicScene scene = (BasicScene)_player.getScene();
            f = scene.getTime();
        }
        
        return f;
    }

    public void setProjection(String projection)
    {
        // Only stored for the next render; passing null cancels a request that has not been
        // applied yet.
        _doSetProjection = projection;
    }

    public float getDuration() 
    {
        BasicScene scene = _player != null ? (BasicScene)_player.getScene() : null;
        return (scene != null) ? scene.getDuration() : 0.0f;
    }

    public void setLoopEnabled(boolean enabled) 
    {
        if (enabled) _doEnableLoop = true; 
        else _doDisableLoop = true;
    }

    /**
     * Requests loading a media url; it is loaded on the next render.
     * 
     * @param url The url with can either be a file on disk or something from the web
     */
    public void loadMedia(String url)
    {
        // A second call before the next render replaces the first, so only the latest url is
        // loaded.
        _doLoadUrl = url;
    }

    /**
     * Use this to listen for updates in the player like stall or playing etc.
     * 
     * @param listener Set player listener
     */
    public void setListener(DDPlayerCoreListener listener) 
    {
        // Pending broadcasts are kept while no listener is set and are delivered on the first
        // render after one is set.
        _externalListener = listener;
    }
    
    public void removeListener() 
    {
        _externalListener = null;
    }

    /**
     * Receives scene events and records media events for the next render.
     */
    @Override
    public void onEvent(Event event)
    {
        if(event instanceof MediaEvent)
        {
            MediaEvent me = (MediaEvent)event;
            // The event id is used as an index into MediaEvent.EventId, so ids must follow that
            // enum's declaration order.
            MediaEvent.EventId whichEvent = MediaEvent.EventId.values()[me.getEventId()];
            
            // Each event only sets a flag, so several events of one kind between renders reach the
            // listener as a single call.
            switch (whichEvent)
            {
                case MEDIA_PLAYING:
                    _broadcastPlay = true;
                    break;

                case MEDIA_PAUSED:
                    _broadcastPause = true;
                    break;

                case MEDIA_STALL_RECOVERED:
                    _broadcastStallRecovered = true;
                    break;

                case MEDIA_STALLED:
                    _broadcastStalled = true;
                    break;

                case MEDIA_ENDED:
                // An unload reaches the listener as onEnd, the same as reaching the end of the
                // media.
                case MEDIA_UNLOADED:
                    _broadcastEnd = true;
                    break;

                case MEDIA_LOAD_INITIATED:
                    _broadcastLoadStart = true;
                    break;
                    
                case MEDIA_LOADED:
                    _broadcastLoadComplete = true;
                    break;

                case MEDIA_ERROR:
                    _broadcastError = me.getMessage();
                    break;

                default:
                    break;
            }


        }
    }
  
    /**
     * Called by the player once it is initialized
     */
    @Override
    public void onPlayerInitialized()
    {
        Log.d(TAG, "player initialized.");
        
        // Registers this object, through an EventListener, to receive the scene's events;
        // onPlayerDestroy removes it again.
        BasicScene scene = ((BasicScene) _player.getScene());
        
        _listener = new EventListener();
        _listener.setEventResponder(this);
        scene.addEventListener(_listener);
    }

    @Override
    public void onPlayerRender()
    {   
        // Media loads as soon as it is requested, even before a scene exists; the other requests
        // below stay pending until the player has a scene.
        if (_doLoadUrl != null) {
            _player.loadMedia(_doLoadUrl, _engine);
            _doLoadUrl = null;
        }

        // The flag is cleared only once a scene exists, so a loop request made before media loads
        // is applied on the first render with a scene.
        if (_doEnableLoop) {
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                scene.setLoopEnabled(true);
                _doEnableLoop = false;
            }
        }

        if (_doDisableLoop) {
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                scene.setLoopEnabled(false);
                _doDisableLoop = false;
            }
        }

        // While the scene is null, the projection request stays pending. The request is read once,
        // as the UI thread may cancel it meanwhile.
        final String doSetProjection = _doSetProjection;
        if (doSetProjection != null) {
            String jsonProjection = null;
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                // matches treats the names as regular expressions; none contains a special
                // character, so each test is a whole-string comparison.
                if (doSetProjection.matches(PROJECTION_FLAT)) {
                    jsonProjection = "{\"projection\":\"pl\"}";
                } else if (doSetProjection.matches(PROJECTION_SPHERICAL)) {
                    jsonProjection = "{\"projection\":\"eq\"}";
                } else if (doSetProjection.matches(PROJECTION_EQUILATERAL)) {
                    jsonProjection = "{\"projection\":\"eq3dlor\"}";
                }

                if (jsonProjection == null) {
                    // An unknown name such as "Cube" sets the error "Unsupported projection:
                    // Cube", drops the request and returns, so the portrait and broadcast steps
                    // wait for the next render, where onError is delivered.
                    _broadcastError = "Unsupported projection: "+doSetProjection;
                    _doSetProjection = null;
                    return;
                } else {
                    scene.buildScreenFromMeta(jsonProjection);
                    _lastProjection = doSetProjection;
                    _doSetProjection = null;
                    
                    // if the sensor hook is active, rotate for the new projection
                    if (_lastProjection.matches(PROJECTION_FLAT)) {
                        if (_sensorHook != null) {
                            _sensorHook.onOrientationChanged(_sensorHook.getLastAngle());
                        }
                    }
                    // Reported in this render's broadcast step if a listener is set.
                    _broadcastProjectionChanged = _lastProjection;
                }
            }
        }

        if (_doEnableLockedPortraitMode) {
            // A new hook is built on every render while the request is pending, until a render
            // with a scene installs it.
            _sensorHook = new DDSensorHook() {
                
                @Override
                public void onOrientationChanged(final int angle) {
                    // first inform the listener of the orientation changed event.
                    if (_externalListener != null) {
                        _externalListener.onOrientationChanged(angle);
                    }

                    // do a final post back to the opengl thread to perform actual rotation
                    if (_lastProjection.matches(PROJECTION_FLAT) && _imview != null && _player != null) {
                        final BasicScene scene = ((BasicScene)_player.getScene());
                        if (scene != null) {
                            int w = _imview.getWidth();
                            int h = _imview.getHeight();
                            // Height over width at the moment the orientation changes; for a 1080
                            // by 1920 view it is about 1.78.
                            final float aspect = ((float)h / w);

                            _imview.queueEvent(new Runnable()
                            {
                                @Override
                                public void run() 
                                {
                                    scene.setScreenRotationZ(-angle);
                                    // The screen turns opposite to the device angle; at 90 or -90
                                    // both axes are scaled by the ratio, e.g. 1.78, and at 0 or
                                    // 180 the scale is reset to 1.
                                    float f = (Math.abs(angle) == 90) ? aspect : 1.0f;
                                    scene.setScreenScale(f, f);
                                }
                            });
                        }
                    }
                }
            };
            
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                scene.setSensorHook(_sensorHook);
                _doEnableLockedPortraitMode = false;
            }
        }
        
        if (_doDisableLockedPortraitMode) {
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                scene.setSensorHook(null);
                // Clearing the field stops a later flat projection change from replaying an old
                // angle.
                _sensorHook = null;
                _doDisableLockedPortraitMode = false;
            }
        }

        // check for broadcasts
        if (_externalListener != null) {
            // Notifications go out in this fixed order whatever order the events arrived in, so
            // onPlay comes before onLoadStart even when loading began first.
            if (_broadcastProjectionChanged != null) {
                _externalListener.onProjectionChanged(_broadcastProjectionChanged);
                _broadcastProjectionChanged = null;
            }
            
            if (_broadcastPlay) {
                _externalListener.onPlay();
                _broadcastPlay = false;
            }
    
            if (_broadcastPause) {
                _externalListener.onPause();
                _broadcastPause = false;
            }
            
            if (_broadcastStalled) {
                _externalListener.onStalled();
                _broadcastStalled = false;
            }
            
            if (_broadcastStallRecovered) {
                _externalListener.onStallRecovered();
                _broadcastStallRecovered = false;
            }
    
            if (_broadcastEnd) {
                _externalListener.onEnd();
                _broadcastEnd = false;
            }

            if (_broadcastLoadStart) {
                _externalListener.onLoadStart();
                _broadcastLoadStart = false;
            }

            if (_broadcastLoadComplete) {
                _externalListener.onLoadComplete();
                _broadcastLoadComplete = false;
            }
    
            if (_broadcastError != null) {
                _externalListener.onError(_broadcastError);
                _broadcastError = null;
            }
            
            // onFrame is sent on every render that has a scene, with the scene time and its last
            // camera matrix.
            BasicScene scene = ((BasicScene)_player.getScene());
            if (scene != null) {
                _externalListener.onFrame(scene.getTime(), scene.getLastSceneCameraMatrix());
            }
        }
    }
    
    @Override
    public void onPlayerDestroy()
    {
        Log.d(TAG, "player destroyed.");
        
        // The event listener is taken off the scene and its responder cleared, so this object
        // stops receiving scene events.
        if(_listener != null)
        {
            BasicScene scene = ((BasicScene) _player.getScene());
            scene.removeEventListener(_listener);
            _listener.setEventResponder(null);
        }
        
        if(_engine != null) 
            _engine.destroy();
        
        // setContainer(null) must run before removeAllReferences because it needs _imview, and the
        // callback runs before its field is cleared.
        _context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "removing view.");
                DDPlayerCore.this.setContainer(null);
                Log.d(TAG, "removed view.");
                
                if(_destroyCallback != null) 
                    _destroyCallback.run();
                
                removeAllReferences();
                
                Log.d(TAG, "player unloaded");
            }
        });
    }
    
    /**
     * Once this runs, isInitialized returns false and a later init builds a fresh view and engine.
     */
    private void removeAllReferences() {
        _container = null;
        _context = null; 
        _imview = null;
        _player = null;
        _listener = null;
        _externalListener = null;
        _engine = null;
        _destroyCallback = null;
        _sensorHook = null;
    }

    /**
     * Forwards to the view and, when set, to the engine.
     */
    public void pause()
    {
        if (_imview != null) 
        {
            _imview.pause();
        }
        
        if (_engine != null) 
        {
            _engine.pause();
        }
    }
    
    public void resume()
    {
        if (_imview != null) 
        {
            _imview.resume();
        }
    }
    
    /**
     * The callback is stored only when a view exists; otherwise it is never run.
     */
    public void destroy(Runnable callback) 
    {
        if (_imview != null) 
        {
            _destroyCallback = callback;
            destroy();
        }
    }

    /**
     * Starts teardown by destroying the view; the rest happens in onPlayerDestroy when the player
     * reports it.
     */
    public void destroy()
    {
        if (_imview != null)
        {
            Log.d(TAG, "unloading player.");
            
            Log.d(TAG, "destroying imview.");
            this._imview.destroy();
        }
    }
}
