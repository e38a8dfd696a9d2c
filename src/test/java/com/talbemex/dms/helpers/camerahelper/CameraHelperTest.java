package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void camera1PathDeliversPreviewFramesToTheHelper() throws Exception {
        // The manifest's init provider, started by its authority as Android starts it with the app.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.rentatix.rentatix.camerainitprovider").close();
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
                return parameters;
            }
        };

        Camera1SurfaceView view = new Camera1SurfaceView(activity);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        activity.setContentView(parent);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isCameraRunning());

        Field cameraField = CameraWrapper.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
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
        assertEquals(preview.x, size[0]);
        assertEquals(preview.y, size[1]);
        view.stopCamera();
    }
}
