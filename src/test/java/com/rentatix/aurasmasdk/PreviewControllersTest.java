/*
 * Drives the controllers that show an overlay outside tracking. A PositioningController over a
 * stored image overlay is switched between rotate and translate-and-scale. An
 * OverlayPreviewController puts a GLContainer into the device view, and an AuraPreviewController
 * refuses an aura id missing from the store. setUp builds the device and context and stores one
 * overlay for both tests, and tearDown stops whichever controller was resumed.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.GLContainer;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The positioning and preview controllers. */
@RunWith(RobolectricTestRunner.class)
public class PreviewControllersTest {

    private ARDevice device;
    private RentatixContext rentatixContext;
    /**
     * Holds the controller a test resumed, so tearDown can stop it.
     */
    private ARController controller;

    @Before
    public void setUp() throws Exception {
        device = ARDevice.start();
        rentatixContext = BehindLicenceCheck.createContext(device.activity);
        // Both tests read this overlay back from the store with getById("overlay-1").
        rentatixContext.getOverlayStore().add(new Overlay("overlay-1", "1-a", OverlayType.Image.getcVal(),
                "https://phone.vendor.example/overlay-1.png", null, false, true));
    }

    /** Even after a failure: a render thread left running holds the renderer's lock and hangs later tests. */
    @After
    public void tearDown() {
        // A null controller means the test failed before anything was resumed. The device is
        // paused before the controller is destroyed.
        if (controller != null) {
            device.pause();
            controller.destroy();
        }
    }

    @Test
    public void positioningKeepsItsAnchorsThroughBothTransformModes() throws Exception {
        // The first two arguments match the 400 by 300 bitmap and rect handed to the controller
        // below.
        Anchors anchors = Anchors.createAnchorsCentred(400, 300, 200, 100, AnchorsFitType.ASPECT_FIT);
        PositioningController positioning = new PositioningController(device.activity, rentatixContext,
                RentatixViewOrientation.LANDSCAPE_LEFT, anchors, rentatixContext.getOverlayStore().getById("overlay-1"),
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), new Rect(0, 0, 400, 300), new Size(640, 480));
        // Assigned before resume, so tearDown still stops it if resume or a later assertion fails.
        controller = positioning;
        device.resume(positioning);

        assertTrue(positioning.isModeAvailable(TransformMode.Rotate));
        positioning.setTransformMode(TransformMode.Rotate);
        assertEquals(TransformMode.Rotate, positioning.getTransformMode());
        positioning.setTransformMode(TransformMode.TranslateAndScale);
        assertEquals(TransformMode.TranslateAndScale, positioning.getTransformMode());
        // Switching modes leaves the position as the very Anchors object the controller was given.
        assertSame(anchors, positioning.getPosition());
    }

    @Test
    public void overlayPreviewShowsAStoredOverlayAndAuraPreviewNeedsTheAura() throws Exception {
        OverlayPreviewController preview = new OverlayPreviewController(device.activity, rentatixContext,
                RentatixViewOrientation.PORTRAIT, rentatixContext.getOverlayStore().getById("overlay-1"));
        controller = preview;
        device.resume(preview);
        // Once resumed, the preview's GL surface is the first child of the device view.
        assertTrue(device.view.getChildAt(0) instanceof GLContainer);

        // This constructor throws before anything is resumed, so controller keeps pointing at the
        // preview for tearDown.
        try {
            new AuraPreviewController(device.activity, rentatixContext, RentatixViewOrientation.PORTRAIT,
                    "aura-not-stored", 400, 300);
            fail("previewed an aura that is not in the store");
        } catch (RentatixException e) {
            assertEquals(RentatixErrorType.AURA_MISSING, e.getErrorType());
        }
    }
}
