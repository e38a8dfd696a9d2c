/*
 * Opens the channel page under Robolectric as a visitor, as the owner and as a guest, and checks
 * both the screen and the SDK's server documents. The visitor test seeds content under one user,
 * then signs in again, and drives like, subscribe, share and report. A local broadcast receiver
 * records subscription changes. The owner test seeds two channels, makes the first private and
 * moves an aura between them through the move screen. It then deletes an aura on the second
 * channel's page. Results between screens are passed by hand with `receiveResult`.
 */
package com.rentatix.rentatix4.organiser;

import static com.rentatix.rentatix4.Screens.cell;
import static com.rentatix.rentatix4.Screens.text;
import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.LoginOptionActivity;
import com.rentatix.rentatix4.Screens;
import com.rentatix.rentatix4.util.StringConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ReplacementServer;

/** The channel page: what it shows, like, subscribe, share and report for a visitor; privacy, move and delete for the owner. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void aVisitorSeesTheChannelLikesSubscribesSharesAndReportsAnAura() throws Exception {
        // The creator's sign-in returns the name that the page must show as the author.
        String creator = Sdk.signIn(context);
        Sdk.Content content = Sdk.create(context);
        // Logging out and signing in again means the page is seen by a user other than the one who
        // made the content.
        Sdk.<Void>result(handler -> AuthService.getService(context).logout(handler));
        Sdk.signIn(context);
        List<Intent> broadcasts = new ArrayList<>();
        // Collects every subscription-change broadcast; the subscribe and unsubscribe steps below
        // are counted by how many arrive.
        LocalBroadcastManager.getInstance(context.getAndroidContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ChannelInfoActivity.SUBSCRIPTION_CHANGED));

        ChannelInfoActivity page = open(content.channel).get();
        // All of these are polled together, as the page fills its grid, texts and buttons as each
        // load finishes.
        until("the channel", () -> cell(page.findViewById(R.id.rentatix_aurasGridView), "Aura " + content.word) != null
                && ("Channel " + content.word).equals(text(page, R.id.rentatix_channel_name))
                && creator.equals(text(page, R.id.rentatix_channel_info_author_name))
                && page.findViewById(R.id.rentatix_channel_info_likes_tv).isShown()
                && page.findViewById(R.id.rentatix_channel_info_aura_count).isShown()
                && page.findViewById(R.id.rentatix_channel_info_subscribe).isEnabled());
        assertEquals("about " + content.word, text(page, R.id.rentatix_channel_info_description_tv));
        // The aura count and likes texts are compared with `StringConverter`'s first string for 1
        // aura and 0 likes.
        assertEquals(StringConverter.numAurasStrings(page, 1).first, text(page, R.id.rentatix_channel_info_aura_count));
        assertEquals(StringConverter.likesStrings(page, 0).first, text(page, R.id.rentatix_channel_info_likes_tv));

        page.findViewById(R.id.rentatix_channel_info_like).performClick();
        until("the like", () -> StringConverter.likesStrings(page, 1).first.equals(text(page, R.id.rentatix_channel_info_likes_tv)));
        // The second click waits for the like button to be enabled again, so it lands as an
        // unlike.
        until("the like to be enabled", () -> page.findViewById(R.id.rentatix_channel_info_like).isEnabled());
        page.findViewById(R.id.rentatix_channel_info_like).performClick();
        until("the unlike", () -> StringConverter.likesStrings(page, 0).first.equals(text(page, R.id.rentatix_channel_info_likes_tv)));

        page.findViewById(R.id.rentatix_channel_info_subscribe).performClick();
        // The subscription counts as done once one broadcast has arrived and the button is enabled
        // again.
        until("the subscription", () -> broadcasts.size() == 1 && page.findViewById(R.id.rentatix_channel_info_subscribe).isEnabled());
        assertEquals(content.channel, broadcasts.get(0).getStringExtra(ChannelInfoActivity.NEW_SUBSCRIPTION));
        // The subscriptions document for the visitor's user id has the channel id as a key while
        // subscribed, and lacks it after unsubscribing.
        assertTrue(Sdk.serverDocs("subscriptions").get(AuthService.getService(context).getUserId()).containsKey(content.channel));
        page.findViewById(R.id.rentatix_channel_info_subscribe).performClick();
        until("the unsubscription", () -> broadcasts.size() == 2);
        assertEquals(content.channel, broadcasts.get(1).getStringExtra(ChannelInfoActivity.NEW_UNSUBSCRIPTION));
        assertFalse(Sdk.serverDocs("subscriptions").get(AuthService.getService(context).getUserId()).containsKey(content.channel));

        page.findViewById(R.id.rentatix_channel_info_share).performClick();
        until("the share", () -> shadowOf(page).peekNextStartedActivity() != null);
        // The started activity carries the share intent inside `EXTRA_INTENT`, as a chooser does.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(page.getString(R.string.rentatix_share_text) + " http://share.host.example/"));

        cell(page.findViewById(R.id.rentatix_aurasGridView), "Aura " + content.word).performClick();
        // The preview is found by its fragment tag; it is null until added, so the null check must
        // come first.
        until("the preview's report button", () -> preview(page) != null && preview(page).getView().findViewById(R.id.rentatix_report_button).isShown());
        preview(page).getView().findViewById(R.id.rentatix_report_button).performClick();
        // The report counts as sent once its button is disabled.
        until("the report", () -> !preview(page).getView().findViewById(R.id.rentatix_report_button).isEnabled());
        // The stub server's "content.flags" table maps each aura id to the set of user ids that
        // reported it.
        assertTrue(ReplacementServer.<Map<String, Set<String>>>table("content.flags", HashMap::new).get(content.aura)
                .contains(AuthService.getService(context).getUserId()));

        page.onBackPressed();
        // Going back sets `JUST_EDITED_RESULT` as the page's result code.
        assertEquals(OrganiserFragmentActivity.JUST_EDITED_RESULT, shadowOf(page).getResultCode());
    }

    @Test
    public void theOwnerMakesTheChannelPrivateMovesAnAuraAndDeletesOne() throws Exception {
        Sdk.signIn(context);
        Sdk.Content first = Sdk.create(context);
        Sdk.Content second = Sdk.create(context);

        ChannelInfoActivity page = open(first.channel).get();
        View grid = page.findViewById(R.id.rentatix_aurasGridView);
        // The privacy toggle is checked when the page loads; one click makes the server document's
        // privacy "private".
        until("the owner's page", () -> cell(grid, "Aura " + first.word) != null
                && ((ToggleButton) page.findViewById(R.id.rentatix_channel_public_private)).isChecked());
        page.findViewById(R.id.rentatix_channel_public_private).performClick();
        until("the private channel", () -> "private".equals(Sdk.serverDocs("channels").get(first.channel).get("privacy")));

        // Edit mode shows the move and delete buttons on each aura cell.
        page.findViewById(R.id.rentatix_edit_channelinfo_button).performClick();
        until("the edit buttons", () -> cell(grid, "Aura " + first.word).findViewById(R.id.rentatix_explore_edit_move).isShown());
        cell(grid, "Aura " + first.word).findViewById(R.id.rentatix_explore_edit_move).performClick();
        Intent move = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(first.aura, move.getStringExtra("auraid"));
        // The move screen is built by hand from the intent the page started, which Robolectric
        // does not launch itself.
        MoveToChannelActivity mover = Robolectric.buildActivity(MoveToChannelActivity.class, move).setup().get();
        ListView channels = mover.findViewById(R.id.rentatix_select_channel_list);
        until("the owned channels", () -> withText(channels, "Channel " + second.word) != null);
        View row = withText(channels, "Channel " + second.word);
        int position = channels.getPositionForView(row);
        // Unlike `CreateAuraTest`, the id passed here is the adapter's id for the row.
        channels.performItemClick(row, position, channels.getItemIdAtPosition(position));
        mover.findViewById(R.id.rentatix_moveaura_done).performClick();
        // Done sets `RESULT_OK` at once, before the page is handed the result.
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
        shadowOf(page).receiveResult(move, Activity.RESULT_OK, shadowOf(mover).getResultIntent());
        // The move must show both on the server and on the page, whose grid drops the aura.
        until("the moved aura", () -> second.channel.equals(Sdk.serverDocs("auras").get(first.aura).get("channelId"))
                && withText(grid, "Aura " + first.word) == null);

        ChannelInfoActivity secondPage = open(second.channel).get();
        View secondGrid = secondPage.findViewById(R.id.rentatix_aurasGridView);
        // The second channel's page must now hold the moved aura as well as its own.
        until("both auras", () -> cell(secondGrid, "Aura " + first.word) != null && cell(secondGrid, "Aura " + second.word) != null);
        secondPage.findViewById(R.id.rentatix_edit_channelinfo_button).performClick();
        until("the edit buttons", () -> cell(secondGrid, "Aura " + second.word).findViewById(R.id.rentatix_explore_edit_delete).isShown());
        cell(secondGrid, "Aura " + second.word).findViewById(R.id.rentatix_explore_edit_delete).performClick();
        // The delete asks for confirmation; its OK button carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_okButton).performClick();
        until("the deleted aura", () -> !Sdk.serverDocs("auras").containsKey(second.aura)
                && withText(secondGrid, "Aura " + second.word) == null);
    }

    @Test
    public void aGuestIsAskedToLogInFirst() throws Exception {
        // A guest account in place of a signed-in user; the page must ask for a login before
        // loading anything.
        Sdk.<String>result(handler -> AuthService.getService(context).createGuest(null, handler));
        ActivityController<ChannelInfoActivity> controller = open("any");
        Intent login = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginOptionActivity.class.getName(), login.getComponent().getClassName());
        // Cancelling the login screen must finish the channel page.
        shadowOf(controller.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertNull(withText(controller.get().findViewById(android.R.id.content), "Channel "));
    }

    private ActivityController<ChannelInfoActivity> open(String channelId) {
        return Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("channelId", channelId)).setup();
    }

    /**
     * The aura preview is the fragment tagged "AuraPreview", or null while none is shown.
     */
    private static Fragment preview(ChannelInfoActivity page) {
        return page.getSupportFragmentManager().findFragmentByTag("AuraPreview");
    }
}
