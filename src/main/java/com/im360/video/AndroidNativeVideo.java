/*
 * Java side of a native video object, named by a handle, that feeds frames from a pluggable
 * playback engine into a GL texture owned by native code. loadVideo stores the URL and hands it to
 * the engine, or holds it until setEngine attaches one. restoreSurface wraps the native texture id
 * in a SurfaceTexture and gives its Surface to the engine. onFrameAvailable only counts new
 * frames, and update, called by the native side on its GL thread, consumes them and then polls the
 * engine for readiness, play state, duration and time. Each change is reported back through the
 * jni callbacks, which are skipped once the handle is cleared.
 */
package com.im360.video;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.im360.video.engines.BasePlayerEngine;

/**
 * AndroidNativeVideo class
 * This class represents wrapper over Android Native Video service
 */
@TargetApi(14)
public class AndroidNativeVideo implements BasePlayerEngine.Listener,
        SurfaceTexture.OnFrameAvailableListener {
    /**
     * Zero means there is no native peer; every jni callback is guarded by it, and update and
     * restoreSurface do nothing while it is zero.
     */
    private long _nativeHandle = 0;

    /**
     * Last play state reported to native; update compares it with the engine to detect
     * transitions.
     */
    private IMediaListener.PlayState _state;
    private Surface _surface = null;
    private SurfaceTexture _surfaceTexture = null;

    private String _url = null;

    private boolean _isActive = true;

    private float[] _textureMatrix = new float[16];
    /**
     * Frames signalled by onFrameAvailable; _updateTexImageCompare counts those consumed by
     * update. With counter 3 and compare 1, the next update calls updateTexImage twice.
     */
    private int _updateTexImageCounter = 0;
    private int _updateTexImageCompare = 0;

    private BasePlayerEngine _engine = null;
    /**
     * Set when loadVideo runs before any engine exists, so setEngine starts the load.
     */
    private boolean _doLoadVideo = false;

    private boolean _loopEnabled = false;

    private boolean _hasErrors = false;

    private float _time = 0;
    private float _duration = 0;
    /**
     * Makes jniOnMediaLoaded fire once per load; release resets it.
     */
    private boolean _firedLoaded = false;

    public static final int ERROR_FAILED_LOAD_MEDIA = -777;


    public AndroidNativeVideo(long nativeHandle) {
        Log.d("libim360", "AndroidNativeVideo::AndroidNativeVideo(), nativeHandle: " + nativeHandle + ", on thread: "
                + Thread.currentThread().getId());
        _nativeHandle = nativeHandle;

        // Puts the fields into their baseline: identity matrix, zero time and duration, PAUSED.
        release();
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d("libim360", "AndroidNativeVideo::finalize ~AndroidNativeVideo(), nativeHandle: " + _nativeHandle + ", on thread: "
                + Thread.currentThread().getId());
        super.finalize();
    }

    /**
     * Permanent destroy 
     */
    @SuppressWarnings("unused")
    public void clearNativeHandle() {
        Log.d("libim360", "video4::clearNativeHandle");

        // After this, no jni callback is made and update returns at once.
        _nativeHandle = 0;
    }

    /**
     * Release video instance
     */
    public void release() {
        Log.d("libim360", "~video4::release");

        // The URL and engine survive a release; only the surface and the playback state are reset.
        releaseSurface();

        Matrix.setIdentityM(_textureMatrix, 0);
        _time = 0;
        _duration = 0;
        // PAUSED is the baseline, so the first time update sees the engine playing it reports
        // PLAYING.
        _state = IMediaListener.PlayState.PAUSED;
        _firedLoaded = false;
        _hasErrors = false;
    }

    /**
     * Load video, set the Url.
     *
     * @param url The video URL
     * @param loadCaps The loadCaps to use.
     *
     * @return true if video ok.
     */
    @SuppressWarnings("unused, SameParameterValue")
    public boolean loadVideo(String url, String loadCaps) {
        Log.d("libim360", "video4::loadVideo: " + url);
        release();

        // An empty URL is rejected after the reset has already run.
        if (url == null || url.isEmpty())
            return false;

        _url = url;
        // Loading is deferred until an engine is attached through setEngine; an attached one
        // loads it at once.
        if (_engine != null)
            _engine.loadMedia(_url);
        else
            _doLoadVideo = true;

        return true;
    }

    public void setEngine(BasePlayerEngine engine) {
        if (engine != null) {
            Log.d("libim360", "video4::setEngine: " + engine.toString());

            _engine = engine;

            _engine.setListener(this);

            // A surface made before the engine arrived is handed to it now.
            if (_surface != null)
                _engine.setSurface(_surface);

            if (_doLoadVideo) {
                _engine.loadMedia(_url);
                _doLoadVideo = false;
            }
        }
    }

    boolean isLoaded() {
        // True as soon as an engine is attached, whether or not the media is ready.
        return _engine != null;
    }

    String getUrl() {
        return _url;
    }
    
    /**
     * gets the video width
     *
     * @return video width
     */
    public int getVideoWidth() {
        // Both dimensions read 0 until the engine is ready.
        return (_engine != null && _engine.isReady() ? _engine.getVideoWidth() : 0);
    }
    
    /**
     * gets the video height
     *
     * @return video height
     */
    public int getVideoHeight() {
        return (_engine != null && _engine.isReady() ? _engine.getVideoHeight() : 0);
    }
    
    /**
     * get the video duration (in seconds)
     */
    public float getDuration() {
        // Cached value, 0 until update sees the engine playing with a positive duration.
        return _duration;
    }

    /**
     * gets current time (in seconds)
     */
    public float getTime() {
        return _time;
    }

    /**
     * sets the time in seconds
     */
    public void setTime(float t) {
        if (_engine != null)
            _engine.seekTo((int) (t * 1000));
    }
    
    /**
     * Start the video if it is paused.  Otherwise does nothing.
     */
    public void play() {
        setPaused(false);
    }
    
    /**
     * Pause / Resume playback
     */
    public boolean getPaused() {
        // Reports false when there is no engine or it is not ready, so an unloaded video does not
        // count as paused.
        boolean isPaused = _engine != null && _engine.isReady() && !_engine.isPlaying();
        return isPaused;
    }

    public void setPaused(boolean paused) {
        Log.d("libim360", "AndroidNativeVideo::setPaused: " + (paused ? "true" : "false"));
        // Requests made before the engine is ready are ignored; engine exceptions are logged, not
        // thrown.
        if (_engine != null && _engine.isReady()) {
            try {
                if (paused)
                    _engine.pause();
                else
                    _engine.play();
            } catch (Exception x) {
                Log.e("libim360", "exception in AndroidNativeVideo::setPaused() : " +x.toString());
            }
        }
    }

    @SuppressWarnings("unused")
    public void stepForward() {
    }

    void setLoopEnabled(boolean enabled) {
        _loopEnabled = enabled;
    }

    @SuppressWarnings("unused")
    boolean getLoopEnabled() {
        return _loopEnabled;
    }
    
    /**
     * Get the number of frames decoded.
     *
     * @return The number of frames decoded.
     */
    long getFramesDecoded() {
        // Counts frames consumed by update, not frames the engine has signalled.
        return _updateTexImageCompare;
    }

    /**
     * Gets the capabilities of the AndroidNative engine
     *
     * @return Android native video capabilities bit mask
     */
    int getCapabilities() {
        int flags = 0;
        return flags;
    }
    
    @SuppressWarnings("unused")
    public void suspend() {
        Log.d("libim360", "video4::suspend");

        setActive(false);
    }

    @SuppressWarnings("unused")
    public void resume() {
        Log.d("libim360", "video4::resume");
        setActive(true);
    }

    /**
     * Set video active
     *
     * @param set
     *            if true, set the video to resume, else pause / dormant.
     */
    public void setActive(boolean set) {
        Log.d("libim360", "video4::setActive: " + set);
        // Playback is toggled before the surface is restored or released.
        setPaused(!set);

        if (set)
            restoreSurface();
        else
            releaseSurface();
    }
        
    public float[] getTransformMatrix() {
        return _textureMatrix;
    }

    /**
     * Request an update.
     * Only after calling update the frame could change.
     */
    public void update() {
        // Needs both an engine and a native peer.
        if (_engine == null || _nativeHandle == 0)
            return;

        try {
            // Recreates the surface lazily once native reports a positive texture id, for instance
            // after setActive(false) released it.
            if (_surfaceTexture == null && jniGetTextureGLHandle(_nativeHandle) > 0) {
                Log.d("libim360", "AndroidNative::update _surfaceTexture null..  restoreSurface()");
                restoreSurface();
            }

            if (_surfaceTexture != null && _updateTexImageCompare != _updateTexImageCounter) {
                // Consumes every pending frame; the transform matrix ends up holding the one for
                // the latest frame.
                while (_updateTexImageCompare != _updateTexImageCounter) {
                    _surfaceTexture.updateTexImage();
                    _surfaceTexture.getTransformMatrix(_textureMatrix);
                    _updateTexImageCompare++;
                }
            }

            // Engine state is polled only once the media is ready.
            if (_engine.isReady()) {
                if (!_firedLoaded) {
                    jniOnMediaLoaded(_nativeHandle, _url);
                    _firedLoaded = true;
                }

                boolean isPlaying = _engine.isPlaying();
                // Both checks compare the cached state with the engine, so each transition is
                // reported once; a STALLED or ENDED state also counts as not PLAYING.
                if (_state != IMediaListener.PlayState.PLAYING && isPlaying)
                    onMediaPlayStateChanged(IMediaListener.PlayState.PLAYING);
                if (_state == IMediaListener.PlayState.PLAYING && !isPlaying)
                    onMediaPlayStateChanged(IMediaListener.PlayState.PAUSED);

                if (isPlaying) {

                    // Duration is read only while still 0, so it is fixed for the current load.
                    // The engine reports milliseconds: 90500 gives 90.5 seconds, and a value of 0
                    // or below leaves it unknown.
                    if (_duration == 0) {

                        float engineDuration = _engine.getDuration() / 1000.0f;
                        if (engineDuration > 0 && _duration != engineDuration) {
                            _duration = engineDuration;
                            if (_nativeHandle != 0)
                                jniOnMediaDurationChange(_nativeHandle, _duration);
                        }

                    }

                    // update time
                    float newTime = _engine.getCurrentPosition() / 1000.0f;
                    // Time is reported only when it has moved since the last update.
                    if (_time != newTime) {
                        if (_nativeHandle != 0)
                            jniOnMediaTimeChange(_nativeHandle, newTime);
                        _time = newTime;
                    }
                }
            }
        }
        catch (Exception x) {
            // Recreate the surface to recover from the failure
            Log.e("libim360", "exception in AndroidNative::update() : " + x.toString());
            // Tearing down and rebuilding the surface also hands the engine the new Surface.
            releaseSurface();
            restoreSurface();
        }
    }

    private void restoreSurface() {
        Log.d("libim360", "AndroidNative::restoreSurface, _surfaceTexture: " + _surfaceTexture);

        // Does nothing if a surface already exists or there is no native peer.
        if (_surfaceTexture == null && _nativeHandle != 0) {
            _surfaceTexture = new SurfaceTexture(this.jniGetTextureGLHandle(_nativeHandle));
            _surfaceTexture.setOnFrameAvailableListener(this);

            _surface = new Surface(_surfaceTexture);

            if (!_surface.isValid()) {
                Log.e("libim360", "AndroidNative::restoreSurface, _surface is not valid!!");
            } else {
                try {

                    _engine.setSurface(_surface);

                } catch (Exception x) {
                    Log.e("libim360", "exception in AndroidNative::restoreSurface() : " + x.toString());
                }
            }
        }
    }

    private void releaseSurface() {
    	Log.d("libim360", "AndroidNative::releaseSurface");
        // The engine lets go of the surface first, so it no longer holds it when the surface is
        // released.
        if (_engine != null) {
            Log.d("libim360", "_engine.setSurface(null)");
            _engine.setSurface(null);
        }

        if (_surface != null) {
            Log.d("libim360", " releasing surface");
            _surface.release();
            _surface = null;
        }

        if (_surfaceTexture != null) {
            Log.d("libim360", " releasing surface texture");
            // Clearing the listener keeps late frame callbacks from bumping the counter for a
            // released texture.
            _surfaceTexture.setOnFrameAvailableListener(null);
            _surfaceTexture.release();
            _surfaceTexture = null;
        }
    }

    /**
     * @see SurfaceTexture.OnFrameAvailableListener#onFrameAvailable(android.graphics.SurfaceTexture)
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only counts the frame; the texture itself is updated later in update.
        _updateTexImageCounter++;
    }

    private void onMediaPlayStateChanged(IMediaListener.PlayState state) {
        _state = state;
        if (_nativeHandle != 0)
            jniOnMediaPlayStateChange(_nativeHandle, _state.ordinal());
    }
    
    public void onMediaError(int errorCode, String errorMsg) {
        _hasErrors = true;
        // A load failure resets the video with release; any other error is reported but leaves the
        // state as it is.
        if (errorCode == ERROR_FAILED_LOAD_MEDIA) {
            Log.e("libim360", "load video error: " + errorMsg);
            if (_nativeHandle != 0)
                jniOnMediaError(_nativeHandle, ErrorCode.LOAD_FAILED.ordinal(), "failed to load video.");
            release();
        } else {
            if (_nativeHandle != 0)
                jniOnMediaError(_nativeHandle, ErrorCode.LOAD_FAILED.ordinal(), errorMsg);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (_nativeHandle != 0)
            jniOnMediaLoadedTimesChange(_nativeHandle, 0, getDuration() * percent / 100.0f);
    }

    @Override
    public void onStalled() {
        // Set directly, so if the engine is still playing, the next update reports PLAYING again.
        _state = IMediaListener.PlayState.STALLED;
        if (_nativeHandle != 0)
            jniOnMediaPlayStateChange(_nativeHandle, _state.ordinal());
    }

    @Override
    public void onStallRecovered() {
        _state = IMediaListener.PlayState.STALL_RECOVERED;
        if (_nativeHandle != 0)
            jniOnMediaPlayStateChange(_nativeHandle, _state.ordinal());
    }

    @Override
    public void onMediaEnded() {
        // PAUSED is reported before ENDED, and the state is left at ENDED, so a looped restart is
        // reported as PLAYING by the next update.
        onMediaPlayStateChanged(IMediaListener.PlayState.PAUSED);
        onMediaPlayStateChanged(IMediaListener.PlayState.ENDED);

        // Looping restarts from the start only when no error has been recorded since the last
        // reset.
        if (_loopEnabled && !_hasErrors) {
            _engine.seekTo(0);
            _engine.play();
        }
    }

    private native void jniDestroy(long handle);
    
    private native int jniGetTextureGLHandle(long ref);

    private native void jniOnMediaLoaded(long handle, String url);
    private native void jniOnMediaError(long handle, int error, String which);
    private native void jniOnMediaFormatChange(long handle, int source);
    private native void jniOnMediaDurationChange(long ref, float duration);
    private native void jniOnMediaPlayStateChange(long handle, int state);
    private native void jniOnMediaFrame(long handle);
    private native void jniOnMediaTimeChange(long handle, float time);
    private native void jniOnMediaMetaData(long handle, String key, String metaData);
    private native void jniOnMediaLoadedTimesChange(long handle, float start, float end);

	public interface OnTextureChangeListener {
	    void onTextureChange();
	}

}
