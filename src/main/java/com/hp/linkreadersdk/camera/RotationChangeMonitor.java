/*
 * Watches orientation sensor events and reports changes in the display's rotation to a listener,
 * with both the new and the previous rotation. The constructor starts monitoring at once when the
 * device can detect orientation, and disable stops the sensor callbacks.
 */
package com.hp.linkreadersdk.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public class RotationChangeMonitor {

    public static interface RotationChangeListener {

        void onRotationChanged(int rotation, int previousRotation);
    }

    private Context context;
    private RotationChangeListener listener;
    private OrientationEventListener orientationEventListener;

    public RotationChangeMonitor(Context context, RotationChangeListener listener) {
        this.context = context;
        this.listener = listener;
        setOrientationChangeListener();
    }

    private void setOrientationChangeListener() {
        orientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

            // Starts at 0. A first reading of a non-zero rotation is reported with previous 0,
            // while a starting rotation of 0 produces no callback.
            int previousRotation;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The sensor angle only triggers the check; the value compared is the display
                // rotation reported by the window manager, so small tilts that leave the display
                // unrotated are ignored.
                int rotation = ((WindowManager) context.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                if (rotation != previousRotation) {
                    listener.onRotationChanged(rotation, previousRotation);
                    previousRotation = rotation;
                }
            }
        };

        // On a device without an orientation sensor the listener is never enabled, so no rotation
        // changes are ever reported.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    public void disable() {
        orientationEventListener.disable();
    }
}
