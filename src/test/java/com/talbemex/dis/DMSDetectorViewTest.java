/*
 * Drives the detector view end to end under Robolectric. setUp fakes one back camera for both the
 * Camera1 and Camera2 APIs, grants the camera permission and feature, starts the init providers,
 * and places a view built from layout attributes in a running activity. The tests then either push
 * raw preview frames through the shadow camera or hand reads straight to the view's private image
 * reader, and they poll the main looper with await until the listeners see the outcome. The camera
 * is reached through the static CameraWrapper.get(). Its private mCamera field is read by
 * reflection to learn when frames can be injected. tearDown uninitializes the view after every
 * test.
 */
package com.talbemex.dis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dms.R;
import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.helpers.camerahelper.CameraWrapper;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;
import stubserver.TalbemexResolverRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {

    /**
     * Resumed host activity, rebuilt by setUp for every test, whose strings and content view the
     * tests use.
     */
    private Activity activity;
    /**
     * Built fresh in setUp from an attribute set, so every test starts with image-only mode, help
     * prompts and the detect region switched on.
     */
    private DMSDetectorView view;

    @Before
    public void setUp() {
        // The manifest's init providers, started by their authorities as Android starts them with the app.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.acquireContentProviderClient("com.rentatix.rentatix.dmsinitprovider").close();
        resolver.acquireContentProviderClient("com.rentatix.rentatix.camerainitprovider").close();
        // Camera1 camera 0, back-facing with a sensor rotation of 90, matching the Camera2 entry
        // "0" registered below.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The same back camera as Camera2 lists it, at the legacy level that leaves it to the Camera1 path.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);
        // Permission and camera feature are set before the activity and view exist, so any check
        // made while they are built already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // setup() takes the activity through create, start and resume, so the view is attached to
        // a visible window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes a host layout gives the view, through the constructor the layout inflater calls.
        view = new DMSDetectorView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imageOnly, "true")
                .addAttribute(R.attr.showHelpPrompts, "true")
                .addAttribute(R.attr.showDetectRegion, "true")
                .build());
        activity.setContentView(view);
        // Runs the main-thread tasks queued while the view attached, before any test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        view.uninitialize();
    }

    /** Starts the preview as Android does once the view's texture is ready. */
    private CameraSurfaceView startCamera() {
        // Simulates the texture becoming available at 640x480 on the first CameraSurfaceView in
        // the tree, then idles so the camera start posted to the main looper runs before the
        // assertion.
        CameraSurfaceView surface = find(view, CameraSurfaceView.class);
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.isCameraRunning());
        return surface;
    }

    /**
     * Depth-first, pre-order search that checks the root itself first and returns the first match,
     * or null if none of the subtree matches.
     */
    private static <T> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s, idling the main looper and sleeping 20 ms between checks. The
        // final assert calls the condition once more, so a timeout fails the test. A condition may
        // have side effects and runs on every pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The read a reader reports for the payload, handed to the view's image reader as its notifier does. */
    private void reportImageRead(String payload) throws Exception {
        // The view's private mVideoReader is reached by reflection, so renaming that field breaks
        // these tests.
        Field field = DMSDetectorView.class.getDeclaredField("mVideoReader");
        field.setAccessible(true);
        ((VideoCaptureReader) field.get(view)).onRead(Collections.singletonList(
                new ReadResult(new Payload(payload), new DataDictionary(), true)));
    }

    @Test
    public void qrCodeInACameraFrameIsDetectedAndResolvedLocally() throws Exception {
        final List<String> detected = new ArrayList<>();
        // Receives exactly three values per identification, media type, payload and fast path,
        // which is what the test waits for.
        final List<Object> identified = new ArrayList<>();
        assertTrue(view.initialize("user", "secret", new DISListener() {
            @Override
            public boolean OnTalbemexDetected(Payload payload) {
                detected.add(payload.getPayloadString());
                return true;
            }

            @Override
            public void OnMediaIdentified(MediaType mediaType, String payload, String title, String description, String fastPath) {
                identified.addAll(Arrays.asList(mediaType, payload, fastPath));
            }
        }, null, DMSDetectorView.All_Image_Symbologies, null));
        assertTrue(view.start());
        // With showHelpPrompts on, start() shows the distance prompt before any camera frame
        // arrives.
        assertEquals(activity.getString(R.string.prompt_distance),
                ((TextView) view.findViewById(R.id.help_textview)).getText().toString());
        CameraSurfaceView surface = startCamera();

        final Field cameraField = CameraWrapper.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        // The camera opens asynchronously, and the frame can only be sized once a preview size
        // exists.
        await(() -> cameraField.get(CameraWrapper.get()) != null && CameraWrapper.get().getPreviewSizeAsPoint() != null);
        Point size = CameraWrapper.get().getPreviewSizeAsPoint();
        // The code is square, with its side equal to the shorter preview edge. For example, a
        // 640x480 preview gives a 480x480 QR in the top-left corner.
        int side = Math.min(size.x, size.y);
        BitMatrix qr = new MultiFormatWriter().encode("https://example.com/offer", BarcodeFormat.QR_CODE, side, side);
        // Laid out as a full luma plane followed by half as many chroma bytes. At 640x480 that is
        // 307200 + 153600 = 460800 bytes. The fill of 128 leaves chroma neutral, and the loop
        // overwrites only the luma plane.
        final byte[] frame = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.y; y++) {
            for (int x = 0; x < size.x; x++) {
                // Dark modules become 0 and everything else becomes 255, including the strip to
                // the right of the square.
                frame[y * size.x + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
            }
        }
        final Camera camera = (Camera) cameraField.get(CameraWrapper.get());
        // A frame is injected on each poll only until the first detection, then the test just
        // waits for identification to finish.
        await(() -> {
            if (detected.isEmpty())
                shadowOf(camera).invokePreviewCallback(frame);
            return identified.size() == 3;
        });
        // The reader reports the QR as a dotted path ending in the encoded text, while the fast
        // path is the bare URL.
        String payload = "Barcode.QRCODE.2D.v1.https://example.com/offer";
        assertEquals(payload, detected.get(0));
        assertEquals(Arrays.asList(DISListener.MediaType.QR_CODE, payload, "https://example.com/offer"), identified);

        view.stop();
        view.uninitialize();
        // After stop and uninitialize, the mask of active symbologies is zero.
        assertEquals(0, view.getActiveSymbologies());
        // The camera follows the view's surface: Android destroys it when the view leaves the window.
        activity.setContentView(new TextView(activity));
        // The view is removed first so the destroyed callback arrives as it would on a device.
        // After it the camera stops and the wrapper's camera field is cleared.
        surface.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(surface.isCameraRunning());
        assertEquals(null, cameraField.get(CameraWrapper.get()));
    }

    @Test
    public void watermarksResolveThroughTheServerAndResolveErrorsAreReported() throws Exception {
        // The stub resolver accepts only the user/secret pair and serves content keyed by the
        // watermark's fast-path base path.
        ReplacementServer.start();
        TalbemexResolverRoutes.credentials().put("user", "secret");
        String watermark = "GC41.KE.WOM1.v7.00000000000004D2";
        TalbemexResolverRoutes.content().put(ResolveUtils.buildFastPathBasePath(watermark, false),
                "[{\"title\":\"Spring offer\",\"description\":\"Ten percent off\",\"fastPath\":\"https://example.com/spring\"}]");

        final List<ApiResponse> resolved = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        DISExtendedListener listener = new DISExtendedListener() {
            @Override
            public boolean onImageDetection(ReadResult readResult) {
                return true;
            }

            @Override
            public boolean onAudioDetection(ReadResult readResult) {
                return true;
            }

            @Override
            public void onResolved(ApiResponse response) {
                resolved.add(response);
            }
        };
        DISErrorListener errorListener = new DISErrorListener() {
            @Override
            public void onError(DMSDetectorView.DISError error, String message) {
                errors.add(error + ": " + message);
            }
        };
        // The same listener and error listener are reused across the three initializations below,
        // so their lists accumulate.
        view.initialize("user", "secret", listener, errorListener, DMSDetectorView.All_Image_Symbologies, null);
        view.start();
        // The camera is bypassed, and the watermark goes straight to the view's image reader.
        reportImageRead(watermark);
        await(() -> resolved.size() == 1);
        assertEquals(watermark, resolved.get(0).getPayload().getPayloadString());
        assertEquals("Spring offer", resolved.get(0).getItems().get(0).getTitle());
        assertEquals("Ten percent off", resolved.get(0).getItems().get(0).getDescription());
        assertEquals("https://example.com/spring", resolved.get(0).getItems().get(0).getFastPath());

        // A barcode is resolved without the server, to its own path.
        reportImageRead("Barcode.UPCA.1D.v1.012345678905");
        await(() -> resolved.size() == 2);
        // Resolved without the server, its single item's fast path is "/" followed by the payload
        // string.
        assertEquals("/Barcode.UPCA.1D.v1.012345678905", resolved.get(1).getItems().get(0).getFastPath());

        // A request signed with another secret is refused by the server.
        view.uninitialize();
        view.initialize("user", "wrong", listener, errorListener, DMSDetectorView.All_Image_Symbologies, null);
        view.start();
        // The same watermark was already read in this test, so the cache is cleared before it is
        // reported again.
        view.clearReadCache();
        reportImageRead(watermark);
        await(() -> errors.size() == 1);
        // The error listener receives the error constant's name and the message, joined here by ":
        // ".
        assertEquals("Invalid_Credentials: The resolver credentials are invalid.", errors.get(0));

        // With no error listener, an unknown payload's error shows in a dialog.
        view.uninitialize();
        view.initialize("user", "secret", listener, null, DMSDetectorView.All_Image_Symbologies, null);
        view.start();
        // Differs from the registered watermark, so the stub server has no content for it.
        reportImageRead("GC41.KE.WOM1.v7.00000000000004D3");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resolve error", shadowOf(dialog).getTitle().toString());
        assertEquals("The resolver gave an invalid response.", shadowOf(dialog).getMessage().toString());
        // The counts are unchanged, showing the error went only to the dialog and nothing new was
        // resolved.
        assertEquals(1, errors.size());
        assertEquals(2, resolved.size());
    }

    @Test
    public void theAimingViewsStayAtTheirOffsetThroughLayoutChanges() {
        DISReticuleDrawable reticule = new DISReticuleDrawable(activity, null);
        reticule.layout(0, 0, 200, 400);
        // The offset is set between two layouts of different heights, and it must survive the
        // second one unchanged at 10, 20.
        reticule.setCenterOffset(10f, 20f);
        reticule.layout(0, 0, 200, 300);
        assertEquals(10f, reticule.getX(), 0f);
        assertEquals(20f, reticule.getY(), 0f);
        reticule.setCenterOffset(0f, 0f);
        assertEquals(0f, reticule.getY(), 0f);

        // the spinner moves by half of its share of twice its height: 25% of 240 px, halved
        DISSpinnerView spinner = new DISSpinnerView(activity);
        spinner.setCenterOffset(25);
        // The first layout at 100 px gives 25% of 200 halved, which is 25. The relayout at 120 px
        // must recompute it to 30.
        spinner.layout(0, 0, 100, 100);
        spinner.layout(0, 0, 100, 120);
        assertEquals(30f, spinner.getY(), 0f);
    }

    @Test
    public void aNewCameraSettingsVersionRestartsTheCamera() throws Exception {
        // One-element array so the anonymous listener can increment a count the test reads.
        final int[] available = new int[1];
        view.setNotifyListener(new DISNotify() {
            @Override
            public void onCameraAvailable() {
                available[0]++;
            }
        });
        startCamera();
        // One availability signal after the first start sets the baseline for the restart check.
        await(() -> available[0] == 1);

        // Settings file in the app-private "camerasettings" directory, which the view's watcher is
        // expected to pick up.
        File kb = new File(activity.getDir("camerasettings", Context.MODE_PRIVATE), "CameraSettingsKB_Android.json");
        // A file that is no JSON has no version: the camera runs on, and the watcher waits for one.
        try (FileOutputStream out = new FileOutputStream(kb)) {
            out.write("partial download".getBytes("UTF-8"));
        }
        // Waits 3 s of polling and then checks the count is still 1, so the unparsable file caused
        // no restart.
        long polled = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > polled);
        assertEquals(1, available[0]);
        try (FileOutputStream out = new FileOutputStream(kb)) {
            out.write("{\"kbVersion\":\"2\"}".getBytes("UTF-8"));
        }
        // A parsable file with a version makes the camera restart, and onCameraAvailable fires a
        // second time.
        await(() -> available[0] == 2);
    }
}
