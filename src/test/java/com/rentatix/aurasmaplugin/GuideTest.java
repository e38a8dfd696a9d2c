/*
 * Walks the first-time guide while it carries a channel to subscribe to. Each guide page is paged
 * to and its title looked for among the pager's children. The login, create-account and skip
 * buttons each start LoginActivity for a result that carries the channel. Skip is played out by
 * running the real LoginActivity as a guest and feeding its result back. The guide then finishes,
 * opens the organiser, toasts the subscription, and the server's subscriptions table holds the
 * channel for the guest.
 */
package com.rentatix.aurasmaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginActivity;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.organiser.OrganiserFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The first-time guide: its pages, and its choices on to the login screen and the organiser with a shared channel. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private Application app;
    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Passing null takes the held context away again, so the next test starts with none.
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void thePagesPageThroughAndEachChoiceForwardsTheChannelThenTheOrganiserOpensSubscribed() throws Exception {
        // Content is created under a signed-in user to get a shared channel. The user then logs
        // out, so the guide runs signed out and the skip path has to log a guest in.
        Sdk.signIn(context);
        Sdk.Content shared = Sdk.create(context);
        Sdk.<Void>result(handler -> AuthService.getService(context).logout(handler));

        Intent intent = new Intent(app, FirstTimeGuideActivity.class).putExtra("subscribeChannel", shared.channel);
        // setup() takes the activity through create, start and resume before the pager is looked
        // up.
        ActivityController<FirstTimeGuideActivity> controller = Robolectric.buildActivity(FirstTimeGuideActivity.class, intent).setup();
        FirstTimeGuideActivity guide = controller.get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        for (FirstTimeGuideEnum page : FirstTimeGuideEnum.values()) {
            pager.setCurrentItem(page.ordinal());
            // With a condition that is already true, await only idles the main looper once, which
            // is enough for the pager to lay out the selected page.
            AppTestSupport.await("the page", () -> true);
            assertEquals(page.ordinal(), pager.getCurrentItem());
            // Titles are searched among the pager's children because only the pages it currently
            // holds exist as views.
            assertTrue(shows(pager, app.getString(page.getTitleResId())));
        }

        guide.findViewById(R.id.login).performClick();
        Intent login = shadowOf(guide).getNextStartedActivityForResult().intent;
        // The defaults are the opposite of the expected values, so an extra that is missing fails:
        // login hides the new-user form and offers the guest button.
        assertFalse(login.getBooleanExtra(LoginActivity.LOGIN_SHOW_NEW_USER, true));
        assertTrue(login.getBooleanExtra(LoginActivity.SHOW_GUEST_BUTTON, false));
        assertEquals(shared.channel, login.getStringExtra("subscribeChannel"));
        // After a cancelled login and a pause and resume, the guide is recorded as shown in its
        // own preferences.
        shadowOf(guide).receiveResult(login, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertTrue(app.getSharedPreferences(FirstTimeGuideActivity.SHOWN_GUIDE, 0).getBoolean(FirstTimeGuideActivity.SHOWN_GUIDE, false));

        guide.findViewById(R.id.create_account).performClick();
        Intent register = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertTrue(register.getBooleanExtra(LoginActivity.LOGIN_SHOW_NEW_USER, false));
        assertEquals(shared.channel, register.getStringExtra("subscribeChannel"));
        shadowOf(guide).receiveResult(register, Activity.RESULT_CANCELED, null);
        controller.pause().resume();

        guide.findViewById(R.id.skip).performClick();
        Intent skip = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(shared.channel, skip.getStringExtra("subscribeChannel"));
        // The real LoginActivity is run from the skip intent; it logs a guest in and finishes by
        // itself, which the next line waits for.
        LoginActivity guest = Robolectric.buildActivity(LoginActivity.class, skip).setup().get();
        AppTestSupport.await("the guest", guest::isFinishing);
        // The guest screen's result code and data are handed back to the guide, as the framework
        // would on return.
        shadowOf(guide).receiveResult(skip, shadowOf(guest).getResultCode(), shadowOf(guest).getResultIntent());
        AppTestSupport.await("the organiser", guide::isFinishing);
        assertEquals(OrganiserFragmentActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The toast names the channel as "Channel " followed by the shared content's word.
        assertEquals(app.getString(R.string.rentatix_channelsubscribetext, "Channel " + shared.word), ShadowToast.getTextOfLatestToast());
        assertTrue(Sdk.serverDocs("subscriptions").get(AuthService.getService(context).getUserId()).containsKey(shared.channel));
    }

    /**
     * True when any child currently in the pager has a title view whose text equals the given
     * title; children without a title view are skipped.
     */
    private static boolean shows(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
