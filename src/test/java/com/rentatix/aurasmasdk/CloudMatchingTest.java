package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server-side matching of camera frames against the content server's trigger images. */
@RunWith(RobolectricTestRunner.class)
public class CloudMatchingTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private ARDevice device;
    private TrackingController controller;

    /** Even after a failure: a render thread left running holds the renderer's lock and hangs later tests. */
    @After
    public void tearDown() {
        if (controller != null) {
            device.pause();
            controller.destroy();
            device.view.onDestroy();
        }
    }

    @Test
    public void aMatchedFrameBringsItsAuraAndAnUnmatchedOneNothing() throws Exception {
        device = ARDevice.start();
        RentatixContext rentatixContext = BehindLicenceCheck.createContext(device.activity);
        Sdk.signIn(rentatixContext);
        // The trigger's picture is dark on the left and bright on the right.
        Sdk.Content content = Sdk.create(rentatixContext);
        controller = new TrackingController(device.activity, rentatixContext,
                RentatixViewOrientation.LANDSCAPE_LEFT);
        device.resume(controller);
        CloudService.getService(rentatixContext).start();
        Camera camera = ARDevice.camera(controller);

        assertFalse(rentatixContext.getAuraStore().containsObjectWithId(content.aura));
        Set<String> aurasBefore = new HashSet<>(rentatixContext.getAuraStore().getAllIds());
        shadowOf(camera).invokePreviewCallback(frame(false));
        Thread.sleep(1500);
        assertEquals(aurasBefore, new HashSet<>(rentatixContext.getAuraStore().getAllIds()));

        shadowOf(camera).invokePreviewCallback(frame(true));
        // The matched aura is stored first, then cached; the matched trigger is cached last.
        Sdk.until(() -> rentatixContext.getMatchingCache().get(content.trigger) != null);
        assertTrue(rentatixContext.getAuraStore().containsObjectWithId(content.aura));
        assertNotNull(rentatixContext.getMatchingCache().get(content.aura));
        assertNotNull(rentatixContext.getMatchingCache().get(content.trigger));
        assertEquals(content.trigger, rentatixContext.getAuraStore().getById(content.aura).getTriggerId());
    }

    /** A grey NV21 frame: dark left and bright right like the trigger, or else dark top and bright bottom. */
    private static byte[] frame(boolean likeTheTrigger) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean bright = likeTheTrigger ? x >= WIDTH / 2 : y >= HEIGHT / 2;
                frame[y * WIDTH + x] = (byte) (bright ? 0xe0 : 0x10);
            }
        }
        return frame;
    }
}
