/*
 * Checks two camera paths. The first registers Camera2 cameras "0" and "2" and asks Camera2Wrapper
 * whether "2" is acceptable, flushing its static camera-info cache before and after. The second
 * fakes a Camera1 back camera, starts a Camera1SurfaceView in an activity, and injects blank
 * frames through the shadow camera until the CameraHelper's onPreviewFrame reports a size. That
 * helper is built but never kept in a variable, yet it still receives frames.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void camera2ListsCamerasWhoseIdsSkipANumber() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.rentatix.rentatix.camerainitprovider").close();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Index 0 is legacy and index 1 is full, so camera "2" is the full-level one.
        int[] levels = {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL};
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, levels[i]);
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            // Ids are i * 2, giving "0" and "2" with no camera "1" between them.
            shadowOf(manager).addCamera(Integer.toString(i * 2), characteristics);
        }
        // The query's results are kept for the process; this device's are read afresh and dropped after.
        Object cache = ReflectionHelpers.getStaticField(Camera2Wrapper.class, "mCameraInfo");
        ReflectionHelpers.callInstanceMethod(cache, "flush");
        try {
            // Id "2" is queried directly even though "1" does not exist.
            assertTrue(Camera2Wrapper.isCamera2Acceptable("2"));
        } finally {
            ReflectionHelpers.callInstanceMethod(cache, "flush");
        }
    }

    @Test
    public void camera1PathDeliversPreviewFramesToTheHelper() throws Exception {
        // The manifest's init provider, started by its authority as Android starts it with the app.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.rentatix.rentatix.camerainitprovider").close();
        // Camera1 camera 0, back-facing with a 90° sensor rotation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final CountDownLatch delivered = new CountDownLatch(1);
        final int[] size = new int[2];
        // onPreviewFrame records the reported size and opens the latch, and the test waits on that
        // latch.
        new CameraHelper() {
            @Override
            public void onError(CameraError error) {
            }

            @Override
            public void onPreviewFrame(byte[] data, int width, int height) {
                size[0] = width;
                size[1] = height;
                delivered.countDown();
            }

            @Override
            public Camera.Parameters onConfigureCamera(int cameraId, Camera.Parameters parameters) {
                // Parameters come back unchanged, so the camera keeps the settings it chose.
                return parameters;
            }
        };

        Camera1SurfaceView view = new Camera1SurfaceView(activity);
        FrameLayout parent = new FrameLayout(activity);
        // The view sits in a parent inside the activity so that it is attached to a window.
        parent.addView(view);
        activity.setContentView(parent);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isCameraRunning());

        Field cameraField = CameraWrapper.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        // Camera and preview size are reread on every pass because the camera opens
        // asynchronously. Once both exist, a zeroed frame of w*h*3/2 bytes is pushed every 50 ms
        // for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        Point preview = null;
        while (delivered.getCount() > 0 && System.currentTimeMillis() < end) {
            Camera camera = (Camera) cameraField.get(CameraWrapper.get());
            preview = CameraWrapper.get().getPreviewSizeAsPoint();
            if (camera != null && preview != null)
                shadowOf(camera).invokePreviewCallback(new byte[preview.x * preview.y * 3 / 2]);
            delivered.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, delivered.getCount());
        // The helper gets the camera's preview size, not the 640x480 texture size.
        assertEquals(preview.x, size[0]);
        assertEquals(preview.y, size[1]);
        view.stopCamera();
    }
}
