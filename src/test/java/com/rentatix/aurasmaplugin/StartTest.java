/*
 * Checks the start from the launcher without the licence check passed, and the launcher's own
 * failure paths. The first test follows the launch intent to SplashActivity and waits for the
 * startup-failed dialog; pressing its button finishes the splash. The second test checks that a
 * malformed share link is still forwarded to the splash, carrying the channel error extra. The
 * third test uses a device without GLES 2 and checks that the launcher starts nothing and shows
 * its own error dialog instead.
 */
package com.rentatix.aurasmaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatix.aurasmaplugin.util.ShareUrlHelper;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start, from the manifest's launcher, ends in the splash's error for the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Undoes any licence state, so the following test classes start from a clean state.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void theLauncherOpensTheSplashWhichFailsOnTheRefusedLicence() throws Exception {
        Application app = AppTestSupport.device(0x20000);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), main.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        // The launcher hands straight on to the splash and finishes itself.
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The splash image is set when the screen is created, before the licence check has
        // answered.
        assertNotNull(((ImageView) splash.findViewById(R.id.rentatix_splashImage1)).getDrawable());
        // The refused licence is reported asynchronously, so the test waits until a dialog exists.
        AppTestSupport.await("the error", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rentatix_startup_failed),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString().split("\n")[0]);
        // On failure the splash must not start any next screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler finishes the activity through posted work, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aMalformedShareLinkReachesTheSplashAsTheChannelError() {
        AppTestSupport.device(0x20000);
        // "rentatix:x" has no share action or parameters, so the launcher cannot parse it as a
        // share link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rentatix:x")).addCategory(Intent.CATEGORY_BROWSABLE);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        // The error travels to the splash as the value of SUBSCRIBE_CHANNEL_KEY rather than
        // stopping the launcher.
        assertEquals(ShareUrlHelper.SUBSCRIBE_CHANNEL_ERROR, splashIntent.getStringExtra(ShareUrlHelper.SUBSCRIBE_CHANNEL_KEY));
    }

    @Test
    @Config(shadows = ShadowManagedDialogs.class)
    public void withoutGles2TheLauncherShowsItsOwnError() {
        // 0x10000 reports GLES 1.0, below the 2.0 that the launcher requires.
        AppTestSupport.device(0x10000);
        // Built without an intent, since the GLES check fails before the intent is read.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error starting Rentatix", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }
}
