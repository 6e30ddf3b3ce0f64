/*
 * Callbacks a DDPlayerCore listener implements; all arrive from the player's render step except
 * onOrientationChanged, which the locked portrait sensor hook calls.
 */
package com.im360.extras;

/**
 * Use this to report state back from the player
 */
public abstract class DDPlayerCoreListener 
{
    public abstract void onProjectionChanged(String newProjection);

    public abstract void onOrientationChanged(int angle);
    
    public abstract void onPlay();

    public abstract void onEnd();

    public abstract void onPause();

    public abstract void onStalled();

    public abstract void onStallRecovered();
    
    public abstract void onError(String message);

    public abstract void onLoadStart();
    
    public abstract void onLoadComplete();
    
    /**
     * time is the scene time and camera the scene's last camera matrix, sent on every render.
     */
    public abstract void onFrame(float time, float[] camera);
}
