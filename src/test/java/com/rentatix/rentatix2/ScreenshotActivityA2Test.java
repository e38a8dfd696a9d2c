/*
 * Covers ScreenshotActivityA2's save and Twitter paths with a 200x100 black JPEG written to the
 * cache directory in setUp. Each test passes its path to the activity through intent extras, along
 * with an aura id. The save test decodes the file written to Pictures and samples its pixels, so
 * it needs native graphics. The Twitter test launches the session first, takes the upload as the
 * newest screenshot document on the server and checks the tweet link built from its id. launch is
 * also used by CustomTrackingActivityTest's setUp.
 */
package com.rentatix.rentatix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.ShadowManagedDialogs;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The older version's screenshot screen, behind the licence check: saved with its watermark to Pictures for the
 * media scanner, or uploaded to the content server and shared on Twitter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ScreenshotActivityA2Test {

    private Application app;
    /**
     * Rewritten before each test, so every test starts from the same black image.
     */
    private File screenshot;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        AppTestSupport.behindLicence(app);
        // The singleton is cleared and rebuilt for this application, so no session from another
        // test carries over.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        DataManager.init(app);
        screenshot = new File(app.getCacheDir(), "shot.jpg");
        // A new TYPE_INT_RGB image is all black, so any bright pixel in the saved file comes from
        // the watermark.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", screenshot);
    }

    @After
    public void tearDown() throws Exception {
        HttpURLConnection.setFollowRedirects(true);
        AppTestSupport.behindLicence(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savingWatermarksTheScreenshotIntoPicturesAndTellsTheMediaScanner() throws Exception {
        ScreenshotActivityA2 screen = open("aura-1");
        assertNotNull(((ImageView) screen.findViewById(R.id.rentatix_screenshotBitmap)).getDrawable());
        screen.findViewById(R.id.rentatix_saveScreenshotButton).performClick();

        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // The save must write exactly one file to Pictures.
        assertEquals(1, pictures.length);
        Bitmap saved = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(200, saved.getWidth());
        // the half-white watermark is stretched over the screenshot's width, along its bottom
        assertTrue(Integer.toHexString(saved.getPixel(100, 5)), (saved.getPixel(100, 5) & 0xff) < 24);
        // The low byte of an ARGB pixel is blue. Near 0 at y=5 means the top still shows the black
        // screenshot; near 128 at y=95 means half-white over black. The margin of 24 allows for
        // JPEG loss.
        assertTrue(Integer.toHexString(saved.getPixel(100, 95)), Math.abs((saved.getPixel(100, 95) & 0xff) - 128) < 24);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the media scanner request, and its data path is the saved file's.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(pictures[0].getPath(), broadcasts.get(broadcasts.size() - 1).getData().getPath());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twitterUploadsTheScreenshotAndSharesItsLink() throws Exception {
        // The upload needs a signed-in session, so the session is launched first.
        launch(app);
        Map<String, Map<String, Object>> screenshots = Sdk.serverDocs("screenshots");
        // The upload is later taken at index before among the documents' values, which relies on
        // the map keeping insertion order.
        int before = screenshots.size();
        ScreenshotActivityA2 screen = open("aura-2");
        assertTrue(screen.findViewById(R.id.rentatix_shareTwitterButton).isShown());
        screen.findViewById(R.id.rentatix_shareTwitterButton).performClick();
        // The upload runs in the background; the screen finishing marks it done.
        AppTestSupport.await("the upload", screen::isFinishing);

        Map<String, Object> uploaded = new ArrayList<>(screenshots.values()).get(before);
        // The upload carries the aura id given to the screen, as a one-element list.
        assertEquals(List.of("aura-2"), uploaded.get("auraIds"));
        Intent tweet = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        String link = "https://phone.vendor.example/image/preview?id=" + uploaded.get("id");
        // The share text is the preview link built from the uploaded document's id, URL-encoded as
        // UTF-8.
        assertEquals("http://www.twitter.com/share/?text=" + URLEncoder.encode(link, "UTF-8"), tweet.getDataString());
    }

    private ScreenshotActivityA2 open(String auraId) {
        // The screen reads its image from screenshotFilePath and its aura from auraId.
        Intent intent = new Intent(app, ScreenshotActivityA2.class).putExtra("screenshotFilePath", screenshot.getPath())
                .putExtra("auraId", auraId);
        return Robolectric.buildActivity(ScreenshotActivityA2.class, intent).setup().get();
    }

    /** Starts the older version as its start screen does: its session signs in, as a new guest. */
    static void launch(Application app) throws Exception {
        AtomicReference<Object> launched = new AtomicReference<>();
        // The callback stores the session on success and the error otherwise, so waiting for
        // non-null covers both outcomes.
        DataManager.init(app).launch(null, (session, error) -> launched.set(error == null ? session : error));
        AppTestSupport.await("the launch", () -> launched.get() != null);
        assertNotNull(DataManager.getInstance().getSessionManager().getUserId());
        // Identity check: success means the callback handed back the session manager DataManager
        // holds; on failure the message is the error's text.
        assertTrue(String.valueOf(launched.get()), launched.get() == DataManager.getInstance().getSessionManager());
    }
}
