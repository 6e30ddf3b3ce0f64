/*
 * Adapts ExoPlayer to BasePlayerEngine for a native side that calls in from another thread. Every
 * ExoPlayer call is posted to one Handler whose looper also drives the player, so the calls run in
 * the order they were made, including a play() made before the posted load has built the player.
 * The render thread reads only the volatile fields, which are filled by player callbacks, by a 100
 * ms position poll, and by play, pause and seekTo ahead of their posted calls. release() stops the
 * poll and resets the fields, and loadMedia and destroy run it on the handler.
 */
package com.im360.video.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.im360.video.AndroidNativeVideo;

/**
 * Plays through ExoPlayer. ExoPlayer lives on the thread that made this engine, so every call is
 * posted there, and the state that the render thread reads is kept in fields.
 */
public class ExoPlayer2Engine extends BasePlayerEngine implements Player.Listener {
    private final Context _context;
    private final Handler _handler;
    private ExoPlayer _player;
    private TBEAudioEngine _audioEngine;
    /**
     * These are written on the handler thread and read from the caller's thread, so they are
     * volatile.
     */
    private volatile boolean _ready, _playing;
    private volatile long _duration, _position;
    private volatile int _width, _height;
    /**
     * Refreshes _position every 100 ms while a player exists, so getCurrentPosition needs no call
     * on the handler thread.
     */
    private final Runnable _poll = new Runnable() {
        @Override
        public void run() {
            if (_player == null) return;
            _position = _player.getCurrentPosition();
            _handler.postDelayed(this, 100);
        }
    };

    public ExoPlayer2Engine(Context context) {
        _context = context.getApplicationContext();
        // If the constructing thread has no Looper, the main looper is used, and ExoPlayer is then
        // built on that thread.
        _handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public void addAudioEngine(TBEAudioEngine audioEngine) {
        _audioEngine = audioEngine;
    }

    public TBEAudioEngine getAudioEngine() {
        return _audioEngine;
    }

    @Override
    public void loadMedia(final String url) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier player and its poll are dropped first, so only one player and one
                // poll run at a time.
                release();
                _player = new ExoPlayer.Builder(_context).setLooper(_handler.getLooper()).build();
                _player.addListener(ExoPlayer2Engine.this);
                _player.setMediaItem(MediaItem.fromUri(url));
                // Playback begins as soon as ExoPlayer is ready, without waiting for play().
                _player.setPlayWhenReady(true);
                _player.prepare();
                _handler.post(_poll);
            }
        });
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY && !_ready) {
            // ExoPlayer gives a negative duration when it is unknown, which is clamped to 0.
            // Duration and size are captured only at the first READY state.
            _duration = Math.max(0, _player.getDuration());
            _width = _player.getVideoSize().width;
            _height = _player.getVideoSize().height;
            _ready = true;
        }
        // Buffering after the media has become ready is reported to the listener as a stall.
        if (state == Player.STATE_BUFFERING && _ready && _listener != null) _listener.onStalled();
        if (state == Player.STATE_READY && _ready && _listener != null) _listener.onStallRecovered();
        if (state == Player.STATE_ENDED && _listener != null) _listener.onMediaEnded();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        _playing = isPlaying;
        _position = _player.getCurrentPosition();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (_listener != null) {
            // Errors before the first READY state are reported as ERROR_FAILED_LOAD_MEDIA. Later
            // ones pass ExoPlayer's errorCode.
            _listener.onMediaError(_ready ? error.errorCode : AndroidNativeVideo.ERROR_FAILED_LOAD_MEDIA, error.getMessage());
        }
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    @Override
    public boolean isPlaying() {
        return _playing;
    }

    @Override
    public void play() {
        // Set at once so that isPlaying answers right away. onIsPlayingChanged sets it again when
        // the player's state actually changes.
        _playing = true;
        post(new Runnable() {
            @Override
            public void run() {
                _player.play();
            }
        });
    }

    @Override
    public void pause() {
        _playing = false;
        post(new Runnable() {
            @Override
            public void run() {
                _player.pause();
            }
        });
    }

    @Override
    public void seekTo(final int millis) {
        // Set at once so that getCurrentPosition returns the target, for example 5000, before the
        // posted seek runs.
        _position = millis;
        post(new Runnable() {
            @Override
            public void run() {
                _player.seekTo(millis);
            }
        });
    }

    @Override
    public long getDuration() {
        return _duration;
    }

    @Override
    public long getCurrentPosition() {
        return _position;
    }

    @Override
    public int getVideoWidth() {
        return _width;
    }

    @Override
    public int getVideoHeight() {
        return _height;
    }

    @Override
    public void setSurface(final Surface surface) {
        post(new Runnable() {
            @Override
            public void run() {
                _player.setVideoSurface(surface);
            }
        });
    }

    @Override
    public void destroy() {
        // Posted, so the release runs after any calls still queued on the handler.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    /** Runs the call on ExoPlayer's thread once a player exists. */
    private void post(final Runnable call) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the call runs, not when it is posted, so calls made after destroy
                // or before the first load are dropped.
                if (_player != null) call.run();
            }
        });
    }

    private void release() {
        // Stops the poll before the player goes away, so it does not reschedule itself.
        _handler.removeCallbacks(_poll);
        _ready = false;
        _playing = false;
        _duration = 0;
        _position = 0;
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }
}
