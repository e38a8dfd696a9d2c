/*
 * Runs StarterActivity with no licensed context, with a share link to a channel, and with links it
 * cannot read. setUp clears the DataManager singleton so each start builds its own. Behind the
 * check the start works asynchronously, so tracking() waits for the screen to finish and then
 * reads the CustomTrackingActivity intent it started. A test is licensed only if it calls
 * behindLicence; tearDown clears that and restores redirect following.
 */
package com.rentatix.rentatix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.ShadowManagedDialogs;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix4.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The older version's start screen: without the licensed context it shows its splash and ends in its start error; behind the check it
 * shows the first-time guide to a new user, subscribes to the channel of the share link it was opened with and
 * goes on to the AR screen, and a link it cannot read is told before it goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class StarterActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        // Clearing the singleton makes each start build its own DataManager.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        HttpURLConnection.setFollowRedirects(true);
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void withoutTheLicensedContextAReturningUsersStartShowsTheSplashAndEndsInItsError() throws Exception {
        // The stored user name and the seen flag for the main guide set the preferences up as for
        // a returning user.
        app.getSharedPreferences("Rentatix", 0).edit().putString("UserName", "returning").commit();
        app.getSharedPreferences("rentatixPrefs", 0).edit().putInt("rentatixSeenNewFirstTimeGuide_mainGuide", 1).commit();
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        assertNotNull(((ImageView) starter.findViewById(R.id.rentatix_splashImage1)).getDrawable());
        // With no behindLicence call the start cannot go on and shows its start error through the
        // managed dialog shadow.
        assertEquals(app.getString(R.string.rentatix_start_error), Screens.customDialogMessage());
        assertTrue(starter.isFinishing());
    }

    @Test
    public void aNewUserSeesTheGuideIsSubscribedToTheSharedChannelAndGoesOnToTracking() throws Exception {
        RentatixContext context = AppTestSupport.behindLicence(app);
        // The SDK is signed in so it can create a public channel for the new guest to subscribe
        // to.
        Sdk.signIn(context);
        String channel = Sdk.create(context, ChannelPrivacy.Public).channel;
        // The subscribe URI is Base64-encoded without line wraps and becomes the path of an http
        // share link.
        String share = Base64.encodeToString(("rentatix://share?action=subscribe&channelid=" + channel)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        StarterActivity starter = start(Uri.parse("http://share.host.example/" + share));
        // No preferences are stored here, so the first-time guide shows.
        assertEquals(View.VISIBLE, starter.findViewById(R.id.rentatix_ftg).getVisibility());
        Intent tracking = tracking(starter);
        // 501 is the transition extra the starter puts on its intent to the AR screen.
        assertEquals(501, tracking.getIntExtra("transition", 0));
        String guest = DataManager.getInstance().getSessionManager().getUserId();
        // The subscriptions documents are keyed by user id, then by channel id.
        assertTrue(Sdk.serverDocs("subscriptions").get(guest).containsKey(channel));
    }

    @Test
    public void aLinkThatCannotBeReadIsToldAndTheStartGoesOn() throws Exception {
        AppTestSupport.behindLicence(app);
        // Three links: a Base64 share whose action is install, an http link with no path, and an
        // opaque rentatix URI.
        for (String link : new String[] {"rentatix://" + Base64.encodeToString(
                "rentatix://share?action=install".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "http://share.host.example", "rentatix:x"}) {
            StarterActivity starter = start(Uri.parse(link));
            // The link is the assertion message, so a failure names which one was misread.
            assertEquals(link, app.getString(R.string.rentatix_receivedSharedAnywhereFailure), Screens.customDialogMessage());
            // After the failure message the start still goes on to the AR screen.
            tracking(starter);
        }
    }

    private static StarterActivity start(Uri link) {
        // ACTION_VIEW with the link as data, the way a share link opens the app.
        return Robolectric.buildActivity(StarterActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
    }

    /** The AR screen that the start screen opens as it finishes. */
    private static Intent tracking(StarterActivity starter) throws InterruptedException {
        // The start finishes only after its asynchronous work, so finishing is polled before the
        // started intent is read.
        Screens.until("the AR screen", starter::isFinishing);
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(CustomTrackingActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
