/*
 * Hosts a 360 player on an OpenGL ES surface that is its own renderer, asking for ES 3 when the
 * device reports it and ES 2 otherwise. The player is created with the view, and the GL callbacks
 * drive it: onSurfaceCreated enables drawing and restores its resources, onSurfaceChanged resizes
 * it, and onDrawFrame renders it. pause and resume queue their work onto the render thread and
 * block the caller on a shared lock until that work signals back. destroy queues the player's
 * teardown and then pauses the GL thread.
 */
package com.im360.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class IM360View extends GLSurfaceView implements GLSurfaceView.Renderer {
    private Player _player = null;
    /**
     * Decides what onDrawFrame does. It starts DISABLED so nothing renders before a surface
     * exists. onSurfaceCreated and doResume set it to DRAW, and doPause sets it back to DISABLED,
     * all on the render thread.
     */
    private DrawAction _drawAction = DrawAction.DISABLED;
    /**
     * Monitor that pause and resume wait on until doPause or doResume, run on the render thread,
     * call notifyAll.
     */
    private Object _stopLock = new Object();
    private AnimationState _animState = AnimationState.NOT_ANIMATING;
    private WindowAttachedState _attachedState = WindowAttachedState.NOT_ATTACHED;
    /**
     * Captured in onSurfaceCreated and cleared in doDestroy; it is read only for logging in
     * debugPrintState.
     */
    private Thread _renderThread = null;

    public IM360View(Context context) {
        super(context);
        constructInit(context);
    }

    public IM360View(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        constructInit(context);
    }

    private void constructInit(Context context) {
        Log.d("im360", "IM360VIEW constructInit");

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is ES 3.0; a
        // device reporting 0x20000 takes the ES 2 branch.
        final boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;
        // The EGL context is dropped on pause, so onSurfaceCreated runs again after a resume and
        // the player's GL resources must be rebuilt there.
        setPreserveEGLContextOnPause(false);

        if (supportsEs3) {
            setEGLContextClientVersion(3);
        } else {
            Log.d("im360", "GL ES 3.0 not available. Using 2.0");
            setEGLContextClientVersion(2);
        }

        // GLSurfaceView needs the client version set before setRenderer, which is why this call
        // comes last.
        setRenderer(this);

        _player = new Player(context);
    }

    public Player getPlayer() {
        return _player;
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Once the player has been destroyed and cleared, touches fall back to the default view
        // handling.
        if (_player != null)
            return _player.handleTouchEvent(event);
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        if (_player != null) {
            if (_drawAction == DrawAction.DRAW) {
                _player.render();
            } else if (_drawAction == DrawAction.DESTROY) {
                Log.d("IM360View", "onDrawFrame::destroy");
                _player.destroy();
                _player = null;

                _drawAction = DrawAction.DISABLED;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        Log.d("im360", "IM360VIEW onSurfaceChanged");
        if (_player != null)
            _player.resize(w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.d("im360", "IM360VIEW onSurfaceCreated");

        _renderThread = Thread.currentThread();

        if (_player != null) {
            // Drawing is enabled before the restore, and both happen on the render thread before
            // any onDrawFrame for this surface.
            _drawAction = DrawAction.DRAW;
            _player.restoreResources();
        }

    }

    public void onAnimationStart() {
        Log.d("im360", "IM360VIEW onAnimationStart");
        _animState = AnimationState.ANIMATING;
        debugPrintState();
        super.onAnimationStart();
    }

    public void onAnimationEnd() {
        Log.d("im360", "IM360VIEW onAnimationEnd");
        _animState = AnimationState.NOT_ANIMATING;
        debugPrintState();
        super.onAnimationEnd();
    }

    public void onAttachedToWindow() {
        Log.d("im360", "IM360VIEW onAttachedToWindow");
        _attachedState = WindowAttachedState.ATTACHED;
        debugPrintState();
        super.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        Log.d("im360", "IM360VIEW onDetachedFromWindow");
        _attachedState = WindowAttachedState.NOT_ATTACHED;
        debugPrintState();
        super.onDetachedFromWindow();
    }

    public void onWindowVisibilityChanged(int visibility) {
        Log.d("im360", "IM360VIEW onWindowVisibilityChanged");
        debugPrintState();
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Blocks the calling thread until doPause has run on the render thread.
     */
    public void pause() {
        Log.d("im360", "IM360VIEW pause");
        debugPrintState();

        // The lock is held from before the event is queued, so its notify cannot come before
        // the wait.
        synchronized (_stopLock) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    doPause();
                }
            });

            try {
                _stopLock.wait();
            } catch (Exception ignored) { }
        }
    }

    public void stop() {
        Log.d("im360", "IM360VIEW stop");
        // Stopping is the same as pausing; the player is kept.
        pause();
    }

    /**
     * This runs on the render thread. Drawing is disabled before the player pauses, so no render
     * call reaches a paused player. Waiters are notified whether or not a player exists.
     */
    private void doPause() {
        Log.d("im360", "IM360VIEW doPause");
        if (_player != null) {
            _drawAction = DrawAction.DISABLED;
            _player.pause();
        }

        synchronized (_stopLock) {
            _stopLock.notifyAll();
        }
    }

    public void resume() {
        Log.d("im360", "IM360VIEW resume");
        debugPrintState();

        // With no player, nothing is queued and the call returns at once.
        if (_player != null) {
            synchronized (_stopLock) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        doResume();
                    }
                });

                try {
                    _stopLock.wait();
                } catch (Exception ignored) { }
            }
        }
    }

    private void doResume() {
        Log.d("im360", "IM360VIEW doResume");
        if (_player != null) {
            // The player is resumed before drawing is enabled, so no render call reaches a paused
            // player.
            _player.resume();

            _drawAction = DrawAction.DRAW;
        }

        synchronized (_stopLock) {
            _stopLock.notifyAll();
        }
    }

    /**
     * Does nothing when the player is already gone.
     */
    public void destroy() {
        Log.d("im360", "IM360VIEW destroy");
        if (_player != null) {
            debugPrintState();

            // Queued before onPause, which waits for the render thread to pause: the destroy then
            // runs while the EGL context is still current.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    doDestroy();
                }
            });
            onPause();
        }
    }

    private void doDestroy() {
        Log.d("im360", "IM360VIEW doStop");
        if (_player != null)
            _player.destroy();

        // Clearing the player makes every GL callback and onTouchEvent skip it from now on.
        _player = null;
        _renderThread = null;
    }

    private void debugPrintState() {
        Log.d("IM360View", "DrawAction=" + _drawAction.toString());
        Log.d("IM360View", "AnimationState=" + _animState.toString());
        Log.d("IM360View", "WindowAttachedState=" + _attachedState.toString());
        Log.d("IM360View", "WindowToken=" + getWindowToken());
        Log.d("IM360View", "WindowVisibility=" + getWindowVisibility());
        Log.d("IM360View", "Enabled=" + isEnabled());
        Log.d("IM360View", "Player=" + _player);
        Log.d("IM360View", "RenderThread=" + _renderThread);
        if (_renderThread != null)
            Log.d("IM360View", "RenderThread.State=" + _renderThread.getState().toString());
    }

    /**
     * Draw action enum
     */
    private enum DrawAction {
        DRAW,
        PAUSE,
        RESUME,
        STOP,
        DISABLED,
        DESTROY
    }

    /**
     * Kept only so debugPrintState can log it.
     */
    private enum WindowAttachedState {
        NOT_ATTACHED,
        ATTACHED
    }

    private enum AnimationState {
        NOT_ANIMATING,
        ANIMATING
    }
}
