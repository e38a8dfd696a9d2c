/*
 * Builds a rich payoff screen from a JSON layout, taps each action coin and checks the intent it
 * starts. openLayout wraps the given actions in a layout whose content is a teleport button. It
 * Base64-encodes the layout into the private data of a version 7 rich payoff, converts it to a
 * LayoutPayoff and launches PayoffActivity with it; the dialog test reuses this. setUp resets the
 * library and installs the handler app before each test, so every intent has an activity to start.
 */
package com.hp.linkreadersdk.payoff;

import static com.hp.linkreadersdk.payoff.PayoffActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.translators.PayoffTranslator;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.widget.CoinsLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    /**
     * Six actions in coin order (webpage, sms, call, email, event, contact); the test taps them by
     * this index.
     */
    private static final String ACTIONS = "[{\"type\":\"webpage\",\"data\":{\"URL\":\"https://www.pages-host.example/sale.html\"}},"
            + "{\"type\":\"sms\",\"data\":{\"number\":\"5550100\",\"text\":\"hi\"}},"
            + "{\"type\":\"call\",\"data\":{\"number\":\"5550100\"}},"
            + "{\"type\":\"email\",\"data\":{\"to\":\"ann@example.com\",\"subject\":\"Sale\",\"message\":\"hi\"}},"
            + "{\"type\":\"event\",\"data\":{\"vCalendar\":\"BEGIN:VCALENDAR\\nVERSION:2.0\\nBEGIN:VEVENT\\nSUMMARY:Launch\\n"
            + "DTSTART:20270101T100000Z\\nDTEND:20270101T110000Z\\nEND:VEVENT\\nEND:VCALENDAR\"}},"
            + "{\"type\":\"contact\",\"data\":{\"vCard\":\"BEGIN:VCARD\\nVERSION:3.0\\nFN:Ann Lee\\nTEL:5550100\\nEND:VCARD\"}}]";

    private PayoffActivity activity;

    @Before
    public void setUp() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        LinkReaderTestSupport.installHandlerApp();
    }

    /** Opens the rich payoff screen on a layout with the given actions, not validated. */
    public static PayoffActivity openLayout(String actions) throws Exception {
        String layout = "{\"version\":1,\"data\":{\"content\":{\"label\":\"Coins\",\"type\":\"button\",\"data\":{\"payoff\":"
                + "{\"type\":\"teleport\",\"data\":{\"URL\":\"https://www.pages-host.example\"}}}},\"actions\":" + actions + "}}";
        // NO_WRAP keeps the Base64 on one line, so it can sit inside a JSON string without escaped
        // line breaks.
        String data = android.util.Base64.encodeToString(layout.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        LayoutPayoff payoff = LayoutPayoff.fromLppPayoff((LppRichPayoff) PayoffTranslator.getPayoff("{\"richPayoff\":{\"version\":\"7\","
                + "\"private\":{\"content-type\":\"application/json\",\"data\":\"" + data + "\"}}}"), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayoffActivity.class)
                .putExtra(PayoffActivity.PARCEALABLE_PAYOFF_BUNDLE_KEY, (android.os.Parcelable) payoff)
                .putExtra(PayoffActivity.PAYLOAD_SOURCE, PayloadSource.WATERMARK);
        PayoffActivity activity = PayoffActivityTest.open(PayoffActivity.class, intent);
        // Idling runs the work queued while the activity started, so the coins exist before the
        // caller taps them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps the coin at the given index and waits for the intent it starts; the activity field must
     * already be set by openLayout.
     */
    private Intent tap(int coin) throws Exception {
        ((CoinsLayout) activity.findViewById(R.id.coins_container)).getChildAt(coin).performClick();
        return nextStarted();
    }

    @Test
    public void tappedCoinsStartTheirIntents() throws Exception {
        activity = openLayout(ACTIONS);
        // One coin for each action in ACTIONS.
        assertEquals(6, ((CoinsLayout) activity.findViewById(R.id.coins_container)).getChildCount());

        Intent web = tap(0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.pages-host.example/sale.html", web.getDataString());
        Intent sms = tap(1);
        // The SMS intent carries the number in an smsto: URI and the text in the sms_body extra.
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertEquals("tel:5550100", tap(2).getDataString());
        Intent mail = tap(3);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Sale", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent event = tap(4);
        // The event intent targets the calendar events URI, with the vCalendar's SUMMARY as its
        // title.
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Launch", event.getStringExtra(CalendarContract.Events.TITLE));
        Intent contact = tap(5);
        // The contact intent is typed for contacts and carries the vCard's FN as the name.
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // The content button's action is of a type no coin knows: the error goes over the bus to the dialog.
        activity.findViewById(R.id.payoff_image).performClick();
        // The dialog is awaited rather than read at once, since it appears only once the error has
        // been delivered.
        assertEquals(activity.getString(R.string.unexpected_error_title), shadowOf(PayoffActivityTest.awaitDialog()).getTitle());
    }
}
