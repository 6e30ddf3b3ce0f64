/*
 * Turns rotation sensor matrices into a device roll snapped to a multiple of 90 degrees and calls
 * onOrientationChanged only when the snapped value changes; DDPlayerCore supplies the subclass
 * that reacts.
 */
package com.im360.extras;

import android.hardware.SensorManager;

public abstract class DDSensorHook
{
    private static final int DELAY = 500;
    private final static String TAG = DDSensorHook.class.getSimpleName();

    public abstract void onOrientationChanged(int angle);
    
    private int _lastAngle = 0;

    public int getLastAngle() {
        return _lastAngle;
    }

    public void onRotationData(float[] rotation) 
    {
        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisZ = SensorManager.AXIS_Z;
        
        float[] adjustedRotationMatrix = new float[9];
        // rotation must have nine elements to match the size of the output matrix.
        SensorManager.remapCoordinateSystem(rotation, worldAxisX, worldAxisZ, adjustedRotationMatrix);

        // Transform rotation matrix into azimuth/pitch/roll
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        // Convert roll from radians to degrees
        float roll = (float) Math.toDegrees(orientation[2]);
        
        // snap to orthogonal directions
        
        int snapAngle = Math.round(roll / 90) * 90;
        // Roll is rounded to the nearest multiple of 90: 50 gives 90, -44 gives 0 and -46 gives
        // -90. Since _lastAngle starts at 0, a first reading that snaps to 0 sends no callback.
        if (_lastAngle != snapAngle) {
            _lastAngle = snapAngle;
            onOrientationChanged(_lastAngle);
        }
        
    }
}
