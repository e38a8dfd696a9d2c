/*
 * Checks two web views on Robolectric's ShadowWebView, which records loads and history without a
 * real browser. The first is an Html5WebView wrapped in its top bar inside a plain activity, with
 * a page registered on the replacement server. The test calls loadUrl, pushes each entry to the
 * shadow's history itself, then idles the main looper so the bar's buttons can be checked against
 * that history. A TranslatedWebView is then loaded and its link handling and matrix are checked.
 */
package com.rentatix.rentatix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.trackingar.Html5WebView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.LinkReaderRoutes;
import stubserver.ReplacementServer;

/**
 * The older version's web views: Html5WebView loads the replacement server's pages under its top bar, whose back
 * and forward follow the history and whose done is the host's; TranslatedWebView loads a page and keeps the links
 * it follows inside.
 */
@RunWith(RobolectricTestRunner.class)
public class OldWebViewsTest {

    /**
     * Only ONE gets a body on the replacement server; TWO is loaded and navigated to but never
     * fetched.
     */
    private static final String ONE = "https://www.pages-host.example/one.html";
    private static final String TWO = "https://www.pages-host.example/two.html";

    @Test
    public void html5PagesGoBackForwardAndDoneAndTheTranslatedViewKeepsItsLinks() throws Exception {
        ReplacementServer.start();
        // The route is keyed by path alone; the array holds the content type first and the body
        // bytes second.
        LinkReaderRoutes.pages().put("/one.html", new Object[] {"text/html", "<html>one</html>".getBytes(StandardCharsets.UTF_8)});
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Html5WebView web = new Html5WebView(host);
        host.setContentView(web.getWrapper());
        ShadowWebView shadow = shadowOf(web);
        // Makes the shadow run the client's page-load callbacks on each loadUrl, as after a real
        // successful load.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(ONE);
        // The shadow's loadUrl does not add history, so each entry is pushed by hand; without
        // this, back would stay disabled after TWO.
        shadow.pushEntryToHistory(ONE);
        // the browser's part: the page it asks for is the server's
        assertEquals("<html>one</html>", IOUtils.toString(new URL(shadow.getLastLoadedUrl()), StandardCharsets.UTF_8));
        // Runs whatever the view posted to the main thread before the buttons' enabled states are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.findViewById(R.id.rentatix_web_topbar_back).isEnabled());

        web.loadUrl(TWO);
        shadow.pushEntryToHistory(TWO);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.findViewById(R.id.rentatix_web_topbar_back).isEnabled());
        assertFalse(host.findViewById(R.id.rentatix_web_topbar_forward).isEnabled());
        // Back moves the shadow's history index to ONE, which getUrl then reports.
        host.findViewById(R.id.rentatix_web_topbar_back).performClick();
        assertEquals(ONE, web.getUrl());
        // a page shown from the history reports its progress too
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        host.findViewById(R.id.rentatix_web_topbar_forward).performClick();
        assertEquals(TWO, web.getUrl());
        // An AtomicBoolean gives the listener lambda a flag it can set.
        AtomicBoolean done = new AtomicBoolean();
        web.setDoneListener(view -> done.set(true));
        host.findViewById(R.id.rentatix_web_topbar_done).performClick();
        assertTrue(done.get());

        TranslatedWebView translated = new TranslatedWebView(host, null);
        translated.loadPage(ONE);
        // The WebView sits inside the translated view's hierarchy and is found there rather than
        // being the view itself.
        WebView inner = AppTestSupport.find(translated, WebView.class);
        assertEquals(ONE, shadowOf(inner).getLastLoadedUrl());
        // False from shouldOverrideUrlLoading lets the inner WebView load TWO itself, so followed
        // links stay inside.
        assertFalse(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, TWO));
        // the matrix values given place what it draws
        float[] values = {1, 0, 30, 0, 1, 40, 0, 0, 1};
        translated.applyMatrixValues(values);
        float[] drawn = new float[9];
        translated.drawMatrix.getValues(drawn);
        // A zero delta demands exactly the values given.
        assertArrayEquals(values, drawn, 0f);
    }
}
