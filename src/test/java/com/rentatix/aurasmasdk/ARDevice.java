package com.rentatix.aurasmasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.rentatix.aurasmasdk.view.RentatixView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the AR side needs under Robolectric: GLES 2.0, a back camera with a torch (Robolectric's camera
 * offers 640x480 for preview and picture), and an activity showing a RentatixView. The GL containers get their
 * surfaces as the hardware renderer would hand them over on the first draw, so rendering never runs without one.
 */
final class ARDevice {

    final Activity activity;
    final RentatixView view;

    private ARDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RentatixView(activity);
        activity.setContentView(view);
    }

    static ARDevice start() {
        return new ARDevice();
    }

    /** Resumes the view with the controller, lays it out and hands each GL container its surface. */
    void resume(ARController controller) throws Exception {
        view.onCreate();
        view.onResume(controller);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextureView) {
                ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        child.getWidth(), child.getHeight());
            }
        }
    }

    /** Waits for the latch while the main looper and its clock move on. */
    static boolean await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (latch.await(50, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    /** Pauses and stops the view, as the activity does on leaving. */
    void pause() {
        view.onPause();
        view.onStop();
    }

    /** The camera the controller opened, with a torch fitted. */
    static Camera camera(TrackingController controller) {
        Camera camera = ReflectionHelpers.getField(controller.getCameraHandler(), "camera");
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        return camera;
    }
}
