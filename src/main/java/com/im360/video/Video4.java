/*
 * Plays a video through `MediaPlayer` into a `SurfaceTexture` bound to an external GL texture, so
 * the renderer can draw its frames. `load` creates the player and starts preparing it. `update`,
 * run repeatedly on the rendering side, lazily creates the `GLTexture`, then the `SurfaceTexture`
 * and `Surface` once the texture has a GL handle, and latches every frame signalled since the last
 * call. Pause and seek requests made before preparation are stored and applied in `onPrepared`.
 * Player callbacks are forwarded to optional listeners set through the `setOn...` methods.
 */
package com.im360.video;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.util.Log;
import android.view.Surface;

import com.im360.texture.GLTexture;
import com.im360.texture.ITexture;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
public class Video4 implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener,
		OnSeekCompleteListener, SurfaceTexture.OnFrameAvailableListener {

	private MediaPlayer _player = null;
	private Surface _surface = null;
	private SurfaceTexture _surfaceTexture = null;
	private GLTexture _texture = null;
	private boolean _isActive = true;
	/**
	 * A 4x4 matrix filled by `SurfaceTexture.getTransformMatrix` on each latched frame. `release`
	 * sets its diagonal to 1.
	 */
	private float[] _textureMatrix = new float[16];
	/**
	 * True means `prepareAsync` in `load` and starting in `onPrepared`. False means a blocking
	 * `prepare` followed by an immediate start inside `load`.
	 */
	private boolean _loadAsync = true;
	private boolean _textureChanged = false; 
	private boolean _isPrepared = false;
	/**
	 * A pending seek in seconds, where -1 means none. `onPrepared` applies it only when it is
	 * above 0.
	 */
	private float _seekWhenPrepared = -1.0f;
	// a pause asked for while the player prepares, applied once it is prepared
	private boolean _pauseWhenPrepared = false;
	// frames signalled by the surface texture vs. frames consumed in update()
	private int _updateTexImageCounter = 0;
	private int _updateTexImageCompare = 0;
	
	
	/**
	 * Optional receivers for the player callbacks this class handles. Each stays null until its
	 * setter is called.
	 */
	private OnBufferingUpdateListener _bufferingListener = null;
	private OnCompletionListener _completionListener = null;
	private OnErrorListener _errorListener = null;
	private OnInfoListener _infoListener = null;
	private OnPreparedListener _preparedListener = null;
	private OnSeekCompleteListener _seekListener = null;
	private OnTextureChangeListener _textureChangeListener = null;

	
	/**
	 * Calling `release` on a new object sets the matrix diagonal to 1 and resets the
	 * pending-request fields.
	 */
	public Video4() {
		release();
	}

	/**
	 * After this, `update` does nothing until `load` creates a new player. The texture reference
	 * is dropped, so the next `update` creates a fresh `GLTexture`.
	 */
	public void release() {
		Log.d("libim360", "releasing any previous video");
		if (_player != null) {
			try {
				_player.stop();
			} catch (IllegalStateException e) {
				// a player whose data source was never set has nothing to stop
			}
			_player.release();
			_player = null;
		}

		releaseSurface();

		_texture = null;
		_textureMatrix[0] = _textureMatrix[5] = _textureMatrix[10] = _textureMatrix[15] = 1.0f;
		_isPrepared = false;
		_seekWhenPrepared = -1.0f;
		_pauseWhenPrepared = false;
	}

	/**
	 * Because it starts by calling `release`, any pause or seek requested before loading is
	 * discarded. In async mode, true only means preparation started. Any exception from
	 * `setDataSource` or `prepare` releases everything and returns false.
	 */
	public boolean load(String filename) {
		Log.d("libim360", "loading video: " + filename);
		release();

		boolean result = true; 
		_player = new MediaPlayer();
		_player.setOnBufferingUpdateListener(this);
		_player.setOnCompletionListener(this);
		_player.setOnErrorListener(this);
		_player.setOnInfoListener(this);
		_player.setOnPreparedListener(this);
		_player.setOnSeekCompleteListener(this);

		try {
			_player.setDataSource(filename);
			if (_loadAsync) {
				_player.prepareAsync();
			} else {
				_player.prepare();
				_isPrepared = true;
				_player.start();
			}

		} catch (Exception ex) {
			Log.d("libim360", "load video error: " + ex.toString());
			release();
			result = false; 
		}
		if(result) {
			Log.d("libim360", "video loaded");
		}
		return result;
		
	}

	public GLTexture getTexture() {
		return _texture;
	}
	
	
	/**
	 * Builds the GL objects over successive calls. A surface is created only once `getGlHandle`
	 * returns a positive value.
	 */
	public void update(GL10 gl) {
		if (_player != null) {
			try {
				if (_texture == null) {
					Log.d("libim360","Video4.update _texture==null creating texture");
					_texture = new GLTexture(ITexture.TextureFormat.TF_EXT_EOS);
				}
				if( _surfaceTexture == null && _texture.getGlHandle() > 0 ) {
					Log.d("libim360","Video4.update _surfaceTexture null..  restoreSurface()");
					restoreSurface();
				}
				if (_textureChanged) {
					Log.d("libim360","Video4 onTextureChange notification");
					if (_textureChangeListener != null) {
						_textureChangeListener.onTextureChange();
					}
					_textureChanged = false;
				}

				if (_surfaceTexture != null && _updateTexImageCompare!=_updateTexImageCounter) {
					// Latches one frame per signalled callback. For example, counter 5 and compare
					// 3 make two `updateTexImage` calls and leave both at 5. The texture size is
					// refreshed from the player each time.
					while (_updateTexImageCompare!=_updateTexImageCounter) {
						_surfaceTexture.updateTexImage();
						_surfaceTexture.getTransformMatrix(_textureMatrix);

						_texture.setWidth(_player.getVideoWidth());
						_texture.setHeight(_player.getVideoHeight());
						_updateTexImageCompare++;
					}
				}
			} catch (Exception ex) {
				Log.e("libim360", "exception in Video4.update() : " + ex.toString());
				// Rebuilds the `SurfaceTexture` and `Surface` from the same texture handle. The
				// frame counters are left as they are.
				releaseSurface();
				restoreSurface();
			}
		}
	}

	/**
	 * Does nothing while a surface exists or before the texture exists. Otherwise the player
	 * decodes into the new `Surface` from then on.
	 */
	private void restoreSurface() {
		if (_surfaceTexture == null && _texture != null) {
			Log.d("libim360", "creating surface texture");
			_surfaceTexture = new SurfaceTexture(_texture.getGlHandle());
			_surfaceTexture.setOnFrameAvailableListener(this);
			_surface = new Surface(_surfaceTexture);
			if (_surface != null) {
				try {
					_player.setSurface(_surface);
				} catch (Exception ex) {
					Log.e("libim360", "exception in Video4.restoreSurface() : " + ex.toString());
				}
			}
		}
	}

	
	/**
	 * Detaches the player first, then releases the `Surface` and then the `SurfaceTexture` it
	 * wraps.
	 */
	private void releaseSurface() {
		if (_player != null) {
			_player.setSurface(null);
		}
		if (_surface != null) {
			Log.d("libim360", " releasing surface");
			_surface.release();
			_surface = null;
		}
		if (_surfaceTexture != null) {
			Log.d("libim360", " releasing surface texture");
			_surfaceTexture.release();
			_surfaceTexture = null;
		}
		
	}

	public void setActive(boolean value) {
		Log.d("libim360","video4, setting active: "+value);
		// A pause before the player is prepared is kept until it is. The surface is still attached
		// or detached either way.
		setPaused(!value);
		if (value) {
			restoreSurface();
		} else {
			releaseSurface();
		}
	}

	public float[] getTransformMatrix() {
		return _textureMatrix;
	}

	public void setPaused(boolean value) {
		// The request is always recorded, but it is applied to the player only once it is
		// prepared. After preparation, a true value also stops `onPrepared` from auto-starting
		// playback.
		_pauseWhenPrepared = value;
		if (_player != null && _isPrepared) {
			if (value) {
				_player.pause();
			} else {
				_player.start();
			}
		}
	}

	public boolean getPaused() {
		// False before preparation, even if a pause is pending. After playback completes,
		// `isPlaying` is false, so this returns true.
		return _player != null && _isPrepared && !_player.isPlaying();
	}

	
	public float getDuration() {
		// Converts milliseconds to seconds, e.g. 95500 becomes 95.5. Returns 0 when there is no
		// prepared player.
		return _player != null && _isPrepared ? (float) _player.getDuration() / 1000.0f : 0;
	}

	public float getTime() {
		return _player != null && _isPrepared ? (float) _player.getCurrentPosition() / 1000.0f : 0;
	}

	/**
	 * Time is in seconds. `(int)` truncates it: 12.3456 s becomes 12345.6, then 12345 ms. Before
	 * preparation the value is only stored, even when there is no player.
	 */
	public void setTime(float time) {
		if( !_isPrepared ) {
			_seekWhenPrepared = time;
		} else if (_player != null) {
			_player.seekTo((int) (time * 1000.0f));
		}
	}

	
	public interface OnTextureChangeListener {
		public abstract void onTextureChange();
	}

	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (_bufferingListener != null) {
			_bufferingListener.onBufferingUpdate(mp, percent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (_completionListener != null) {
			_completionListener.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(_errorListener!=null) {
			_errorListener.onError(mp, what, extra);
		}
		// Whatever the forwarded listener returns, false is reported to `MediaPlayer`, which then
		// also calls `onCompletion`.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return _infoListener != null ? _infoListener.onInfo(mp, what, extra) : false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set first so the prepared listener already sees duration and time values instead of 0.
		_isPrepared = true;

		if (_preparedListener != null) {
			_preparedListener.onPrepared(mp);
		}

		if (_loadAsync && !_pauseWhenPrepared) {
			_player.start();
		}
		
		// Runs after the start, through `setTime`, which now seeks at once. A pending seek to 0 is
		// not applied.
		if(_seekWhenPrepared>0.0f) {
			setTime(_seekWhenPrepared);
			_seekWhenPrepared = -1.0f;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (_seekListener != null) {
			_seekListener.onSeekComplete(mp);
		}
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		_bufferingListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		_completionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		_errorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		_infoListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		_preparedListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		_seekListener = listener;
	}

	public void setOnTextureChangeListener(OnTextureChangeListener listener) {
		_textureChangeListener = listener;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only counts frames; `update` latches them later. This keeps `updateTexImage` off this
		// callback.
		_updateTexImageCounter++;
	}

	private void notifyTextureChange() {
		// Sets the flag that `update` clears after notifying the texture-change listener.
		_textureChanged = true;
	}

	

}
