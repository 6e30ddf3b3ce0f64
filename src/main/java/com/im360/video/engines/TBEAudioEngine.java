package com.im360.video.engines;

/**
 * Spatial audio that follows the viewer's head. The spatial-audio SDK behind it can't be had, so
 * it only keeps the head orientation and time of the latest frame.
 */
public class TBEAudioEngine {
    private final float[] _headMatrix = new float[16];
    private float _time;

    /** Called every frame with the media time in seconds and the camera's 4x4 matrix. */
    public synchronized void onFrame(float time, float[] matrix) {
        _time = time;
        if (matrix != null) System.arraycopy(matrix, 0, _headMatrix, 0, Math.min(16, matrix.length));
    }
}
