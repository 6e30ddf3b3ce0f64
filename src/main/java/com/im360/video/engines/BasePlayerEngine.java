package com.im360.video.engines;

import android.view.Surface;

/**
 * A Java media player that the engine's native side drives through AndroidNativeVideo. Times are
 * in milliseconds.
 */
public abstract class BasePlayerEngine {
    /** Told of what the player can't report through its getters. */
    public interface Listener {
        void onMediaError(int errorCode, String errorMsg);

        void onBufferingUpdate(int percent);

        void onStalled();

        void onStallRecovered();

        void onMediaEnded();
    }

    protected Listener _listener;

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public abstract void loadMedia(String url);

    /** True once the media is loaded and its duration known. */
    public abstract boolean isReady();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void pause();

    public abstract void seekTo(int millis);

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract void setSurface(Surface surface);

    public abstract void destroy();
}
