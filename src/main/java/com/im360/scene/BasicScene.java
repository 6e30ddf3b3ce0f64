/*
 * Connects a native scene handle to Android sensors and video playback. Construction creates or
 * wraps the handle and registers gravity and rotation-vector sensors. Each rotation reading
 * becomes a matrix that goes to the native scene with the latest gravity vector and the screen
 * orientation. Playback calls go to a Video4 while one is loaded and to the native scene
 * otherwise. update, given a GL10, binds the video's texture once and pushes its transform.
 * MediaPlayer callbacks from the video are relayed to listeners set on the scene.
 */
package com.im360.scene;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.im360.Config;
import com.im360.device.ScreenOrientation;
import com.im360.event.EventListener;
import com.im360.extras.DDSensorHook;
import com.im360.video.AndroidNativeVideo;
import com.im360.video.engines.BasePlayerEngine;
import com.im360.util.StringUtil;
import com.im360.video.Video4;

import javax.microedition.khronos.opengles.GL10;

public class BasicScene extends Scene
  implements SensorEventListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, Video4.OnTextureChangeListener
{
  private static final String TAG = "BasicScene";
  private Context _context;
  private Video4 _video;
  /**
   * Set once update has handed the current video's texture to the native scene; loadVideo clears
   * it so the next video's texture is bound.
   */
  private boolean _videoTextureSet = false;
  private SensorManager _sensorManager;
  private Sensor _gravitySensor;
  private Sensor _orientationSensor;
  private Sensor _rotationSensor;
  /**
   * Replaced from Config by updateScreenOrientation; its ordinal goes to the native scene with
   * every rotation matrix.
   */
  private ScreenOrientation _screenOrientation = ScreenOrientation.PORTRAIT;
  private MediaPlayer.OnBufferingUpdateListener _bufferingListener = null;
  private MediaPlayer.OnCompletionListener _completionListener = null;
  private MediaPlayer.OnErrorListener _errorListener = null;
  private MediaPlayer.OnInfoListener _infoListener = null;
  private MediaPlayer.OnPreparedListener _preparedListener = null;
  private MediaPlayer.OnSeekCompleteListener _seekListener = null;
  private AndroidNativeVideo _nativeVideo;
  private DDSensorHook _sensorHook;
  /**
   * Last gravity reading, stored negated by onSensorChanged; initSensors resets it to (0, -1, 0)
   * until the gravity sensor reports.
   */
  private float _gx;
  private float _gy;
  private float _gz;

  /**
   * Creates a new native scene. The scene owns it, so release destroys it through the base class.
   */
  public BasicScene(Context context)
  {
    this._context = context;

    init(jniCreate(), true);
    // jniInit runs after init because it reads the handle through getNativeHandle, which init
    // sets.
    jniInit(getNativeHandle());

    initSensors();

    // setIsActive(true) calls initSensors again and turns user motion on in the native scene.
    setIsActive(true);

    updateScreenOrientation();
  }

  /**
   * Wraps an existing native handle. release destroys it through the base class when myHandle.
   */
  public BasicScene(Context context, long handle, boolean myHandle)
  {
    this._context = context;

    init(handle, myHandle);
    jniInit(getNativeHandle());

    initSensors();

    setIsActive(true);

    updateScreenOrientation();
  }

  protected void finalize() throws Throwable
  {
    // release zeroes the handle in the base class, so a release already made by the caller leaves
    // nothing for the base finalize to destroy.
    release();
    super.finalize();
  }

  /**
   * The video and its native texture binding are dropped before super.release, because
   * jniSetMediaTexture needs the handle that super.release destroys and zeroes.
   */
  public void release()
  {
    if (this._video != null)
    {
      this._video.release();
      this._video = null;
      jniSetMediaTexture(getNativeHandle(), 0L);
    }

    releaseSensors();
    super.release();
  }

  public static boolean isHandleValid(long handle)
  {
    return jniIsHandleValid(handle);
  }

  public boolean loadVideo(String leftPath, String rightPath)
  {
    // A video loaded before is released first, and its texture unset, so the new one is bound.
    if (this._video != null)
    {
      this._video.release();
      jniSetMediaTexture(getNativeHandle(), 0L);
    }
    // Cleared so update binds the new video's texture once the video has one.
    this._videoTextureSet = false;
    this._video = new Video4();
    this._video.setOnBufferingUpdateListener(this);
    this._video.setOnCompletionListener(this);
    this._video.setOnErrorListener(this);
    this._video.setOnInfoListener(this);
    this._video.setOnPreparedListener(this);
    this._video.setOnSeekCompleteListener(this);
    // The scene listens to every event of the video and forwards it to the listeners set on the
    // scene.
    this._video.setOnTextureChangeListener(this);

    // On failure the new Video4 still stays in _video, so playback calls keep going to it and not
    // to the native scene.
    if (this._video.load(leftPath))
    {
      // Scene settings come from leftPath with its extension replaced by "properties"; the boolean
      // fromFile returns is not used.
      fromFile(StringUtil.replaceExtension(leftPath, "properties"));
      return true;
    }

    return false;
  }

  public boolean loadImage(String imagePath)
  {
    return jniLoadImage(getNativeHandle(), imagePath);
  }

  /**
   * Reads and commands for pause, time and duration all follow this split: the Video4 while one is
   * set, the native scene otherwise.
   */
  public boolean getPaused()
  {
    return this._video != null ? this._video.getPaused() : jniGetPaused(getNativeHandle());
  }

  public void setPaused(boolean paused)
  {
    if (this._video != null)
      this._video.setPaused(paused);
    else
      jniSetPaused(getNativeHandle(), paused);
  }

  /**
   * The loop flag lives only in the native scene; onCompletion reads it to restart a finished
   * video.
   */
  public void setLoopEnabled(boolean loopEnabled)
  {
    jniSetLoopEnabled(getNativeHandle(), loopEnabled);
  }

  public boolean getLoopEnabled()
  {
    return jniGetLoopEnabled(getNativeHandle());
  }

  public float getTime()
  {
    return this._video != null ? this._video.getTime() : jniGetTime(getNativeHandle());
  }

  public void setTime(float time)
  {
    if (this._video != null)
      this._video.setTime(time);
    else
      jniSetTime(getNativeHandle(), time);
  }

  public float getDuration()
  {
    return this._video != null ? this._video.getDuration() : jniGetDuration(getNativeHandle());
  }

  public void setLogoPosition(LogoPosition position)
  {
    // The ordinal is sent, so BOTTOM, TOP, WATERMARK and NONE become 0 to 3 and the enum's order
    // must match the native side.
    jniSetLogoPosition(getNativeHandle(), position.ordinal());
  }

  public LogoPosition getLogoPosition()
  {
    int pos = jniGetLogoPosition(getNativeHandle());

    // Any value other than 0, 1 or 2 maps to NONE; for example 3 or 7 both give NONE.
    return pos == 0 ? LogoPosition.BOTTOM : pos == 1 ? LogoPosition.TOP : pos == 2 ? LogoPosition.WATERMARK : LogoPosition.NONE;
  }

  /**
   * Only the first call after the video has a texture binds it; every call then updates the video
   * with gl and passes its current texture transform matrix to the native scene.
   */
  public void update(GL10 gl)
  {
    if (this._video != null)
    {
      if ((!this._videoTextureSet) && (this._video.getTexture() != null))
      {
        Log.d("libim360", "BasicScene. calling jniSetMediaTexture ");
        jniSetMediaTexture(getNativeHandle(), this._video.getTexture().getNativeHandle());
        this._videoTextureSet = true;
      }

      this._video.update(gl);
      jniSetScreenTextureTransform(getNativeHandle(), this._video.getTransformMatrix());
    }
  }

  public void setIsActive(boolean active) {
    Log.d("libim360", "scene, setting active: " + active);
    // Going inactive pauses the video and activating resumes it.
    if (this._video != null)
    {
      this._video.setPaused(!active);
      this._video.setActive(active);
    }

    if (active)
    {
      initSensors();
      // User motion is on only when a sensor manager was found, and is always off while the scene
      // is inactive.
      jniSetUserMotionEnabled(getNativeHandle(), this._sensorManager != null);
    }
    else {
      releaseSensors();
      jniSetUserMotionEnabled(getNativeHandle(), false);
    }
    // The base class passes the flag to native code only while the handle is non-zero.
    super.setIsActive(active);
  }

  /**
   * Looks up any missing sensors and registers the ones found.
   */
  private void initSensors()
  {
    // Each lookup is repeated only for what is null, since releaseSensors clears all of them.
    if (this._sensorManager == null)
      this._sensorManager = ((SensorManager)this._context.getSystemService(Context.SENSOR_SERVICE));

    if (this._gravitySensor == null)
      this._gravitySensor = this._sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

    if (this._rotationSensor == null)
      this._rotationSensor = this._sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

    // Gravity is reset on every call, so the motion data uses (0, -1, 0) until a new gravity event
    // arrives.
    this._gx = 0.0F;
    this._gy = -1.0F;
    this._gz = 0.0F;

    // Gravity and rotation are sampled at the game rate; a sensor the device lacks stays null and
    // is skipped.
    if (this._gravitySensor != null)
      this._sensorManager.registerListener(this, this._gravitySensor, SensorManager.SENSOR_DELAY_GAME);

    if (this._rotationSensor != null)
      this._sensorManager.registerListener(this, this._rotationSensor, SensorManager.SENSOR_DELAY_GAME);

    if (this._orientationSensor != null)
      this._sensorManager.registerListener(this, this._orientationSensor, SensorManager.SENSOR_DELAY_UI);
  }

  /**
   * Unregisters this listener from all sensors and clears the manager and sensors, so the next
   * initSensors looks them up again.
   */
  private void releaseSensors()
  {
    if (this._sensorManager != null)
      this._sensorManager.unregisterListener(this);

    this._gravitySensor = null;
    this._rotationSensor = null;
    this._orientationSensor = null;
    this._sensorManager = null;
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  public void onSensorChanged(SensorEvent event)
  {
    // Events that arrive after release zeroed the handle are dropped.
    if (getNativeHandle() == 0L) {
      return;
    }
    if (event.sensor == this._gravitySensor)
    {
      // Each axis is stored with its sign flipped; a reading of (0, 9.8, 0) becomes (0, -9.8, 0).
      this._gx = (-event.values[0]);
      this._gy = (-event.values[1]);
      this._gz = (-event.values[2]);
    }
    else if (event.sensor == this._orientationSensor)
    {
    }
    else if (event.sensor == this._rotationSensor)
    {
      float[] mx = new float[16];
      // A 16-element array makes getRotationMatrixFromVector fill a 4x4 matrix and not a 3x3 one.
      SensorManager.getRotationMatrixFromVector(mx, event.values);
      if (this._sensorHook != null)
        this._sensorHook.onRotationData(mx);

      // Only rotation events reach the native scene; gravity is sent with them as last stored.
      jniSetMotionDataMatrix(getNativeHandle(), this._screenOrientation.ordinal(), mx, this._gx, this._gy, this._gz);
    }
  }

  private void updateScreenOrientation()
  {
    // The config value is an index into ScreenOrientation.values(); PORTRAIT's ordinal is the
    // default when the key is absent.
    int newOrientation = Config.instance().getInt("info.screenOrientation", ScreenOrientation.PORTRAIT.ordinal());
    this._screenOrientation = ScreenOrientation.values()[newOrientation];

    Log.d("BasicScene", "updateScreenOrientation: " + this._screenOrientation);
  }

  /**
   * Each listener setter below keeps one listener, replacing the one before; with null, events are
   * no longer relayed.
   */
  public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
  {
    this._bufferingListener = listener;
  }

  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
    if (this._bufferingListener != null)
      this._bufferingListener.onBufferingUpdate(mp, percent);
  }

  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
  {
    this._completionListener = listener;
  }

  /**
   * The listener is told first; then, if the native loop flag is on, the player seeks to 0 and
   * starts again.
   */
  public void onCompletion(MediaPlayer mp)
  {
    if (this._completionListener != null)
      this._completionListener.onCompletion(mp);

    if (getLoopEnabled())
    {
      mp.seekTo(0);
      mp.start();
    }
  }

  public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
  {
    this._errorListener = listener;
  }

  /**
   * The listener's return value is ignored; returning false tells MediaPlayer the error was not
   * handled, which makes it call onCompletion.
   */
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (this._errorListener != null)
      this._errorListener.onError(mp, what, extra);
    return false;
  }

  public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
  {
    this._infoListener = listener;
  }

  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    // Here, unlike onError, the listener's result is returned to MediaPlayer.
    if (this._infoListener != null)
      return this._infoListener.onInfo(mp, what, extra);
    return false;
  }

  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
  {
    this._preparedListener = listener;
  }

  public void onPrepared(MediaPlayer mp)
  {
    if (this._preparedListener != null)
      this._preparedListener.onPrepared(mp);
  }

  public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener)
  {
    this._seekListener = listener;
  }

  public void onSeekComplete(MediaPlayer mp)
  {
    if (this._seekListener != null)
      this._seekListener.onSeekComplete(mp);
  }

  /**
   * Called by the Video4 when its texture is replaced, so the native scene is bound to the new
   * texture's handle.
   */
  public void onTextureChange()
  {
    if (this._video.getTexture() != null)
      jniSetMediaTexture(getNativeHandle(), this._video.getTexture().getNativeHandle());
  }

  /**
   * Loads the media at url through the engine: the native side drives it through an
   * AndroidNativeVideo and tells the listeners of its state.
   */
  public boolean loadMedia(String url, BasePlayerEngine engine)
  {
    // Any media loaded before is released and detached first.
    unloadMedia();
    this._nativeVideo = new AndroidNativeVideo(getNativeHandle());
    jniSetNativeVideo(getNativeHandle(), this._nativeVideo);
    boolean loaded = this._nativeVideo.loadVideo(url, null);
    // The engine is set after loadVideo; the result is that of loadVideo.
    this._nativeVideo.setEngine(engine);
    return loaded;
  }

  public void unloadMedia()
  {
    if (this._nativeVideo != null)
    {
      // The video is released and loses its link to the scene's handle before the native scene is
      // told it has no video.
      this._nativeVideo.release();
      this._nativeVideo.clearNativeHandle();
      this._nativeVideo = null;
      jniSetNativeVideo(getNativeHandle(), null);
    }
  }

  /** Turns the view back to the front of the media. */
  public void centerVideo()
  {
    jniCenterVideo(getNativeHandle());
  }

  public void addEventListener(EventListener listener)
  {
    // A null listener is ignored, as it is in removeEventListener.
    if (listener != null)
      jniAddEventListener(getNativeHandle(), listener.getNativeHandle());
  }

  public void removeEventListener(EventListener listener)
  {
    if (listener != null)
      jniRemoveEventListener(getNativeHandle(), listener.getNativeHandle());
  }

  /** Given the rotation matrix of every rotation-sensor reading; null stops it. */
  public void setSensorHook(DDSensorHook hook)
  {
    this._sensorHook = hook;
  }

  public void setScreenRotationZ(float degrees)
  {
    jniSetScreenRotationZ(getNativeHandle(), degrees);
  }

  public void setScreenScale(float x, float y)
  {
    jniSetScreenScale(getNativeHandle(), x, y);
  }

  /** The scene camera's 4x4 matrix as of the last frame. */
  public float[] getLastSceneCameraMatrix()
  {
    // Without a camera a fresh array of 16 zeros is returned.
    return getCamera() != null ? getCamera().getMatrix() : new float[16];
  }

  public void buildScreenFromMeta(String meta)
  {
    jniBuildScreenFromMeta(getNativeHandle(), meta);
  }

  /**
   * Each native call below takes the scene handle as its first argument.
   */
  private native long jniCreate();

  private native void jniInit(long handle);

  private static native boolean jniIsHandleValid(long handle);

  private native boolean jniLoadVideo(long handle, String paramString1, String paramString2);

  private native boolean jniLoadImage(long handle, String imagePath);

  private native boolean jniGetPaused(long handle);

  private native void jniSetPaused(long handle, boolean paused);

  private native void jniSetLoopEnabled(long handle, boolean enabled);

  private native boolean jniGetLoopEnabled(long handle);

  private native float jniGetTime(long handle);

  private native void jniSetTime(long handle, float time);

  private native float jniGetDuration(long handle);

  private native void jniSetLogoPosition(long handle, int position);

  private native int jniGetLogoPosition(long handle);

  private native boolean jniSetMediaTexture(long handle, long textureHandle);

  private native void jniSetScreenTextureTransform(long handle, float[] matrix);

  private native void jniSetMotionData(long handle, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6);

  private native void jniSetMotionDataMatrix(long handle, int screenOrientation, float[] matrix, float gx, float gy, float gz);

  private native void jniSetMotionDataQuat(long handle, float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6, float paramFloat7);

  private native void jniSetUserMotionEnabled(long handle, boolean enabled);

  private native boolean jniGetUserMotionEnabled(long handle);

  private native void jniBuildScreenFromMeta(long handle, String meta);
  private native void jniSetNativeVideo(long handle, AndroidNativeVideo video);
  private native void jniCenterVideo(long handle);
  private native void jniAddEventListener(long handle, long listenerHandle);
  private native void jniRemoveEventListener(long handle, long listenerHandle);
  private native void jniSetScreenRotationZ(long handle, float degrees);
  private native void jniSetScreenScale(long handle, float x, float y);

  /**
   * getLogoPosition and setLogoPosition depend on this order, through the ordinal.
   */
  public static enum LogoPosition
  {
    BOTTOM, TOP, WATERMARK, NONE;
  }
}
