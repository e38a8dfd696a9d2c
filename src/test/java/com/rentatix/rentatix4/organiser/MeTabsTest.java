/*
 * Exercises the organiser's Me page across its three tabs against the stub server. The first test
 * seeds a followed channel from one account and two auras from another, then moves one aura to the
 * other's channel, deletes the second, and checks that the Following tab shows the subscribed
 * channel with its creator's name. The second test registers an account and walks the account tab
 * through the email change, the password change, a feedback ticket, help, the guide switch and
 * logout. Both tests open the page through me(), which builds the organiser and waits until the
 * tab host exists. The auth service from setUp is shared by the test steps.
 */
package com.rentatix.rentatix4.organiser;

import static com.rentatix.rentatix4.Screens.cell;
import static com.rentatix.rentatix4.Screens.dialogMessage;
import static com.rentatix.rentatix4.Screens.until;
import static com.rentatix.rentatix4.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmaplugin.FirstTimeGuideActivity;
import com.rentatix.aurasmaplugin.web.RentatixWebActivity;
import com.rentatix.aurasmasdk.ActiveUser;
import com.rentatix.aurasmasdk.AuthState;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Sdk;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import stubserver.SupportRoutes;

/** The Me page: my auras with move and delete, the channels followed, and the account's settings, feedback, help and logout. */
@RunWith(RobolectricTestRunner.class)
public class MeTabsTest {

    private RentatixContext context;
    /**
     * Taken from the same context as the screens, so logins made here are the ones the organiser
     * sees.
     */
    private AuthService auth;

    @Before
    public void setUp() throws Exception {
        context = Screens.behindLicence();
        auth = AuthService.getService(context);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.behindLicence(null);
    }

    @Test
    public void myAurasMoveAndDeleteFollowingListsSubscriptions() throws Exception {
        // The name returned here is later expected next to the followed channel as its creator.
        String creator = Sdk.signIn(context);
        Sdk.Content followed = Sdk.create(context);
        // Ending this session and signing in again makes the next two auras belong to the account
        // under test, not to the channel's creator.
        Sdk.<Void>result(auth::logout);
        Sdk.signIn(context);
        Sdk.Content first = Sdk.create(context);
        Sdk.Content second = Sdk.create(context);
        // Subscribing to the other account's channel is what puts it on the Following tab at the
        // end of the test.
        Sdk.<Boolean>result(handler -> SocialService.getService(context)
                .editSubscribedPlugin(Collections.singletonList(followed.channel), null, handler));
        OrganiserFragmentActivity organiser = me();
        View grid = organiser.findViewById(R.id.rentatix_myAuras_gridview);
        until("my auras", () -> cell(grid, "Aura " + first.word) != null && cell(grid, "Aura " + second.word) != null);

        // A long click puts the cell into edit mode, and the move and delete buttons become
        // visible only after that.
        cell(grid, "Aura " + first.word).performLongClick();
        until("the move button", () -> cell(grid, "Aura " + first.word).findViewById(R.id.rentatix_explore_edit_move).isShown());
        cell(grid, "Aura " + first.word).findViewById(R.id.rentatix_explore_edit_move).performClick();
        // Move starts MoveToChannelActivity, not for a result, with "myaurasMoveChannel" set to
        // true; the test builds that screen itself from the intent.
        Intent move = shadowOf(organiser).getNextStartedActivity();
        assertTrue(move.getBooleanExtra("myaurasMoveChannel", false));
        MoveToChannelActivity mover = Robolectric.buildActivity(MoveToChannelActivity.class, move).setup().get();
        ListView channels = mover.findViewById(R.id.rentatix_select_channel_list);
        until("the owned channels", () -> withText(channels, "Channel " + second.word) != null);
        View row = withText(channels, "Channel " + second.word);
        // Clicking the item at the row's own position selects the second aura's channel as a tap
        // would.
        channels.performItemClick(row, channels.getPositionForView(row), 0);
        mover.findViewById(R.id.rentatix_moveaura_done).performClick();
        // The stub server's aura document must name the new channel before the grid's toast is
        // checked.
        until("the moved aura", () -> second.channel.equals(Sdk.serverDocs("auras").get(first.aura).get("channelId")));
        // The toast is the formatted rentatix_channel_changed string, and the next assertion pins
        // its English text.
        until("the move's message", () -> organiser.getString(R.string.rentatix_channel_changed, "Aura " + first.word)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Aura " + first.word + " moved to its new channel", ShadowToast.getTextOfLatestToast());

        cell(grid, "Aura " + second.word).performLongClick();
        // Delete needs the same edit mode, and confirming through the dialog's OK button is what
        // sends the delete.
        until("the delete button", () -> cell(grid, "Aura " + second.word).findViewById(R.id.rentatix_explore_edit_delete).isShown());
        cell(grid, "Aura " + second.word).findViewById(R.id.rentatix_explore_edit_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_okButton).performClick();
        // Both the server document and the grid cell must be gone, so the grid reloaded after the
        // delete.
        until("the deleted aura", () -> !Sdk.serverDocs("auras").containsKey(second.aura) && withText(grid, "Aura " + second.word) == null);

        ((FragmentTabHost) organiser.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The Following tab lists the channel together with the name of the account that created
        // it.
        until("the followed channel", () -> withText(organiser.findViewById(R.id.rentatix_following_list_view), "Channel " + followed.word) != null
                && withText(organiser.findViewById(R.id.rentatix_following_list_view), creator) != null);
    }

    @Test
    public void theAccountEditsTheEmailAndPasswordSendsFeedbackOpensHelpSwitchesTheGuideAndLogsOut() throws Exception {
        // A unique user name keeps this registration apart from other accounts on the stub server.
        String name = Sdk.unique("dee");
        Sdk.<String>result(handler -> auth.createUser(name, "secret", "dee@mail.example", handler));
        Sdk.<String>result(handler -> auth.loginRegisteredUser(name, "secret", handler));
        OrganiserFragmentActivity organiser = me();
        ((FragmentTabHost) organiser.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The account tab shows the user name and, in the email field, the address given at
        // registration.
        until("the user", () -> withText(organiser.findViewById(R.id.username), name) != null
                && withText(organiser.findViewById(R.id.rentatix_email_button), "dee@mail.example") != null);

        // The email is edited in place; the IME done action submits it, and a toast confirms the
        // change.
        EditText email = organiser.findViewById(R.id.rentatix_email_button);
        email.setText("dora@mail.example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until("the new email", () -> organiser.getString(R.string.rentatix_email_changed).equals(ShadowToast.getTextOfLatestToast()));
        // whoAmI reads the account back, so the new email is checked at its source rather than in
        // the field.
        assertEquals("dora@mail.example", Sdk.<ActiveUser>result(auth::whoAmI).getEmail());

        organiser.findViewById(R.id.rentatix_password_button).performClick();
        until("the password screen", () -> organiser.findViewById(R.id.rentatix_password_submit_button) != null);
        // The new password and its confirmation differ first ("newer" against "newest"), so the
        // submit must stop at the no-match dialog.
        Screens.type(organiser, R.id.rentatix_password_et, "secret");
        Screens.type(organiser, R.id.rentatix_new_password_et, "newer");
        Screens.type(organiser, R.id.rentatix_confirm_password_et, "newest");
        organiser.findViewById(R.id.rentatix_password_submit_button).performClick();
        assertEquals(organiser.getString(R.string.rentatix_noMatchPassword), dialogMessage());
        Screens.type(organiser, R.id.rentatix_confirm_password_et, "newer");
        organiser.findViewById(R.id.rentatix_password_submit_button).performClick();
        // A matching confirmation changes the password, shows the toast and leaves the password
        // screen, whose submit button then no longer exists.
        until("the new password", () -> organiser.getString(R.string.rentatix_password_changed).equals(ShadowToast.getTextOfLatestToast())
                && organiser.findViewById(R.id.rentatix_password_submit_button) == null);
        // Logging in afresh with "newer" confirms that the server holds the new password.
        Sdk.<Void>result(auth::logout);
        Sdk.<String>result(handler -> auth.loginRegisteredUser(name, "newer", handler));

        organiser.findViewById(R.id.leave_feedback).performClick();
        until("the feedback screen", () -> organiser.findViewById(R.id.submit_button) != null);
        // Submitting empty feedback must stop at the empty_feedback dialog.
        organiser.findViewById(R.id.submit_button).performClick();
        assertEquals(organiser.getString(R.string.empty_feedback), dialogMessage());
        ((Spinner) organiser.findViewById(R.id.topics)).setSelection(1);
        // With the spinner at position 1, the ticket's subject below names the topic "Finding
        // auras".
        Screens.type(organiser, R.id.feedback_text, "More auras please");
        // Ticking contact_me adds the account's current email as the first line of the ticket
        // body.
        organiser.findViewById(R.id.contact_me).performClick();
        // The ticket count is read before submitting, so the new ticket is found at that index
        // whatever earlier tests left behind.
        int before = SupportRoutes.tickets().size();
        organiser.findViewById(R.id.submit_button).performClick();
        until("the ticket", () -> organiser.findViewById(R.id.submit_button) == null);
        Map<String, Object> ticket = SupportRoutes.tickets().get(before);
        assertEquals("Feedback - Finding auras", ticket.get("subject"));
        assertEquals("userEmail:dora@mail.example\nMore auras please", ((Map<?, ?>) ticket.get("comment")).get("body"));

        organiser.findViewById(R.id.request_help).performClick();
        // Help opens the in-app web screen on the support URL passed as "webUrl".
        Intent help = shadowOf(organiser).getNextStartedActivity();
        assertEquals(RentatixWebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://support.example/hc/en-us", help.getStringExtra("webUrl"));

        // The preference file and its key share the SHOWN_GUIDE name, and each click of show_intro
        // flips the stored flag.
        SharedPreferences guide = organiser.getSharedPreferences(FirstTimeGuideActivity.SHOWN_GUIDE, 0);
        organiser.findViewById(R.id.show_intro).performClick();
        // The defaults are the opposite of the expected values, so each assertion needs a stored
        // value to pass.
        assertFalse(guide.getBoolean(FirstTimeGuideActivity.SHOWN_GUIDE, true));
        organiser.findViewById(R.id.show_intro).performClick();
        assertTrue(guide.getBoolean(FirstTimeGuideActivity.SHOWN_GUIDE, false));

        organiser.findViewById(R.id.rentatix_logout_button).performClick();
        // Logout first asks for confirmation, and the positive button is what logs out.
        until("the logout question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the guide", organiser::isFinishing);
        // After logout the organiser finishes, the first-time guide starts, and the auth state is
        // None.
        assertEquals(FirstTimeGuideActivity.class.getName(), shadowOf(organiser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AuthState.None, auth.getState());
    }

    /** The organiser, turned to its Me page. */
    private static OrganiserFragmentActivity me() throws InterruptedException {
        OrganiserFragmentActivity organiser = Robolectric.buildActivity(OrganiserFragmentActivity.class).setup().get();
        // The tab host exists only once the Me page is in place, so callers can switch tabs as
        // soon as this returns.
        organiser.startProfile(null);
        until("the Me page", () -> organiser.findViewById(android.R.id.tabhost) != null);
        return organiser;
    }
}
