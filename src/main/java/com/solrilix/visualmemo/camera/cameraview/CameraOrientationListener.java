/*
 * Turns raw orientation-sensor angles into one of four screen-mode codes and reports each change
 * to a subclass through onCameraOrientationModeChanged. The inner OrientationEventListener keeps
 * the latest mode across readings. Readings that fall between two bands match no branch, so the
 * previous mode stays until the device clearly enters another band. The outer class compares
 * against the last reported mode so that a callback fires only on a real change. Callers pair
 * enable and disable, and the sensor is turned on only when the device can detect orientation.
 */
package com.solrilix.visualmemo.camera.cameraview;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

import com.solrilix.visualmemo.util.Constants;

public abstract class CameraOrientationListener {
    private static final String TAG = "CameraOrientation";
    private OrientationEventListener orientationEventListener;
    /**
     * Starts as portrait, so no callback fires until a reading lands in a different band.
     */
    private int lastMarkedOrientationMode = 1;

    public abstract void onCameraOrientationModeChanged(int orientation);

    CameraOrientationListener(Context context) {
        orientationEventListener = new OrientationEventListener(context) {

            // Kept between readings, so a reading in a gap between bands leaves it as it was.
            int orientationMode = 1;

            @Override
            public void onOrientationChanged(int orientation) {

                Log.d(TAG, "Orientation in degrees: " + orientation);
                // A device laid flat reports no angle, which keeps the previous mode.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // modes: 1 portrait, 6 landscape, 3 reverse portrait, 8 reverse landscape
                if (orientation > Constants.DEGREE_320 || orientation < Constants.DEGREE_40) {
                    orientationMode = 1;
                } else if (orientation > Constants.DEGREE_50 && orientation < Constants.DEGREE_130) {
                    orientationMode = 6;
                } else if (orientation > Constants.DEGREE_140 && orientation < Constants.DEGREE_220) {
                    orientationMode = 3;
                } else if (orientation > Constants.DEGREE_230 && orientation < Constants.DEGREE_310) {
                    orientationMode = 8;
                }

                // Many readings in one band give one callback in total, not one per reading.
                if (lastMarkedOrientationMode != orientationMode) {
                    lastMarkedOrientationMode = orientationMode;
                    onCameraOrientationModeChanged(orientationMode);
                    Log.e(TAG, "Instant camera mode: " + orientationMode);
                }

            }
        };
    }

    void enable() {
        // Without an orientation sensor the listener stays off, so the subclass is never called.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    void disable() {
        orientationEventListener.disable();
    }
}
