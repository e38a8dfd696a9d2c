/*
 * Drives the graph's Presenter from a WebViewActivity host. Each payoff is built from raw scanned
 * data by PayoffFactory as a QR code trigger, and the test inspects the next activity start that
 * Robolectric recorded. The first test installs the handler app so intents that leave the SDK have
 * a target. The last test installs none, so the same mail payoff ends in the unexpected-error
 * dialog instead. A rich payoff is built from base64-encoded layout JSON and followed onto the
 * PayoffActivity it opens.
 */
package com.hp.linkreadersdk.presenter;

import static com.hp.linkreadersdk.payoff.PayoffActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.Presenter;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.activity.WebViewActivity;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.translators.PayoffTranslator;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.builders.PayoffFactory;
import com.hp.linkreadersdk.widget.CoinsLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PresenterTest {
    private Presenter presenter;
    /**
     * The activity every payoff is presented from; setUp opens it before each test.
     */
    private WebViewActivity host;

    @Before
    public void setUp() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        // The presenter comes from the SDK object graph so that its injected dependencies are the
        // real ones.
        presenter = LinkReaderSDK.getObjectGraph().get(Presenter.class);
        host = open(WebViewActivity.class, new Intent());
    }

    /**
     * Presents the payoff that PayoffFactory makes from the data and returns the next start
     * recorded by the application shadow. Reading a start consumes it, so each call sees only the
     * intent its own payoff produced.
     */
    private Intent present(Object data) throws Exception {
        presenter.presentPayoff(PayoffFactory.getInstance().payoffForData(data, TriggerType.QRCODE), host);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachPayoffTypeIsPresentedByItsIntent() throws Exception {
        // The client is not authorised, so the check refuses; presenting begins behind it.
        assertFalse(presenter.canPresentPayoff(PayoffFactory.getInstance().payoffForData("tel:5551234", TriggerType.QRCODE)));
        // The handler app is installed only after the refused check, so that every intent
        // presented below has something to resolve to.
        LinkReaderTestSupport.installHandlerApp();

        // An iCalendar event becomes an insert into the calendar events URI rather than a view of
        // the raw text.
        Intent event = present("BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Launch\nDTSTART:20300101T100000Z\n"
                + "DTEND:20300101T120000Z\nEND:VEVENT\nEND:VCALENDAR");
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        Intent contact = present("BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nTEL:+441234567\nEND:VCARD");
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
        assertEquals("Ada Lovelace", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The message text after the second colon is left out of the data URI: "smsto:5551234:On
        // my way" yields just "smsto:5551234".
        assertEquals("smsto:5551234", present("smsto:5551234:On my way").getDataString());
        // An mmsto payload is identified by the MMS/SMS directory type rather than by its data
        // URI.
        assertEquals("vnd.android-dir/mms-sms", present("mmsto:5551234:Look").getType());
        Intent dial = present("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        // MATMSG fields are mapped onto a send intent, with SUB becoming the subject extra.
        Intent mail = present("MATMSG:TO:ada@engines.example;SUB:Hello;BODY:See you;;");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("geo:48.85,2.35", present("geo:48.85,2.35").getDataString());
        // Web addresses stay inside the SDK: they open PayoffActivity with the payoff passed as a
        // parcelable extra.
        Intent web = present("https://www.pages-host.example/landing.html");
        assertEquals(PayoffActivity.class.getName(), web.getComponent().getClassName());
        assertNotNull(web.getParcelableExtra(PayoffActivity.PARCEALABLE_PAYOFF_BUNDLE_KEY));
    }

    @Test
    public void aRichPayoffOpensOnThePayoffScreen() throws Exception {
        // A version 1 layout with image content labelled "Spring sale" and a single webpage
        // action, which is the one coin expected later.
        String layout = "{\"version\":1,\"data\":{\"content\":{\"label\":\"Spring sale\",\"type\":\"image\",\"data\":"
                + "{\"URL\":\"https://www.pages-host.example/sale.png\"}},\"actions\":[{\"type\":\"webpage\",\"data\":"
                + "{\"URL\":\"https://www.pages-host.example/sale.html\"}}]}}";
        // The layout is UTF-8 base64-encoded with NO_WRAP so that no line break ends up inside the
        // JSON string value of private.data.
        String rich = "{\"richPayoff\":{\"version\":\"7\",\"private\":{\"content-type\":\"application/json\",\"data\":\""
                + Base64.encodeToString(layout.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}}}";
        // The payoff factory makes the resolved rich payoff a LayoutPayoff2, as headless reading does.
        PayoffActivity shown = open(PayoffActivity.class, present(LayoutPayoff.fromLppPayoff((LppRichPayoff) PayoffTranslator.getPayoff(rich), null)));
        TextView title = shown.findViewById(R.id.payoff_title);
        CoinsLayout coins = shown.findViewById(R.id.coins_container);
        // Coins are added asynchronously, so the test waits until exactly the single webpage
        // action's coin is present.
        LinkReaderTestSupport.await(() -> coins.getChildCount() == 1);
        assertEquals("Spring sale", title.getText().toString());
        // the show animation brings the coin in, where it can be tapped
        LinkReaderTestSupport.await(() -> coins.getChildAt(0).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPayoffWithNoAppGoesToTheErrorDialog() throws Exception {
        // No handler app is installed in this test, so nothing can take the mail intent and
        // presenting it ends in the error path.
        present("MATMSG:TO:ada@engines.example;SUB:Hello;BODY:See you;;");
        // Idling the main looper runs the posted work that adds the dialog fragment before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The error dialog is found by its tag, which is the unexpected-error title string.
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag(host.getString(R.string.unexpected_error_title)));
    }
}
