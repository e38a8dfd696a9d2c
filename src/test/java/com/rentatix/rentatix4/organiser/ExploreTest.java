/*
 * Builds stub-server state for the Explore grid, then checks what the grid loads. The channel
 * store is cleared, a first user's public channel is placed after nineteen public copies so it
 * ends the first page of twenty, and a second public channel falls on the next page. A second
 * sign-in creates a private aura that appears only after a pull to refresh. Tapping a public aura
 * opens the preview fragment, its channel name opens the channel page, and the search header opens
 * the search screen.
 */
package com.rentatix.rentatix4.organiser;

import static com.rentatix.rentatix4.Screens.cell;
import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.ChannelPrivacy;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Explore: the local auras and the public channels' auras, pull to refresh, an aura's preview and the search header. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        // Each test starts behind the licence with this context, and tearDown sets the licence
        // back to refused.
        context = Screens.behindLicence();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void theGridShowsPublicAurasThenSyncedOwnOnesAndAnAuraOpensItsPreview() throws Exception {
        // Only this test's channels are public on the server, so they are on Explore's first page.
        Sdk.serverDocs("channels").clear();
        Sdk.signIn(context);
        Sdk.Content shared = Sdk.create(context);
        // nineteen public channels without auras come first, so its channel ends the first page of twenty channels
        Map<String, Map<String, Object>> channels = Sdk.serverDocs("channels");
        // Taking the channel out and putting it back after the copies places it after them, as the
        // comment above requires.
        Map<String, Object> sharedChannel = channels.remove(shared.channel);
        for (int i = 0; i < 19; i++) {
            // Each copy keeps the shared channel's fields, including its privacy, but gets the id
            // "<channel>-0" through "<channel>-18", and no aura refers to these ids.
            Map<String, Object> empty = new LinkedHashMap<>(sharedChannel);
            empty.put("id", shared.channel + "-" + i);
            channels.put(shared.channel + "-" + i, empty);
        }
        channels.put(shared.channel, sharedChannel);
        // Created after the padding, this channel is the twenty-first, so its aura shows only if
        // Explore goes on to load a second page.
        Sdk.Content nextPage = Sdk.create(context);
        // The session is ended and a sign-in is made again before the private content is created.
        Sdk.<Void>result(handler -> AuthService.getService(context).logout(handler));
        Sdk.signIn(context);
        // A private channel is not among the public channels, so its aura can reach the grid only
        // as the user's own content after a sync.
        Sdk.Content own = Sdk.create(context, ChannelPrivacy.Private);

        OrganiserFragmentActivity organiser = Robolectric.buildActivity(OrganiserFragmentActivity.class).setup().get();
        View explore = organiser.findViewById(R.id.rentatix_explore_gridview);
        until("the public aura", () -> cell(explore, "Aura " + shared.word) != null);
        until("the next page's channel's aura", () -> cell(explore, "Aura " + nextPage.word) != null);
        // Before any refresh the own aura is absent, so its arrival below is caused by the
        // refresh.
        assertNull(withText(explore, "Aura " + own.word));
        SwipeRefreshLayout pull = organiser.findViewById(R.id.rentatix_explore_refresh_pull);
        // The layout gives no public way to fire its refresh listener, so the test reads the
        // private field mListener by reflection and calls it as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        until("the synced own aura", () -> cell(explore, "Aura " + own.word) != null);

        cell(explore, "Aura " + shared.word).performClick();
        // The preview is a fragment added under the tag "AuraPreview", and the test waits until
        // the fragment manager holds it.
        until("the preview", () -> organiser.getSupportFragmentManager().findFragmentByTag("AuraPreview") != null);
        Fragment preview = organiser.getSupportFragmentManager().findFragmentByTag("AuraPreview");
        // The channel name and the channel image load separately, so the test waits for both
        // before using the preview.
        until("the preview's channel and image", () -> withText(preview.getView(), "Channel " + shared.word) != null
                && ((ImageView) preview.getView().findViewById(R.id.rentatix_aura_preview_channel_image)).getDrawable() != null);
        withText(preview.getView(), "Channel " + shared.word).performClick();
        // The channel name starts ChannelInfoActivity, with the shared aura's channel as
        // "channelId".
        Intent channel = shadowOf(organiser).getNextStartedActivity();
        assertEquals(ChannelInfoActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(shared.channel, channel.getStringExtra("channelId"));

        // The search header is found in the grid by its hint text.
        withText(explore, organiser.getString(R.string.rentatix_search_hint)).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(organiser).getNextStartedActivity().getComponent().getClassName());
    }
}
