/*
 * Plays a recording in VideoPlayback and follows its share button through SaveFileActivity. The
 * test writes a small video file to the external cache and opens the player on it. It clicks the
 * share button that the player adds to its MediaController and takes the save intent from the
 * chooser's initial intents, then runs SaveFileActivity on it. It checks that the file moved to
 * the public Movies folder and was passed to the media scan. Finally it returns the save's result
 * to the player and checks the toast and the single share usage recorded in the SDK's database.
 */
package com.rentatix.aurasmaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.ScreenshotInfo;
import com.rentatix.aurasmasdk.usage.Usage;
import com.rentatix.rentatix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A recording plays, is saved to Movies through the share chooser and the share is counted. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The device's media provider: records the files it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider recorded through the class; the test
         * reads only the first entry.
         */
        static final List<String> SCANNED = new ArrayList<>();

        /**
         * Media-scan requests that reach this provider arrive as call(), with the scanned file's
         * path in arg; the test compares that path with the saved movie's absolute path.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records each path it is given and returns no result.
            SCANNED.add(arg);
            return null;
        }

        /**
         * Returning true lets Robolectric finish creating the provider.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other operations are not used by the test, so they answer with null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Undoes the licence setup made in the test.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aRecordingPlaysIsSavedToMoviesAndItsShareIsCounted() throws Exception {
        Application app = AppTestSupport.device(0x20000);
        RentatixContext context = AppTestSupport.behindLicence(app);
        // Registering under MediaStore.AUTHORITY makes the media store's calls from the app reach
        // this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File video = new File(app.getExternalCacheDir(), "recording.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The ScreenshotInfo passed here carries the aura id that the usage record is checked for
        // at the end.
        Intent intent = new Intent(app, VideoPlayback.class).putExtra(VideoPlayback.VIDEO_LOCATION_KEY, video.getPath())
                .putExtra(VideoPlayback.USAGE_INFO, new ScreenshotInfo(Collections.singletonList("event-1"),
                        Collections.singletonList("aura-1"), null));
        VideoPlayback playback = Robolectric.buildActivity(VideoPlayback.class, intent).setup().get();
        VideoView view = playback.findViewById(R.id.VideoPlaybackView);
        // The player must have handed the file's path to the VideoView and started playing it at
        // once.
        assertEquals(video.getPath(), shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        // the share button the controller adds beside its own
        MediaController controller = ReflectionHelpers.getField(view, "mMediaController");
        // Reached by reflection, because the controller is held only inside the VideoView.
        controller.getChildAt(controller.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(playback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The save is offered as the chooser's first extra intent, next to the plain share.
        Intent save = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];

        SaveFileActivity saving = Robolectric.buildActivity(SaveFileActivity.class, save).setup().get();
        // RESULT_OK means the move succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(saving).getResultCode());
        // The recording is moved rather than copied, so the cache file must be gone.
        assertFalse(video.exists());
        File[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // Exactly one file: the Movies folder holds nothing else on the fresh device.
        assertEquals(1, movies.length);
        // The scan is requested asynchronously, so the test waits for the provider to record it.
        AppTestSupport.await("the media scan", () -> !MediaProvider.SCANNED.isEmpty());
        assertEquals(movies[0].getAbsolutePath(), MediaProvider.SCANNED.get(0));

        // Passes the saver's result intent back to the player, as Android would after the chooser.
        shadowOf(playback).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(saving).getResultIntent());
        // On that result the player finishes, shows the saved-to-Movies toast and records the
        // share.
        assertTrue(playback.isFinishing());
        assertEquals(app.getString(R.string.rentatix_saved_to_movies, Environment.DIRECTORY_MOVIES),
                ShadowToast.getTextOfLatestToast());
        List<Usage> usages = context.getDatabase().queryAll(Usage.class);
        assertEquals(1, usages.size());
        // The event's aura id comes from the ScreenshotInfo given to the player.
        assertEquals("3007", usages.get(0).getUsageAsJSON().getString("eventType"));
        assertEquals("aura-1", usages.get(0).getUsageAsJSON().getJSONObject("eventData").getJSONArray("auraId").get(0));
    }
}
