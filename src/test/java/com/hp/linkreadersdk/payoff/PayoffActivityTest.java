/*
 * Runs the payoff screen end to end against the replacement server. setUp registers pages and
 * watermark payoffs on the server: a Base64 rich layout, a plain URL, an HTML label and an
 * incomplete sqr payoff. It also removes wm-gone, so that id has no payoff. Each test opens
 * PayoffActivity with the intent a scan would produce, waits for the activity it starts and often
 * opens that one to inspect its views. The static helpers open, nextStarted and awaitDialog are
 * shared with the coin and dialog tests.
 */
package com.hp.linkreadersdk.payoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.activity.SecureLabelWebViewActivity;
import com.hp.linkreadersdk.activity.WebViewActivity;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;
import com.hp.linkreadersdk.scan.ScanEntryFacade;
import com.hp.linkreadersdk.widget.CoinsLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import stubserver.LinkReaderRoutes;

@RunWith(RobolectricTestRunner.class)
public class PayoffActivityTest {
    /**
     * Base URL of the page host; the layout, the routes and the assertions all build their URLs
     * from it.
     */
    public static final String PAGES = "https://www.pages-host.example";
    /** A 1x1 PNG. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * An image content labelled Spring sale plus two actions, so the screen should show that
     * title, the sale.png bitmap and two coins.
     */
    private static final String LAYOUT = "{\"version\":1,\"data\":{\"content\":{\"label\":\"Spring sale\",\"type\":\"image\","
            + "\"data\":{\"URL\":\"" + PAGES + "/sale.png\"}},\"actions\":[{\"type\":\"webpage\",\"data\":"
            + "{\"URL\":\"" + PAGES + "/sale.html\"}},{\"type\":\"sms\",\"data\":{\"number\":\"5550100\",\"message\":\"hi\"}}]}}";

    /**
     * Intent the first screen started, kept so the test can open or inspect the second step.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        // offline is a shared server flag; it is reset here and in tearDown so that a test which
        // sets it cannot leak into the next.
        LinkReaderRoutes.offline().set(false);
        LinkReaderRoutes.stegasisDomains().clear();
        // Both domain lists start empty; the URL test adds to them step by step.
        LinkReaderRoutes.resolverDomains().clear();
        LinkReaderRoutes.pages().put("/sale.png", new Object[] {"image/png", PNG});
        // The page has both og:title and a different <title>, so the preview assertion can tell
        // that og:title is the one shown.
        LinkReaderRoutes.pages().put("/landing.html", new Object[] {"text/html; charset=UTF-8", ("<html><head>"
                + "<meta property=\"og:title\" content=\"Landing page\"><meta property=\"og:image\" content=\""
                + PAGES + "/sale.png\"><title>ignored</title></head><body>hi</body></html>").getBytes(StandardCharsets.UTF_8)});
        String rich = Base64.encodeToString(LAYOUT.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        LinkReaderRoutes.payoffs().put("wm-rich", "{\"richPayoff\":{\"version\":\"7\",\"private\":"
                + "{\"content-type\":\"application/json\",\"data\":\"" + rich + "\"}}}");
        LinkReaderRoutes.payoffs().put("wm-url", "{\"URL\":\"" + PAGES + "/landing.html\"}");
        LinkReaderRoutes.payoffs().put("wm-html", "{\"type\":\"HTML\",\"host\":\"" + PAGES + "\",\"base64EncodedHtml\":\""
                + Base64.encodeToString("<p>Label</p>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}");
        LinkReaderRoutes.payoffs().put("wm-sqr-incomplete", "{\"type\":\"sqr\"}");
        // Removed so that wm-gone has no payoff on the server, which the error test relies on.
        LinkReaderRoutes.payoffs().remove("wm-gone");
    }

    @After
    public void tearDown() {
        LinkReaderRoutes.offline().set(false);
    }

    /** The intent the scan screen starts for a watermark, with its history entry. */
    public static Intent forWatermark(String id) {
        // Builds the watermark intent with the factory and attaches a scan history entry, stored
        // as offline data for this id.
        return LinkReaderSDK.getObjectGraph().get(PayoffIntentFactory.class).fromWatermarkId(id).putExtra(
                PayoffActivity.PARTIAL_SCAN_ENTRY, ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry("Offline scan", PayloadSource.WATERMARK, id));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity the screens start. */
    public static Intent nextStarted() throws InterruptedException {
        // A one-element array lets the lambda hand out the intent it finds; getNextStartedActivity
        // removes the intent from the queue, so each one is returned once.
        Intent[] next = new Intent[1];
        LinkReaderTestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    public static AlertDialog awaitDialog() throws InterruptedException {
        LinkReaderTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void updateDomains() throws InterruptedException {
        // Asks the downloader to fetch the domain lists again and waits for isUpdated, so domains
        // just added to the routes apply to the next scan.
        QRCodeResolverDomainDownloader downloader = LinkReaderSDK.getObjectGraph().get(QRCodeResolverDomainDownloader.class);
        downloader.dispatchUpdateDomainsTask();
        LinkReaderTestSupport.await(downloader::isUpdated);
    }

    @Test
    public void richPayoffShowsTitleImageAndCoins() throws Exception {
        open(PayoffActivity.class, forWatermark("wm-rich"));
        // The first screen resolves the watermark and starts a second PayoffActivity carrying the
        // result; that intent is opened next to check the rendering.
        started = nextStarted();
        assertEquals(PayoffActivity.class.getName(), started.getComponent().getClassName());

        PayoffActivity shown = open(PayoffActivity.class, started);
        TextView title = shown.findViewById(R.id.payoff_title);
        CoinsLayout coins = shown.findViewById(R.id.coins_container);
        ImageView image = shown.findViewById(R.id.payoff_image);
        // The image arrives in the background, so the test waits for a bitmap drawable rather than
        // checking at once.
        LinkReaderTestSupport.await(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable);
        assertEquals("Spring sale", title.getText().toString());
        assertEquals(2, coins.getChildCount());
    }

    @Test
    public void urlPayoffsOpenTheWebViewOrThePreview() throws Exception {
        // A watermark's URL goes to the web view, by way of a second payoff screen.
        open(PayoffActivity.class, forWatermark("wm-url"));
        open(PayoffActivity.class, nextStarted());
        // The second screen passes the URL on to WebViewActivity; its first content child is the
        // WebView.
        WebViewActivity web = open(WebViewActivity.class, nextStarted());
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PAGES + "/landing.html", shadowOf(view).getLastLoadedUrl());

        // A QR code on the resolver's domain resolves to the page, which is previewed.
        LinkReaderRoutes.resolverDomains().add("lookup.api-host.example");
        updateDomains();
        String code = "https://lookup.api-host.example/qr/1";
        LinkReaderRoutes.payoffs().put(code, "{\"URL\":\"" + PAGES + "/landing.html\"}");
        // The QR intent comes from fromUri and gets its own offline history entry, with source
        // QR_CODE.
        open(PayoffActivity.class, LinkReaderSDK.getObjectGraph().get(PayoffIntentFactory.class).fromUri(code).get().putExtra(
                PayoffActivity.PARTIAL_SCAN_ENTRY, ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry("Offline scan", PayloadSource.QR_CODE, code)));
        PayoffActivity preview = open(PayoffActivity.class, nextStarted());
        TextView title = preview.findViewById(R.id.previewTitle);
        ImageView image = preview.findViewById(R.id.previewImage);
        // The title and the og:image bitmap both fill in asynchronously, so the test waits for
        // both together.
        LinkReaderTestSupport.await(() -> "Landing page".equals(title.getText().toString())
                && image.getDrawable() instanceof BitmapDrawable);

        // Pages on the stegasis domains open in the web view at once.
        LinkReaderRoutes.stegasisDomains().add("pages-host.example");
        updateDomains();
        open(PayoffActivity.class, forWatermark("wm-url"));
        // With the page host listed as a stegasis domain, the first screen goes straight to the
        // web view, without the second payoff screen.
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void htmlPayoffOpensTheSecureLabelWebView() throws Exception {
        open(PayoffActivity.class, forWatermark("wm-html"));
        started = nextStarted();
        assertEquals(SecureLabelWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The HTML reaches the activity decoded, in the resultHTML extra, and is loaded with
        // loadDataWithBaseURL.
        assertEquals("<p>Label</p>", started.getStringExtra("resultHTML"));
        SecureLabelWebViewActivity web = open(SecureLabelWebViewActivity.class, started);
        assertEquals("<p>Label</p>", shadowOf((WebView) web.findViewById(R.id.secure_label_web_view)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void errorsEndInTheDialogs() throws Exception {
        Activity activity = open(PayoffActivity.class, forWatermark("wm-gone"));
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.link_no_longer_active_title), shadowOf(dialog).getTitle());
        dialog.dismiss();
        // Idling runs the dismissal's handling, after which the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // reset clears the last dialog, so awaitDialog waits for a new one instead of returning
        // the previous one.
        ShadowAlertDialog.reset();
        activity = open(PayoffActivity.class, forWatermark("wm-sqr-incomplete"));
        // An sqr payoff with no other fields must still end in a dialog; only its presence is
        // checked.
        assertNotNull(awaitDialog());

        ShadowAlertDialog.reset();
        // With the server reporting offline, even the valid wm-url payoff must end in the
        // no-internet dialog.
        LinkReaderRoutes.offline().set(true);
        activity = open(PayoffActivity.class, forWatermark("wm-url"));
        assertEquals(activity.getString(R.string.no_internet_connection_title), shadowOf(awaitDialog()).getTitle());
    }
}
