/*
 * Feeds synthetic NV21 camera frames carrying QR codes to the headless capture manager and checks
 * what reaches the host's callback. The first test registers resolver and stegasis domains and a
 * stored AR payoff on the replacement server. It shows that a frame read before startProcessing
 * reports nothing and that later frames resolve, with a code off those domains still becoming a
 * Web payoff. The second test declines every UID and payoff and expects the dial intent to be
 * started from the application context.
 */
package com.hp.linkreadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.hp.linkreadersdk.core.LinkReaderDispatcher;
import com.hp.linkreadersdk.hpreveal.HPRevealCallback;
import com.hp.linkreadersdk.payload.LRUid;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.AR;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffActivityTest;
import com.hp.linkreadersdk.payoff.Web;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.LinkReaderRoutes;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HeadlessCaptureManagerTest {
    /**
     * The host is the resolver domain registered in the first test, and the same string keys the
     * stored AR payoff, so reading this code resolves to that payoff.
     */
    private static final String CODE = "https://lpp.example/t/ar-1";

    /** An NV21 camera frame showing a QR code: its luminance plane, then neutral chroma. */
    private static byte[] qrFrame(String code, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full-size luminance plane followed by an interleaved chroma plane of half that
        // size: a 240x240 frame is 57,600 Y bytes plus 28,800 chroma bytes, 86,400 in all.
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 is neutral chroma for both V and U, so only the luminance written below carries the
        // image; the Y bytes are overwritten anyway.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // A dark module becomes luminance 0 and a light one 255; the row-major index
                // y*size+x matches the layout of the Y plane.
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void framesReadWhileProcessingAreResolvedIntoPayoffs() throws Exception {
        ReplacementServer.start();
        LinkReaderRoutes.resolverDomains().clear();
        LinkReaderRoutes.resolverDomains().add("lpp.example");
        LinkReaderRoutes.stegasisDomains().clear();
        LinkReaderRoutes.stegasisDomains().add("stegasis.example");
        LinkReaderRoutes.payoffs().put(CODE, "{\"type\":\"ar\",\"version\":\"1\",\"private\":{\"auraId\":\"aura-1\"}}");
        final Context context = LinkReaderTestSupport.initializeSdk();
        // Waits until the checker reports the domains available, so the first frame read is
        // matched against the registered domains.
        LinkReaderTestSupport.await(() -> DomainPayoffChecker.domainsAvailable(context));

        HeadlessCaptureManager manager = LinkReaderSDK.getObjectGraph().get(HeadlessCaptureManager.class);
        manager.setAppContext(context);
        final List<LRUid> uids = new ArrayList<>();
        final List<Payoff> payoffs = new ArrayList<>();
        final List<Exception> failures = new ArrayList<>();
        manager.setHpRevealCallback(new HPRevealCallback() {
            @Override
            public boolean handleUID(LRUid lrUid) {
                uids.add(lrUid);
                // Returning false here, as the second test also does, lets resolution go on until
                // a payoff reaches handlePayoff.
                return false;
            }

            @Override
            public boolean handlePayoff(Payoff payoff) {
                payoffs.add(payoff);
                return true;
            }

            @Override
            public void didFailWithError(Exception exception) {
                failures.add(exception);
            }
        });
        byte[] frame = qrFrame(CODE, 240);

        // Processing has not started, so this frame is read but nothing is reported.
        manager.readImageFrame(frame, 240, 240);
        assertTrue(uids.isEmpty());

        // begun as the host begins it once the client is authorised
        manager.startProcessing();
        manager.readImageFrame(frame, 240, 240);
        LinkReaderTestSupport.await(() -> !payoffs.isEmpty());

        assertEquals(TriggerType.QRCODE, uids.get(0).getTriggerType());
        assertEquals("aura-1", ((AR) payoffs.get(0)).getAuraId());

        // A code off the link service's domains is no resolver's: its payoff is made here.
        manager.readImageFrame(qrFrame("https://www.pages-host.example/landing.html", 240), 240, 240);
        // Waits for either the second payoff or a failure, so a failure ends the wait at once and
        // appears in the assertion message instead of a timeout.
        LinkReaderTestSupport.await(() -> payoffs.size() == 2 || !failures.isEmpty());
        assertTrue(failures.toString(), failures.isEmpty());
        assertEquals("https://www.pages-host.example/landing.html", ((Web) payoffs.get(1)).getUrl());
        assertFalse(new LinkReaderDispatcher(null, context, null, null).canHandleUrl("https://www.pages-host.example/"));
    }

    @Test
    public void aDeclinedPayoffOpensFromTheApplicationContext() throws Exception {
        Context context = LinkReaderTestSupport.initializeSdk();
        LinkReaderTestSupport.installHandlerApp();
        HeadlessCaptureManager manager = LinkReaderSDK.getObjectGraph().get(HeadlessCaptureManager.class);
        manager.setAppContext(context);
        manager.setHpRevealCallback(new HPRevealCallback() {
            @Override
            public boolean handleUID(LRUid lrUid) {
                return false;
            }

            @Override
            public boolean handlePayoff(Payoff payoff) {
                return false;
            }

            @Override
            public void didFailWithError(Exception exception) {
            }
        });
        manager.startProcessing();
        manager.readImageFrame(qrFrame("tel:5551234", 240), 240, 240);

        // Both callbacks returned false, so the dial intent is started for the host; it needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from the application context rather than an
        // activity.
        Intent dial = PayoffActivityTest.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
