/*
 * Tests the screenshot screen and its share screen on a GLES 2.0 device with a logged-in guest,
 * starting from a blank 64 by 48 JPEG written under external storage. Saving copies the file's
 * bytes into Pictures, broadcasts a media-scanner intent for the copy and finishes. Sharing opens
 * a chooser with a Facebook entry and a Twitter entry. Running either entry's share screen uploads
 * one screenshot row to the stub server. It then moves on to FacebookPosting with a link ending in
 * that row's id, or to RentatixWebActivity with a Twitter share URL.
 */
package com.rentatix.aurasmaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.rentatix.aurasmaplugin.social.FacebookPosting;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.rentatix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;

/**
 * A screenshot is shown, saved to Pictures and scanned, or uploaded and shared on to the chosen network (taking it
 * in the viewfinder, watermarked, is in ViewfinderTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    private Application app;
    /**
     * The image file that every screenshot intent points to; setUp rewrites it before each test.
     */
    private File screenshot;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        // The context from behindLicence is put in place first, because the guest login uses it.
        AppTestSupport.guest(AppTestSupport.behindLicence(app));
        screenshot = new File(Environment.getExternalStorageDirectory(), "tmp/shot.jpg");
        screenshot.getParentFile().mkdirs();
        // A blank image is enough, because saving is checked only by comparing the copy's bytes
        // with this file's bytes.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", screenshot);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void savingCopiesTheScreenshotToPicturesAndScansIt() throws Exception {
        // The bytes are read before saving so that the copy in Pictures can be compared with them
        // exactly.
        byte[] bytes = Files.readAllBytes(screenshot.toPath());
        ScreenshotActivity shown = Robolectric.buildActivity(ScreenshotActivity.class, screenshotIntent()).setup().get();
        shown.findViewById(R.id.rentatix_saveScreenshotButton).performClick();

        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        assertArrayEquals(bytes, Files.readAllBytes(pictures[0].toPath()));
        // The media-scanner request is the most recent broadcast, and it must point at the copied
        // file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(pictures[0]), scan.getData());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void sharingUploadsTheScreenshotThenOpensFacebookPostingOrTheTwitterWebSharer() throws Exception {
        ScreenshotActivity shown = Robolectric.buildActivity(ScreenshotActivity.class, screenshotIntent()).setup().get();
        // the older version's own Twitter button, in the layout both screens share, is not shown here
        assertFalse(shown.findViewById(R.id.rentatix_shareTwitterButton).isShown());
        shown.findViewById(R.id.rentatix_shareButton).performClick();
        Intent chooser = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Facebook is the chooser's main intent and Twitter its first initial intent; each names
        // its network in the same extra.
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent twitter = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(ScreenshotShareActivity.FACEBOOK_NETWORK, facebook.getStringExtra(ScreenshotShareActivity.SCREENSHOT_SHARE_NETWORK));
        assertEquals(ScreenshotShareActivity.TWITTER_NETWORK, twitter.getStringExtra(ScreenshotShareActivity.SCREENSHOT_SHARE_NETWORK));

        // The screenshots table is created as an insertion-ordered synchronized map if the server
        // has none yet.
        Map<String, Map<String, Object>> screenshots = ReplacementServer.table("content.screenshots",
                () -> Collections.synchronizedMap(new LinkedHashMap<>()));
        // Counting beforehand means the new row is found by position, whatever rows were uploaded
        // earlier.
        int before = screenshots.size();
        Intent posting = share(facebook);
        assertEquals(FacebookPosting.class.getName(), posting.getComponent().getClassName());
        assertEquals(before + 1, screenshots.size());
        // Insertion order puts the row from this upload at index before.
        Map<String, Object> uploaded = new ArrayList<>(screenshots.values()).get(before);
        // The uploaded aura ids come from the second list given to ScreenshotInfo in the intent.
        assertEquals(List.of("aura-1"), uploaded.get("auraIds"));
        String link = posting.getStringExtra(FacebookPosting.POSTING_URL_KEY);
        assertTrue(link.endsWith("id=" + uploaded.get("id")));

        Intent sharer = share(twitter);
        assertEquals(RentatixWebActivity.class.getName(), sharer.getComponent().getClassName());
        String text = app.getString(R.string.rentatix_twitterscreenshottext, app.getString(R.string.app_name)) + "!";
        assertTrue(sharer.getStringExtra("webUrl").startsWith("http://www.twitter.com/share/?text="
                + URLEncoder.encode(text, "UTF-8") + "&url=https://"));
    }

    /**
     * The intent carries a ScreenshotInfo holding one event id and one aura id, plus the path of
     * the image written in setUp.
     */
    private Intent screenshotIntent() {
        return new Intent(app, ScreenshotActivity.class)
                .putExtra(ScreenshotActivity.SCREENSHOT_INFO_KEY, new ScreenshotInfo(Collections.singletonList("event-1"),
                        Collections.singletonList("aura-1"), null))
                .putExtra(ScreenshotActivity.SCREENSHOT_FILEPATH_PARCEL_NAME, screenshot.getPath());
    }

    /** Runs the share screen the chooser's entry opens; returns what it goes on to. */
    private Intent share(Intent entry) throws Exception {
        // The share screen uploads and finishes by itself; waiting for it to finish means the
        // upload is done before the next start is read, and a missing start fails the assertion.
        ScreenshotShareActivity share = Robolectric.buildActivity(ScreenshotShareActivity.class, entry).setup().get();
        AppTestSupport.await("the upload", share::isFinishing);
        ShadowActivity shadow = shadowOf(share);
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
