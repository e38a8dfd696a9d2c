/*
 * Feeds detected codes to the graph's TriggerHandler while the scan fragment is attached to a
 * WebViewActivity host, and checks what each detection logs and opens. A web address is logged as
 * a ScanInfo with a history entry and shown in an open dialog; that dialog's neutral button starts
 * PayoffActivity. A vendor QR link raises the MIC redirection dialog. An unknown scheme raises the
 * unsupported dialog and logs QR_CODE_UNKNOWN. A watermark id goes straight to PayoffActivity with
 * the id as its payload.
 */
package com.hp.linkreadersdk.scan;

import static com.hp.linkreadersdk.payoff.PayoffActivityTest.nextStarted;
import static com.hp.linkreadersdk.payoff.PayoffActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.hp.linkreadersdk.EasyReadingFragment;
import com.hp.linkreadersdk.LinkReaderSDK;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.activity.WebViewActivity;
import com.hp.linkreadersdk.mic.MICAppRedirectionDialog;
import com.hp.linkreadersdk.payoff.PayoffActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TriggerHandlerTest {
    private static final String PAGE = "https://www.pages-host.example/landing.html";
    private WebViewActivity host;
    private TriggerHandler triggerHandler;

    @Before
    public void setUp() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        LinkReaderTestSupport.installHandlerApp();
        host = open(WebViewActivity.class, new Intent());
        // commitNow attaches the scan fragment synchronously, so it exists before the wait below
        // and before any detection.
        host.getSupportFragmentManager().beginTransaction().add(new EasyReadingFragment(), "scan").commitNow();
        // The scan screen fetches the icon repository, which records the setup the scans refer to.
        LinkReaderTestSupport.await(() -> new Select().from(SetupInfo.class).count() > 0);
        triggerHandler = LinkReaderSDK.getObjectGraph().get(TriggerHandler.class);
    }

    @Test
    public void detectedCodesAreLoggedAndOpened() throws Exception {
        triggerHandler.qrCodeDetected(PAGE, "2.1");
        // Idling runs the main-looper work that logs the scan and shows the dialog, so both can be
        // read right after.
        shadowOf(Looper.getMainLooper()).idle();
        ScanInfo scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
        assertEquals(PAGE, scanInfo.getPayloadData());
        assertNotNull(scanInfo.getScanEntry());
        // The web address is shown; accepting it starts the payoff screen with the history entry.
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(PAGE, ((TextView) open.findViewById(R.id.open_dialog_content)).getText().toString());
        // The neutral button is the accepting choice that opens the page.
        open.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent payoff = nextStarted();
        assertEquals(PayoffActivity.class.getName(), payoff.getComponent().getClassName());
        // The page address travels as the payloadUrl extra, with the partial history entry
        // alongside it.
        assertEquals(PAGE, payoff.getStringExtra("payloadUrl"));
        assertNotNull(payoff.getParcelableExtra(PayoffActivity.PARTIAL_SCAN_ENTRY));

        // A link on this vendor's QR path is recognised as a redirection to another app rather
        // than a web page.
        triggerHandler.qrCodeDetected("http://qr-vendor.example/go/qr?label=7", "2.1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag(MICAppRedirectionDialog.TAG));

        // A scheme the handler does not know opens the unsupported dialog, whose tag is its title,
        // and the logged scan records the error by its enum name.
        triggerHandler.qrCodeDetected("foo:bar", "2.1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag(host.getString(R.string.unsupported_qr_code_title)));
        scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
        assertEquals(ScanInfo.TriggerErrorEnum.QR_CODE_UNKNOWN.name(), scanInfo.getTriggerError());

        // A watermark skips the open dialog: its id is handed on as the payload extra for the
        // payoff screen to resolve.
        triggerHandler.watermarkDetected("wm-7", "2.1");
        payoff = nextStarted();
        assertEquals(PayoffActivity.class.getName(), payoff.getComponent().getClassName());
        assertEquals("wm-7", payoff.getStringExtra("payload"));
    }
}
