/*
 * Drives a TrackingController attached to an ARDevice's activity and view, feeding its shadowed
 * camera synthetic NV21 frames and checking what reaches registered
 * TrackingControllerEventHandlers. startScanning builds the controller, adds a handler that
 * appends every tracking state to the shared states list, and resumes the device with it.
 * stopScanning pauses the device, destroys the controller and then the view, and tearDown calls it
 * for any test that left a controller running. Each test covers one area: QR codes found and
 * dropped, link reader payoffs, torch, detaching and geographic calls, screenshot and recording
 * results, and audio capture.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.LinkReaderManager;
import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.Web;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import stubnative.ShadowAudioTrackerInterface;
import stubserver.LinkReaderRoutes;

/** Live scanning with a TrackingController and a RentatixView in an activity (and the link reader's hand-off). */
@RunWith(RobolectricTestRunner.class)
public class TrackingControllerTest {

    /**
     * Frame size used by frameWithCode: an NV21 buffer is WIDTH*HEIGHT luma bytes plus half as
     * many chroma bytes.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private ARDevice device;
    private RentatixContext rentatixContext;
    private TrackingController controller;
    /**
     * States may be added from a callback thread, hence the copy-on-write list; tests assert on
     * its exact contents and order.
     */
    private final List<TrackingState> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = ARDevice.start();
        // The context is bound to this first device's activity; the audio test starts a second
        // device later but keeps this context and its options.
        rentatixContext = BehindLicenceCheck.createContext(device.activity);
    }

    @After
    public void tearDown() {
        // The audio test installs a source provider on ShadowAudioRecord, so it is cleared here to
        // keep it out of later tests.
        ShadowAudioRecord.clearSource();
        // stopScanning sets controller to null, so this runs only when a test left scanning on,
        // and destroy never runs twice.
        if (controller != null) {
            stopScanning();
        }
    }

    private void startScanning() throws Exception {
        controller = new TrackingController(device.activity, rentatixContext, RentatixViewOrientation.LANDSCAPE_LEFT);
        // The state handler is added before the device resumes, so the first Detecting state is
        // already recorded.
        controller.addHandler(new TrackingControllerEventHandler() {
            @Override
            public void trackingStateChange(TrackingState state) {
                states.add(state);
            }
        });
        device.resume(controller);
    }

    private void stopScanning() {
        // The device is paused before the controller is destroyed, and the view is destroyed last;
        // the QR test checks the camera release and the final Idle state after this sequence.
        device.pause();
        controller.destroy();
        controller = null;
        device.view.onDestroy();
    }

    @Test
    public void scanningFindsAndDropsAQRCodeAndReleasesTheCamera() throws Exception {
        // Latches let the test wait for handler callbacks that may arrive off the test thread; the
        // found code's text is kept alongside.
        final CountDownLatch found = new CountDownLatch(1);
        final CountDownLatch dropped = new CountDownLatch(1);
        final AtomicReference<String> code = new AtomicReference<>();
        startScanning();
        controller.addHandler(new TrackingControllerEventHandler() {
            @Override
            public void foundCode(ParsedResult result) {
                code.set(result.getDisplayResult());
                found.countDown();
            }

            @Override
            public void droppedCode(ParsedResult result) {
                dropped.countDown();
            }
        });
        Camera camera = ARDevice.camera(controller);
        assertTrue(shadowOf(camera).isPreviewing());
        // Right after resume the camera is previewing and only one state, Detecting, has been
        // reported.
        assertEquals(Arrays.asList(TrackingState.Detecting), states);

        // The QR reader scans at most every 166 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The frame is delivered through the shadow camera's preview callback as if the camera had
        // produced it.
        shadowOf(camera).invokePreviewCallback(frameWithCode("aura-code-7"));
        assertTrue(found.await(5, TimeUnit.SECONDS));
        assertEquals("aura-code-7", code.get());

        // A frame with no code; the loop feeds it every 200 ms of both real and looper time, at
        // most 20 times (about 4 s), and stops as soon as the drop is reported, since one blank
        // frame may not be enough.
        byte[] blank = frameWithCode(null);
        for (int i = 0; i < 20 && dropped.getCount() > 0; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            shadowOf(camera).invokePreviewCallback(blank);
        }
        // If all 20 tries pass without a drop, this still waits 2 more seconds before failing.
        assertTrue(dropped.await(2, TimeUnit.SECONDS));

        stopScanning();
        // The camera is released only once stopScanning has run, and the last recorded state is
        // Idle.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(TrackingState.Idle, states.get(states.size() - 1));
    }

    @Test
    public void framesReachTheLinkReaderOnceAuthorisedAndItsPayoffReachesTheHandler() throws Exception {
        // The code is a URL under a domain put in the stub resolver's list, and its stub payoff
        // JSON carries the landing URL that the Web payoff must return.
        String code = "https://lpp.example/t/web-7";
        // The stub route lists are shared across tests, so each is cleared before the needed
        // domain is added.
        LinkReaderRoutes.resolverDomains().clear();
        LinkReaderRoutes.resolverDomains().add("lpp.example");
        LinkReaderRoutes.stegasisDomains().clear();
        LinkReaderRoutes.stegasisDomains().add("stegasis.example");
        LinkReaderRoutes.payoffs().put(code, "{\"URL\":\"https://www.example.com/landing\"}");
        // Initialises the link reader library and polls until its domain list is available, before
        // any frame is sent.
        final Context app = LinkReaderTestSupport.initializeSdk();
        LinkReaderTestSupport.await(() -> DomainPayoffChecker.domainsAvailable(app));
        // Behind the link reader's authorisation check: the portal has granted the client its token.
        Object authControl = ReflectionHelpers.getField(
                LinkReaderSDK.getObjectGraph().get(LinkReaderManager.class), "authControl");
        // A non-null token with an expiry of Long.MAX_VALUE, so no check during the test finds it
        // expired.
        ReflectionHelpers.setField(authControl, "accessToken", "granted");
        ReflectionHelpers.setField(authControl, "expiresAtMillis", Long.MAX_VALUE);
        try {
            // Link reader detection is enabled in the global options before startScanning builds
            // the controller.
            rentatixContext.getGlobalOptions().enableLinkReaderDetection();
            startScanning();
            final List<Payoff> payoffs = new CopyOnWriteArrayList<>();
            controller.addHandler(new TrackingControllerEventHandler() {
                @Override
                public void foundLinkReaderWatermarkPayoff(Payoff payoff) {
                    payoffs.add(payoff);
                }
            });

            // The URL is carried by the same QR frame builder; one frame is sent and the payoff is
            // then polled for.
            shadowOf(ARDevice.camera(controller)).invokePreviewCallback(frameWithCode(code));
            LinkReaderTestSupport.await(() -> !payoffs.isEmpty());
            assertEquals("https://www.example.com/landing", ((Web) payoffs.get(0)).getUrl());
            stopScanning();
        } finally {
            // The library's graph outlives the test: no later test may find the client authorised.
            ReflectionHelpers.setStaticField(Injector.class, "objectGraph", null);
        }
    }

    @Test
    public void torchDetachAndGeographicCalls() throws Exception {
        // Geographic detection is switched on before scanning; with no geographic auras known, the
        // list below is empty.
        rentatixContext.getGlobalOptions().enableGeographicDetection();
        startScanning();
        ARDevice.camera(controller);
        assertTrue(controller.hasTorch());
        controller.setTorch(true);
        assertTrue(controller.isTorchOn());
        controller.setTorch(false);
        assertFalse(controller.isTorchOn());

        // Detaching is enabled but no aura is tracked, so an unknown id can be neither detached
        // nor started, and stopDetachedAura runs with nothing detached.
        controller.setDetachingAurasAvailability(true);
        assertFalse(controller.ableToDetachAura("aura-1"));
        assertFalse(controller.startDetachedAura("aura-1"));
        controller.stopDetachedAura();

        assertTrue(controller.getAvailableGeographicAuras().isEmpty());
        // Starting an unknown geographic aura reports no state change: the list still holds the
        // single Detecting entry.
        controller.startGeographicAura("no-such-geo-aura");
        assertEquals(Arrays.asList(TrackingState.Detecting), states);
        stopScanning();
    }

    @Test
    public void screenshotAndRecordingReachTheirHandlers() throws Exception {
        startScanning();
        final AtomicReference<ScreenshotBitmap> screenshot = new AtomicReference<>();
        final AtomicReference<Throwable> screenshotError = new AtomicReference<>();
        // The GL thread takes the container's surface in its own time: until then there is no layer to capture.
        for (int attempt = 0; attempt < 20 && screenshot.get() == null; attempt++) {
            // A new latch each attempt, because each createScreenshot call answers once.
            final CountDownLatch shot = new CountDownLatch(1);
            device.view.createScreenshot(new ResultHandler<ScreenshotBitmap>() {
                @Override
                public void handleResult(ScreenshotBitmap result, Throwable throwable) {
                    screenshot.set(result);
                    screenshotError.set(throwable);
                    shot.countDown();
                }
            });
            assertTrue(ARDevice.await(shot));
            // A null screenshot is accepted only with the no-layers error; any other error fails
            // the test, otherwise the loop tries again, at most 20 times.
            if (screenshot.get() == null) {
                assertEquals(RentatixErrorType.NO_LAYERS_TO_DRAW_SCREENSHOT,
                        ((RentatixException) screenshotError.get()).getErrorType());
            }
        }
        assertNotNull(screenshot.get());
        assertNotNull(screenshot.get().getBitmap());
        // No aura is being tracked, so the screenshot info lists no aura ids.
        assertTrue(screenshot.get().getScreenshotInfo().getAuraIds().isEmpty());

        final AtomicReference<Throwable> recordingError = new AtomicReference<>();
        // Recording starts and stops at once; the assertion follows stopRecording with no wait, so
        // the handler must have been called by the time stopRecording returns.
        device.view.startRecording(new ResultHandler<String>() {
            @Override
            public void handleResult(String file, Throwable throwable) {
                recordingError.set(throwable);
            }
        });
        device.view.stopRecording();
        assertEquals(RentatixErrorType.VIDEO_RECORD_CODEC_EXCEPTION,
                ((RentatixException) recordingError.get()).getErrorType());
        stopScanning();
    }

    @Test
    public void audioDetectionRecords16kHzMonoOnlyWhenOn() throws Exception {
        // Each AudioRecord created gets a source that fills every read with the byte 7 and counts
        // down the latch, so three reads show capture is running and give known bytes to compare.
        final List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
        final CountDownLatch reads = new CountDownLatch(3);
        ShadowAudioRecord.setSourceProvider(recorder -> {
            recorders.add(recorder);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                    reads.countDown();
                    return sizeInBytes;
                }
            };
        });
        // Without audio detection enabled, 300 ms of scanning must create no AudioRecord at all.
        startScanning();
        Thread.sleep(300);
        assertTrue(recorders.isEmpty());
        stopScanning();

        rentatixContext.getGlobalOptions().enableAudioDetection();
        // A new device is started because stopScanning destroyed the first one's view; the same
        // context, now with audio detection, is reused.
        device = ARDevice.start();
        startScanning();
        assertTrue(reads.await(5, TimeUnit.SECONDS));
        assertEquals(16000, recorders.get(0).getSampleRate());
        assertEquals(1, recorders.get(0).getChannelCount());
        // The bytes the controller handed to its audio tracker are read from the shadow of its
        // private audioTrackerInterface field; every one must be 7, as the source supplied.
        byte[] heard = ((ShadowAudioTrackerInterface) Shadow.extract(
                ReflectionHelpers.getField(controller, "audioTrackerInterface"))).getAudio();
        byte[] recorded = new byte[heard.length];
        Arrays.fill(recorded, (byte) 7);
        assertArrayEquals(recorded, heard);
        stopScanning();
    }

    /** An NV21 camera frame, white, with a QR code of the text in it when the text is not null. */
    private static byte[] frameWithCode(String text) throws Exception {
        // 640*480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all. Luma is set to 0xff
        // (white) and chroma to 0x80 (no colour). A 300x300 QR matrix is drawn with its top left
        // at column 100, row 90, so it ends at column 399 and row 389, inside the 640x480 frame.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Row-major luma index: row y+90 times the width, plus column x+100; each
                        // dark module becomes black, and chroma is left untouched.
                        frame[(y + 90) * WIDTH + x + 100] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
