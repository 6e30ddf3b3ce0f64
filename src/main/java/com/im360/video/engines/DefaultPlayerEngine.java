/*
 * Adapts Android's MediaPlayer to BasePlayerEngine. loadMedia builds a fresh player and prepares
 * it asynchronously, and onPrepared marks it ready and starts playback at once. Until that
 * happens, the control calls do nothing and the getters return 0, because _ready guards each of
 * them. Errors, completion and buffering go to the listener, and destroy releases the player and
 * clears the ready flag.
 */
package com.im360.video.engines;

import android.media.MediaPlayer;
import android.view.Surface;

import com.im360.video.AndroidNativeVideo;

/** Plays through Android's MediaPlayer. */
public class DefaultPlayerEngine extends BasePlayerEngine implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    private MediaPlayer _player;
    /**
     * Volatile because MediaPlayer callbacks set it while the render thread reads it through the
     * getters.
     */
    private volatile boolean _ready;

    @Override
    public void loadMedia(String url) {
        // Releases any previous player before a new one is made, so at most one MediaPlayer is
        // held.
        destroy();
        _player = new MediaPlayer();
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        _player.setOnBufferingUpdateListener(this);
        try {
            _player.setDataSource(url);
            _player.prepareAsync();
        } catch (Exception e) {
            // Failures from setDataSource or prepareAsync are reported as a load failure, and the
            // player stays unready.
            if (_listener != null) _listener.onMediaError(AndroidNativeVideo.ERROR_FAILED_LOAD_MEDIA, e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _ready = true;
        // Playback starts as soon as the media is prepared, without waiting for play().
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_listener != null) _listener.onMediaEnded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Before the media is ready, every error is reported as ERROR_FAILED_LOAD_MEDIA. After
        // that, MediaPlayer's own "what" code is passed on.
        if (_listener != null) _listener.onMediaError(_ready ? what : AndroidNativeVideo.ERROR_FAILED_LOAD_MEDIA, "media player error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (_listener != null) _listener.onBufferingUpdate(percent);
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    @Override
    public boolean isPlaying() {
        return _player != null && _ready && _player.isPlaying();
    }

    @Override
    public void play() {
        if (_player != null && _ready) _player.start();
    }

    @Override
    public void pause() {
        if (_player != null && _ready) _player.pause();
    }

    @Override
    public void seekTo(int millis) {
        if (_player != null && _ready) _player.seekTo(millis);
    }

    @Override
    public long getDuration() {
        return _player != null && _ready ? _player.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return _player != null && _ready ? _player.getCurrentPosition() : 0;
    }

    @Override
    public int getVideoWidth() {
        return _player != null && _ready ? _player.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return _player != null && _ready ? _player.getVideoHeight() : 0;
    }

    @Override
    public void setSurface(Surface surface) {
        if (_player != null) _player.setSurface(surface);
    }

    @Override
    public void destroy() {
        // Cleared first, so the guarded calls stop using the player before it is released.
        _ready = false;
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }
}
