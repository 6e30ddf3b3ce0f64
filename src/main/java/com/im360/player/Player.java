package com.im360.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.im360.IObject;
import com.im360.input.HumanInput;
import com.im360.render.ShaderProgramPool;
import com.im360.scene.BasicScene;
import com.im360.scene.Scene;
import com.im360.util.MathUtil;
import com.im360.util.MediaUtil;
import com.im360.video.engines.BasePlayerEngine;
import com.im360.ws.Ws360;
import com.im360.ws.entities.IEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.SourceEntity;
import com.im360.ws.entities.VideoEntity;

import java.util.Collections;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders itself: renderer callbacks run on the GL thread, public methods on the caller's. The
 * native handle is created on the first surface and cleared by stop().
 */
public class Player extends GLSurfaceView implements GLSurfaceView.Renderer,
		IObject {
	public enum ViewMode {
		STANDARD, SIDE_BY_SIDE_3D, TOP_BOTTOM_3D, ANAGLYPH_3D, OCULUS_RIFT, COUNT
	}

	private enum DrawAction {
		DRAW, PAUSE, RESUME, STOP, DISABLED
	};

	private long _handle = 0;
	private Scene _scene;
	private IPlayerDelegate _delegate;

	float _lastX = 0;
	float _lastY = 0;
	boolean _isPanning = false;
	/**
	 * Squared finger distance when the pinch began; 0 means there is nothing to scale against.
	 */
	float _initialDistance = 0;
	boolean _isZooming = false;

	private DrawAction _drawAction = DrawAction.DISABLED;
	private Object _stopLock = new Object();

	public Player(Context c) {
		super(c);
		constructInit(c);
	}

	public Player(Context c, AttributeSet attrs) {
		super(c, attrs);
		constructInit(c);
	}

	private void constructInit(Context c) {
		Log.d("im360", "new Player(" + c.toString() + ")");
		setDebugFlags(DEBUG_LOG_GL_CALLS);

		// Tell the surface view we want to create an OpenGL ES 2.0-compatible
		// context.
		setEGLContextClientVersion(2);
		// RGBA at 8 bits each, 16-bit depth, no stencil. The version and config chooser must be
		// set before setRenderer, which GLSurfaceView enforces.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// this player is its own renderer
		setRenderer(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.onPause();
		if (_handle != 0) {
			jniDestroy(_handle);
		}
		_scene = null;
		_delegate = null;
		super.finalize();
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	public void setPlayerDelegate(IPlayerDelegate delegate) {
		_delegate = delegate;
	}

	public IPlayerDelegate getPlayerDelegate() {
		return _delegate;
	}

	/**
	 * keep our view resources allocated, but pause and minimize resource
	 * usage
	 */
	public synchronized void pause() {
		Log.d("im360", "player pause called, handle: " + _handle);
		// Disabled first so onDrawFrame skips rendering while the scene is deactivated.
		_drawAction = DrawAction.DISABLED;
		super.onPause();

		if (_scene != null) {
			_scene.setIsActive(false);
		}
		if (_handle != 0) {
			// notify native layer we're paused
			jniSetActive(_handle, false);
		}
		Log.d("im360", "player paused.");
	}

	/**
	 * keep our view resources allocated, and (re)activate anything that was
	 * deactivated
	 */
	public synchronized void resume() {
		Log.d("im360", "player resume called, handle: " + _handle);
		super.onResume();
		if (_scene != null) {
			_scene.setIsActive(true);
		}
		if (_handle != 0) {
			// notify native layer we're no longer paused
			jniSetActive(_handle, true);
		}

		// Enabled last, after scene and native player are active again; onDrawFrame still requires
		// a handle.
		_drawAction = DrawAction.DRAW;
		Log.d("im360", "player resumed.");
	}

	/**
	 * stop player completely; the scene and native player are released on
	 * the renderer thread.
	 */
	public synchronized void stop() {
		// Stop drawing before the release is queued so no frame renders a scene being released.
		_drawAction = DrawAction.DISABLED;
		Log.d("im360", "player stop called, handle: " + _handle);
		// the release has to run in the renderer's thread context; the lock is held from before
		// the event is queued, so its notify cannot come before the wait
		synchronized (_stopLock) {
			queueEvent(new Runnable() {
				public void run() {
					doStop();
				}
			});

			try {
				_stopLock.wait();
			} catch (Exception e) {
			}
		}

		// and we'll pause the surface view
		super.onPause();
		Log.d("im360", "player stopped.");
	}

	/**
	 * Runs on the GL thread. The scene is released before the native player it wraps is destroyed.
	 * Clearing the handle makes the next surface create a fresh player and makes other calls skip
	 * native work.
	 */
	private void doStop() {
		Log.d("im360", "+doStop().");
		if (_scene != null) {
			_scene.release();
			_scene = null;
		}

		if (_handle != 0) {
			jniDestroy(_handle);
			_handle = 0;
		}

		ShaderProgramPool.instance().clearAll();

		synchronized (_stopLock) {
			_stopLock.notifyAll();
		}
		Log.d("im360", "-doStop().");
	}

	/**
	 * The ordinal is sent as is and getViewMode maps 0-4 back in the same order, so reordering
	 * ViewMode breaks the round trip. Ignored until the native player exists.
	 */
	public void setViewMode(ViewMode mode) {
		if (_handle != 0) {
			jniSetViewMode(_handle, mode.ordinal());
		}
	}

	/**
	 * This should be valid even if the OpenGL context has not been created
	 * yet... just default to ViewMode.STANDARD
	 */
	public ViewMode getViewMode() {
		ViewMode mode;
		if (_handle == 0) {
			mode = ViewMode.STANDARD;
		} else {
			int mode_ord = jniGetViewMode(_handle);
			if (mode_ord == 0) {
				mode = ViewMode.STANDARD;
			} else if (mode_ord == 1) {
				mode = ViewMode.SIDE_BY_SIDE_3D;
			} else if (mode_ord == 2) {
				mode = ViewMode.TOP_BOTTOM_3D;
			} else if (mode_ord == 3) {
				mode = ViewMode.ANAGLYPH_3D;
			} else if (mode_ord == 4) {
				mode = ViewMode.OCULUS_RIFT;
			} else {
				// Unknown values, including COUNT's ordinal, read back as STANDARD.
				mode = ViewMode.STANDARD; // default
			}
		}
		return mode;
	}

	////////////////////////////////////////////////////
	// GLSurfaceView.Renderer
	public void onDrawFrame(GL10 gl) {
		// Draws only once the native player exists and drawing is enabled; the scene updates
		// before the native render.
		if (_handle != 0 && _drawAction == DrawAction.DRAW) {
			if (_scene != null)
				_scene.update(gl);
			jniRender(_handle);
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Log.d("im360", "Player.onSurfaceChanged " + width + "x" + height
				+ ", handle: " + _handle);
		// onSurfaceChanged may be called after stop()! don't resize scene if
		// that happens...
		if (_handle != 0) {
			jniResize(_handle, width, height);
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		Log.d("im360", "Player.onSurfaceCreated, handle: " + _handle);
		// First surface: create the native player and wrap its scene with ownership. A recreated
		// surface keeps the handle and only restores native resources.
		if (_handle == 0) {
			_handle = jniCreate();
			jniInit(_handle);

			// wrap the native player's scene
			_scene = new BasicScene(this.getContext(), jniGetScene(_handle),
					true);

			Log.d("im360", "created new native player: " + _handle);
			// Called on the GL thread, before drawing is enabled.
			if (_delegate != null) {
				_delegate.onPlayerInitialized();
			}
			_drawAction = DrawAction.DRAW;
		} else {
			// if we already have a handle, restore resources
			jniRestoreResources(_handle);
		}
	}

	public synchronized Scene getScene() {
		return _scene;
	}

	/**
	 * Only the native player is told; _scene is left unchanged. Does nothing until the native
	 * player exists.
	 */
	public void setScene(Scene scene) {
		if (_handle != 0) {
			jniSetScene(_handle, scene.getNativeHandle());
		}
	}

	/**
	 * Called from native world
	 * 
	 */
	@SuppressWarnings("unused")
	private void javaSceneSet(long sceneHandle) {
		Log.d("im360", "javaSceneSet: " + sceneHandle);
		// Invalid handles are ignored and the current scene is kept.
		if (BasicScene.isHandleValid(sceneHandle)) {
			_scene = new BasicScene(this.getContext(), sceneHandle, true);
		}
	}

	/** loads media, determining the media type from the url */
	public boolean loadMedia(String mediaUrl) {
		return loadMedia(mediaUrl, MediaUtil.getMediaType(mediaUrl));
	}

	/**
	 * loads media, as a video if mediaType is VIDEO, otherwise as a package
	 * 
	 * @param mediaUrl
	 *            a url to media on local filesystem or a http url
	 */
	public boolean loadMedia(String mediaUrl, MediaUtil.MediaType mediaType) {
		boolean result = false;
		// An existing BasicScene is reused; otherwise a new one replaces _scene and is handed to
		// the native player.
		if (mediaType == MediaUtil.MediaType.VIDEO) {
			// see if we have an appropriate scene...
			if (!(_scene instanceof BasicScene)) {
				_scene = new BasicScene(getContext());
				setScene(_scene);
			}

			BasicScene basicScene = (BasicScene) _scene;
			result = basicScene.loadVideo(mediaUrl, null);
		} else {
			// just load as a package...
			boolean loaded = jniLoadMedia(_handle, mediaUrl);
			if (loaded) {
				long sceneHandle = jniGetScene(_handle);
				if (sceneHandle != 0) {
					_scene = new BasicScene(getContext(), sceneHandle, true);
					result = true;
				}
			}
		}
		return result;
	}

	/** Loads the media at mediaUrl into the scene, played through the engine. */
	public boolean loadMedia(String mediaUrl, BasePlayerEngine engine) {
		return _scene instanceof BasicScene && ((BasicScene) _scene).loadMedia(mediaUrl, engine);
	}

	/** Renders one frame for a view that hosts this player; the delegate is told first. */
	public void render() {
		if (_delegate != null) {
			_delegate.onPlayerRender();
		}
		onDrawFrame(null);
	}

	/** The host view's surface changed size. */
	public void resize(int width, int height) {
		onSurfaceChanged(null, width, height);
	}

	/** The host view's surface was made: creates the native player, or restores its resources. */
	public void restoreResources() {
		onSurfaceCreated(null, null);
	}

	public boolean handleTouchEvent(MotionEvent event) {
		return onTouchEvent(event);
	}

	/** Destroys the native player; the delegate is told first, while the scene is still there. */
	public void destroy() {
		if (_delegate != null) {
			_delegate.onPlayerDestroy();
		}
		doStop();
	}

	public boolean loadMedia(IEntity entity) {
		// Null and other entity types return false.
		if (entity instanceof PackageEntity) {
			return loadPackage((PackageEntity) entity);
		} else if (entity instanceof VideoEntity) {
			return loadVideo((VideoEntity) entity);
		}
		return false;
	}

	public boolean loadPackage(PackageEntity packageEntity) {
		return jniLoadPackage(_handle, packageEntity.getNativeHandle());
	}

	public boolean loadVideo(VideoEntity videoEntity) {
		boolean retVal = false; // false until proven true.....

		// Priority: external URL, then video URL, then the native entity. Both URL getters must
		// return non-null strings.
		if (videoEntity.getVideoExternalUrl().length() > 0) { // if there is an
																// external url,
																// query that
																// first.
			Log.d("im360",
					"Player.java loadVideo: using getVideoExternalUrl() ");
			retVal = loadMedia(videoEntity.getVideoExternalUrl(),
					MediaUtil.MediaType.VIDEO);
		} else if (videoEntity.getVideoUrl().length() > 0) { // next do the
																// video url.
			Log.d("im360", "Player.java loadVideo: using getVideoUrl() ");
			retVal = loadMedia(videoEntity.getVideoUrl(),
					MediaUtil.MediaType.VIDEO);

		} else { // fall back to jniLoadVideo if there's no URL
			Log.d("im360", "Player.java loadVideo: using jniLoadVideo() ");
			retVal = jniLoadVideo(_handle, videoEntity.getNativeHandle());
		}

		// Screen info from the meta comment is applied whether or not the load succeeded; the
		// return value reflects only the load.
		if (_scene instanceof BasicScene) {
			BasicScene basicscene = (BasicScene) _scene;
			if (videoEntity.getVideoMetaComment() != null
					&& videoEntity.getVideoMetaComment().length() > 0) { // populate
																			// the
																			// screen
																			// info
				basicscene.buildScreenFromMeta(videoEntity.getVideoMetaComment());
			}
		} else {
			Log.d("im360", "Basic Scene Error in Player.java. ");
		}

		return retVal;
	}

	/**
	 * Load a source without a device video profile id.
	 */
	public boolean loadSourceById(Long id) {
		return loadSourceById(id, 0);
	}

	/**
	 * Configure a source by fetching source properties with the given id,
	 * including a list of videos, and load the last video of that list. The
	 * device video profile id is only sent when it is positive.
	 */
	public boolean loadSourceById(Long id, long deviceVideoProfileId) {
		boolean retVal = false;

		// For id 42 and profile 7: sources/42?videoLevel=2&videoProfileId=7.
		String query = "sources/" + id + "?videoLevel=2";
		if (deviceVideoProfileId > 0) {
			query += "&videoProfileId=" + deviceVideoProfileId;
		}

		SourceEntity sourceEntity;

		sourceEntity = Ws360.loadSource(query);

		if (sourceEntity != null) {
			Vector<VideoEntity> videos = sourceEntity.getVideos();
			if (videos != null && videos.size() > 0) {
				// reverse so the last video comes first
				Collections.reverse(videos);

				Log.d("im360", "loadSourceById(" + id + ") returned "
						+ videos.size() + " videos");

				VideoEntity videoEntity = null;
				videoEntity = videos.get(0);

				if (videoEntity != null) {
					retVal = loadVideo(videoEntity);
				}
			} else {
				Log.d("im360", "no videos returned for sourceId:" + id
						+ " deviceVideoProfileId:" + deviceVideoProfileId);
			}
		}

		return retVal;
	}

	public boolean handleKeyEvent(KeyEvent keyEvent) {
		// keyEvent must be non-null; its fields are forwarded unchanged.
		return jniHandleKeyEvent(_handle, keyEvent.getDeviceId(),
				keyEvent.getAction(), keyEvent.getFlags(),
				keyEvent.getKeyCode(), keyEvent.getModifiers(),
				keyEvent.getMetaState());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;

		int action = event.getAction();

		if (event.getPointerCount() == 2) { // Some kind of pinch
			// Raw, unmasked action values: 5 is ACTION_POINTER_DOWN for pointer index 0, and 261
			// (0x105) is the same for index 1.
			if ((action == 5) || (action == 261)) { // second pointer going down
				float pinch = (float) MathUtil.getDistanceSquared(event.getX(0),
						event.getY(0), event.getX(1), event.getY(1)); // squared
																		// distance
																		// between
																		// fingers
																		// on
																		// screen.
				_initialDistance = pinch;

				// Starts with magnitude 0. Setting _isZooming makes the next one-finger event
				// reset the pan origin.
				jniPinch(_handle, HumanInput.STARTED, 0);
				_isZooming = true;
				_isPanning = false;

				retVal = true;
			} else if (action == 2 && _initialDistance > 0) {
				float pinch = (float) MathUtil.getDistanceSquared(event.getX(0),
						event.getY(0), event.getX(1), event.getY(1)); // squared
																		// distance
																		// between
																		// fingers
																		// on
																		// screen.

				// scale relative to the distance at the start of the pinch
				float pinchDistance = 1.0f
						+ (((pinch - _initialDistance) / _initialDistance));

				// Squared distances make the scale quadratic: fingers going from 100 to 200 px
				// apart give 1 + (40000 - 10000) / 10000 = 4. The _initialDistance > 0 check
				// avoids dividing by zero.
				jniPinch(_handle, HumanInput.CHANGED, pinchDistance);

				retVal = true;
			}
		} else if (event.getPointerCount() == 1) { // some kind of pan

			// Leaving a pinch, restart from the remaining finger so the first pan delta does not
			// jump; the lift that ends a pinch is no tap.
			boolean endsPinch = _isZooming;
			if (_isZooming) {
				_isZooming = false;
				_lastX = event.getX(0);
				_lastY = -event.getY(0);
			}

			float fx = event.getX();
			// Y is negated so upward motion is positive; jniTap negates it back to screen y.
			float fy = -event.getY();

			// 2 is ACTION_MOVE. A move that leaves either coordinate unchanged is not reported.
			if (action == 2 && fx != _lastX && fy != _lastY) {
				// The first move of a gesture sends STARTED, then CHANGED for the same point.
				if (!_isPanning) {
					jniPan(_handle, HumanInput.STARTED, fx, fy, _lastX, _lastY);
				}

				jniPan(_handle, HumanInput.CHANGED, fx, fy, _lastX, _lastY);

				_isPanning = true;
			} // else if we started swiping and then stopped... this is stopping
				// a swipe...
			else if (action == 1) {
				// 1 is ACTION_UP: a lift without panning counts as a single tap, otherwise it ends
				// the pan.
				if (!_isPanning) {
					if (!endsPinch) jniTap(_handle, 1, fx, -fy);
				} else {
					_isPanning = false;

					jniPan(_handle, HumanInput.ENDED, fx, fy, _lastX, _lastY);
				}
			}

			_lastX = fx;
			_lastY = fy;

			// Every one-finger event is consumed, even one that triggers nothing.
			retVal = true;
		}

		return retVal;
	}

	public boolean toFile(String what) {
		return jniToFile(_handle, what);
	}

	////////////////////////////////////////////////////
	// JNI functions
	private native long jniCreate();

	private native long jniInit(long handle);

	private native long jniDestroy(long handle);

	/**
	 * our native rendering function.
	 */
	private native void jniRender(long handle);

	/**
	 * our native resize function.
	 */
	private native void jniResize(long handle, int width, int height);

	/**
	 * set active, e.g., onPause() and onResume().
	 */
	private native void jniSetActive(long handle, boolean isActive);

	/**
	 * an on action for restoring resources from updates to graphics cards
	 */
	private native void jniRestoreResources(long handle);

	/**
	 * return the handle of the player's native scene
	 */
	private native long jniGetScene(long handle);

	/**
	 * assign a scene to the player
	 */
	private native void jniSetScene(long playerHandle, long newSceneHandle);

	/**
	 * load media from a path
	 */
	private native boolean jniLoadMedia(long playerHandle, String mediaStr);

	/**
	 * load a video entity
	 */
	private native boolean jniLoadVideo(long playerHandle, long videoEntityHandle);

	/**
	 * load a package entity
	 */
	private native boolean jniLoadPackage(long playerHandle, long packageEntityHandle);

	private native void jniSetViewMode(long player_handle, int mode);

	private native int jniGetViewMode(long player_handle);

	private native boolean jniHandleKeyEvent(long player_handle, int device_id,
			int action, int flags, int key_code, int modifiers, int meta_state);

	private native void jniPan(long player_handle, int eventType, float mx,
			float my, float lastx, float lasty);

	private native void jniPinch(long player_handle, int eventType,
			float magnitude);

	private native void jniTap(long player_handle, int count, float mx, float my);

	private native boolean jniToFile(long player_handle, String file);
}
