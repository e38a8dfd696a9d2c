/*
 * Resolves watermark trigger ids through a HeadlessDispatcher wired from the SDK graph, against
 * stub-server payoff routes seeded by id, and checks which payoff type or error each id becomes.
 * The resolve helper installs an HPRevealCallback on the graph's HeadlessCaptureManager. That
 * callback stores either the payoff or the failure in one shared field, and the helper polls until
 * the field is set. The two rich payoffs differ only in their layout version: 1 resolves to a
 * Layout, and 2 is refused both while resolving and when RichPayoffValidator is called directly.
 */
package com.hp.linkreadersdk.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.hp.linkreadersdk.HeadlessCaptureManager;
import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.TalbemexCaptureCallback;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.coins.payoff.validator.UnsupportedRichPayoffVersionException;
import com.hp.linkreadersdk.core.headless.HeadlessDispatcher;
import com.hp.linkreadersdk.hpreveal.HPRevealCallback;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.translators.PayoffTranslator;
import com.hp.linkreadersdk.payload.LRUid;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.AR;
import com.hp.linkreadersdk.payoff.CustomData;
import com.hp.linkreadersdk.payoff.Layout;
import com.hp.linkreadersdk.payoff.Payoff;
import com.hp.linkreadersdk.payoff.PayoffError;
import com.hp.linkreadersdk.payoff.ResolveError;
import com.hp.linkreadersdk.payoff.Web;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.rich.PayloadInspector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.LinkReaderRoutes;

@RunWith(RobolectricTestRunner.class)
public class WatermarkResolvingTest {
    /**
     * The %d takes the layout version. Two actions are given, webpage and teleport, so the tests
     * can see the teleport action dropped.
     */
    private static final String LAYOUT = "{\"version\":%d,\"data\":{\"content\":{\"label\":\"Spring sale\",\"type\":\"image\","
            + "\"data\":{\"URL\":\"https://img.example/sale.png\"}},\"actions\":[{\"type\":\"webpage\",\"data\":"
            + "{\"URL\":\"https://www.example.com/sale\"}},{\"type\":\"teleport\",\"data\":{\"URL\":\"https://x.example\"}}]}}";

    private Context context;
    /**
     * Holds whatever the last resolve produced: a Payoff on success or an Exception on failure.
     * Callers cast it to the type they expect.
     */
    private Object found;

    /**
     * For example, richPayoff(1) formats the layout with version 1, base64-encodes its UTF-8 bytes
     * without line breaks, and wraps them as private.data of a rich payoff whose own version is
     * "7".
     */
    private static String richPayoff(int layoutVersion) {
        String data = Base64.encodeToString(String.format(LAYOUT, layoutVersion).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "{\"richPayoff\":{\"version\":\"7\",\"private\":{\"content-type\":\"application/json\",\"data\":\"" + data + "\"}}}";
    }

    @Before
    public void setUp() throws Exception {
        context = LinkReaderTestSupport.initializeSdk();
        // Each route key is the trigger id that resolve is given; its value is the body the stub
        // server answers with.
        LinkReaderRoutes.payoffs().put("wm-url", "{\"URL\":\"https://www.example.com/landing\"}");
        LinkReaderRoutes.payoffs().put("wm-rich", richPayoff(1));
        LinkReaderRoutes.payoffs().put("wm-rich-v2", richPayoff(2));
        LinkReaderRoutes.payoffs().put("wm-custom", "{\"version\":\"2\",\"privateData\":{\"data\":{\"sku\":\"A-1\"}},\"public\":{\"url\":\"https://www.example.com/a1\"}}");
        LinkReaderRoutes.payoffs().put("wm-ar", "{\"type\":\"ar\",\"version\":\"1\",\"url\":\"https://aura.example/9\",\"private\":{\"auraId\":\"aura-9\"}}");
        // This id is removed so that it has no route and resolving it produces a resolver error.
        LinkReaderRoutes.payoffs().remove("wm-unknown");
    }

    /** Resolves a watermark payload the way the headless graph wires it, and waits for the outcome. */
    private Object resolve(String triggerId) throws Exception {
        HeadlessCaptureManager manager = LinkReaderSDK.getObjectGraph().get(HeadlessCaptureManager.class);
        // Reset before every resolve; otherwise the wait below would return the previous call's
        // outcome at once.
        found = null;
        manager.setHpRevealCallback(new HPRevealCallback() {
            @Override
            public boolean handleUID(LRUid lrUid) {
                return false;
            }

            @Override
            public boolean handlePayoff(Payoff payoff) {
                // Only the payoff is kept for the test to check.
                found = payoff;
                return true;
            }

            @Override
            public void didFailWithError(Exception exception) {
                // Failures go into the same field, so a resolve that fails still ends the wait.
                found = exception;
            }
        });
        // The dispatcher is built by hand from the graph's inspector and resolver service,
        // mirroring how the headless graph wires it.
        HeadlessDispatcher dispatcher = new HeadlessDispatcher(manager, context,
                LinkReaderSDK.getObjectGraph().get(PayloadInspector.class), LinkReaderSDK.getObjectGraph().get(ResolverService.class));
        // The response handler reports through a capture callback that routes back into the same
        // dispatcher, tagged as a watermark trigger.
        dispatcher.resolveWatermark("client", triggerId,
                new ResolverResponseHandlerBase(new TalbemexCaptureCallback(dispatcher, context), TriggerType.WATERMARK));
        LinkReaderTestSupport.await(() -> found != null);
        return found;
    }

    @Test
    public void resolvedPayloadsBecomeTheirPayoffTypes() throws Exception {
        // A body holding only a URL becomes a Web payoff carrying that address.
        assertEquals("https://www.example.com/landing", ((Web) resolve("wm-url")).getUrl());

        Layout layout = (Layout) resolve("wm-rich");
        assertEquals("Spring sale", layout.getLabel());
        // the action of an unknown type is dropped by the validator
        assertEquals(1, layout.getActions().size());
        assertEquals("webpage", layout.getActions().get(0).getType());

        // A version 2 body with privateData and a public url becomes CustomData: the data map
        // comes from privateData.data and the public URL from public.url.
        CustomData customData = (CustomData) resolve("wm-custom");
        assertEquals("A-1", customData.getData().get("sku"));
        assertEquals("https://www.example.com/a1", customData.getPublicURL());

        // A body of type "ar" becomes an AR payoff, with its aura id taken from the private
        // section.
        assertEquals("aura-9", ((AR) resolve("wm-ar")).getAuraId());
    }

    @Test
    public void resolverErrorsAndUnsupportedLayoutsReachTheErrorPath() throws Exception {
        // An id with no route comes back from the resolver as a link that is no longer active.
        ResolveError resolveError = (ResolveError) resolve("wm-unknown");
        assertEquals(ResolveError.ErrorCode.LINK_NO_LONGER_ACTIVE, resolveError.getErrorFromStatusCode());

        // Layout version 2 resolves but is rejected on the way to a payoff, surfacing as an
        // unsupported-type PayoffError rather than a ResolveError.
        PayoffError payoffError = (PayoffError) resolve("wm-rich-v2");
        assertEquals(PayoffError.ErrorCode.UNSUPPORTED_TYPE, payoffError.getErrorCode());

        // The offline flag is shared route state, so it is cleared in the finally block; otherwise
        // later resolves would keep failing with network errors.
        LinkReaderRoutes.offline().set(true);
        try {
            assertEquals(ResolveError.ErrorCode.NETWORK_ERROR, ((ResolveError) resolve("wm-url")).getErrorFromStatusCode());
        } finally {
            LinkReaderRoutes.offline().set(false);
        }
    }

    @Test
    public void validatorRejectsAnUnsupportedLayoutVersion() throws Exception {
        // The LayoutPayoff is built directly from the translated JSON, with no network involved,
        // so the validator is tested on its own.
        LayoutPayoff layoutPayoff = LayoutPayoff.fromLppPayoff(
                (LppRichPayoff) PayoffTranslator.getPayoff(richPayoff(2)), null);
        try {
            new RichPayoffValidator().validatePayoff(layoutPayoff);
            fail();
        } catch (UnsupportedRichPayoffVersionException expected) {
            // The exception message names the rejected layout version, "2".
            assertTrue(expected.getMessage().contains("2"));
        }
    }
}
