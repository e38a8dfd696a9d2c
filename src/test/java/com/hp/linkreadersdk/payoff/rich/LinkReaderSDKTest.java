/*
 * Checks SDK start-up against the stub server. The resolver and stegasis domain lists are seeded
 * first, and initializing the SDK must store both lists in preferences. A second initialize must
 * keep the same object graph, that graph must fill a new PayloadInspector's injected fields, and
 * the chosen LPP stack must come back from preferences both as a display name and as the enum.
 */
package com.hp.linkreadersdk.payoff.rich;

import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.hp.linkreadersdk.api.LPPType;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;
import com.hp.linkreadersdk.utils.LinkReaderPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import stubserver.LinkReaderRoutes;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LinkReaderSDKTest {

    @Test
    public void initializeBuildsTheGraphOnceAndDownloadsTheQrDomains() throws Exception {
        ReplacementServer.start();
        // The route collections are cleared before being filled so that domains already in them
        // cannot show up in the exact set comparisons below.
        LinkReaderRoutes.resolverDomains().clear();
        LinkReaderRoutes.resolverDomains().addAll(Arrays.asList("lpp.example", "links.example"));
        LinkReaderRoutes.stegasisDomains().clear();
        LinkReaderRoutes.stegasisDomains().add("stegasis.example");

        final Context context = LinkReaderTestSupport.initializeSdk();
        Object graph = LinkReaderSDK.getObjectGraph();
        // The domain lists arrive asynchronously, so the preference assertions only run once the
        // checker reports them as available.
        LinkReaderTestSupport.await(() -> DomainPayoffChecker.domainsAvailable(context));
        assertEquals(new HashSet<>(Arrays.asList("lpp.example", "links.example")),
                LinkReaderPreferences.getLppResolverDomains(context));
        assertEquals(new HashSet<>(Arrays.asList("stegasis.example")), LinkReaderPreferences.getStegasisDomains(context));

        // Calling initialize again must not rebuild the graph; assertSame compares identity, so an
        // equal but new graph would fail.
        LinkReaderSDK.initialize(context);
        assertSame(graph, LinkReaderSDK.getObjectGraph());

        PayloadInspector inspector = LinkReaderSDK.inject(new PayloadInspector());
        assertNotNull(inspector.mimeTypeResolver);
        assertNotNull(inspector.iconRepositoryService);

        // STAGING is stored and then read back two ways: as the display string "Staging" and as
        // the enum parsed from preferences.
        LinkReaderSDK.setLppStack(context, LPPType.STAGING);
        assertEquals("Staging", LinkReaderSDK.getLppStack(context));
        assertEquals(LPPType.STAGING, LPPType.fromPreferences(context));
    }
}
