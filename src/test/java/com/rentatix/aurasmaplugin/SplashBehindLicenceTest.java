/*
 * Walks the program from its launcher through SplashActivity with the licence check passed, using
 * an app set up with AppTestSupport.device and behindLicence. One test follows a first run through
 * the guide and a guest login to the organiser, then starts again to check that the splash now
 * goes straight to the organiser's Explore page. The other test puts a channel on the replacement
 * server and opens a share link for it, then checks the toast and the user's subscriptions on the
 * server. Both tests reach the splash through startSplash, which also asserts that the manifest
 * sends the intent to LauncherActivity.
 */
package com.rentatix.aurasmaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Base64;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.LauncherActivity;
import com.rentatix.rentatix4.LoginActivity;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.ReplacementServer;

/** Behind the licence check the splash logs in and opens the organiser on Explore, subscribing first to a shared channel. */
@RunWith(RobolectricTestRunner.class)
public class SplashBehindLicenceTest {

    /**
     * Shared by both tests and by startSplash, which asks its package manager to resolve the
     * launch intents.
     */
    private Application app;
    /**
     * The SDK context that behindLicence returns; the channel test makes its guest with it.
     */
    private RentatixContext context;

    /**
     * Each test gets a fresh device and a passed licence check, so a run depends on no other
     * test's state.
     */
    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.device(0x20000);
        context = AppTestSupport.behindLicence(app);
    }

    /**
     * Passing null to behindLicence undoes the licence setup, so later test classes start from the
     * refused licence that StartTest expects.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aFirstRunGoesThroughTheGuideToAGuestThenTheNextStartLogsTheGuestIn() throws Exception {
        // With no guide flag stored yet, the first start must open FirstTimeGuideActivity.
        Intent guideIntent = startSplash(null);
        assertEquals(FirstTimeGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        FirstTimeGuideActivity guide = Robolectric.buildActivity(FirstTimeGuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.skip).performClick();
        // Skipping the guide starts the login for a result, with JUST_SKIP set, which asks for a
        // guest rather than the login form.
        Intent loginIntent = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertTrue(loginIntent.getBooleanExtra(LoginActivity.JUST_SKIP, false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The guest is made on background threads, so the test waits until the login finishes
        // itself.
        AppTestSupport.await("the guest", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Feeding the login's OK back to the guide is what makes the guide go on to the organiser.
        shadowOf(guide).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals(OrganiserFragmentActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // The second start sees the guide as shown and the guest as stored, so the splash skips
        // both and opens the organiser.
        Intent organiserIntent = startSplash(null);
        assertEquals(OrganiserFragmentActivity.class.getName(), organiserIntent.getComponent().getClassName());
        OrganiserFragmentActivity organiser = Robolectric.buildActivity(OrganiserFragmentActivity.class, organiserIntent).setup().get();
        // The pager's item 1 is the page the organiser opens on, which the class comment calls
        // Explore.
        assertEquals(1, ((ViewPager) organiser.findViewById(R.id.rentatix_fragmnet_pager)).getCurrentItem());
    }

    @Test
    public void aSharedChannelIsSubscribedToBeforeTheOrganiserOpens() throws Exception {
        AuthService auth = AppTestSupport.guest(context);
        // Marking the guide as shown makes the splash skip it, so the share link leads straight to
        // the organiser.
        app.getSharedPreferences(FirstTimeGuideActivity.SHOWN_GUIDE, 0).edit().putBoolean(FirstTimeGuideActivity.SHOWN_GUIDE, true).commit();
        Map<String, Object> channel = new LinkedHashMap<>();
        channel.put("id", "c0ffee");
        channel.put("rev", "1-a");
        channel.put("ownerId", "someone");
        channel.put("name", "Street Art");
        channel.put("privacy", "public");
        channel.put("isDefault", false);
        // The channel goes into the server's channels table under its id, so the subscribe request
        // for that id can find it.
        ReplacementServer.<Map<String, Map<String, Object>>>table("content.channels",
                () -> Collections.synchronizedMap(new LinkedHashMap<>())).put("c0ffee", channel);

        // The share link carries the rentatix URI Base64-encoded as its path; NO_WRAP keeps line
        // breaks out of the URL.
        String share = Base64.encodeToString("rentatix://share?action=subscribe&channelid=c0ffee".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        Intent organiserIntent = startSplash(Uri.parse("http://share.host.example/" + share));
        assertEquals(OrganiserFragmentActivity.class.getName(), organiserIntent.getComponent().getClassName());
        // The toast names the channel, so it proves that the server's record was read.
        assertEquals(app.getString(R.string.rentatix_channelsubscribetext, "Street Art"), ShadowToast.getTextOfLatestToast());
        // The subscription is checked on the server's documents for the guest's user id, not only
        // in the app.
        assertTrue(Sdk.serverDocs("subscriptions").get(auth.getUserId()).containsKey("c0ffee"));
    }

    /** Starts the program from its launcher, given a share link or none, and returns what the splash opens. */
    private Intent startSplash(Uri link) throws Exception {
        // With no link, the manifest's launch intent is used; with a link, it becomes a VIEW
        // intent marked BROWSABLE, as a browser would send it.
        Intent main = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo found = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        // Both kinds of intent must resolve to LauncherActivity, so this checks the manifest's
        // intent filters as well.
        assertEquals(LauncherActivity.class.getName(), found.name);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        // The splash works asynchronously and finishes itself once it has started its next screen.
        AppTestSupport.await("the splash to finish", splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }
}
