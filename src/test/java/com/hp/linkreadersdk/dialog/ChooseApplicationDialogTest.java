/*
 * Taps a share coin on a rich payoff layout and drives the chooser dialog it opens. The handler
 * app is the single entry in the list. Choosing it must start ACTION_SEND aimed at that app's
 * activity, with the shared URL as the text extra.
 */
package com.hp.linkreadersdk.dialog;

import static com.hp.linkreadersdk.payoff.PayoffActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.payoff.CoinsTest;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.widget.CoinsLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseApplicationDialogTest {

    @Test
    public void theChosenAppGetsTheSharedAddress() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        LinkReaderTestSupport.installHandlerApp();
        PayoffActivity activity = CoinsTest.openLayout("[{\"type\":\"share\",\"data\":{\"URL\":\"https://www.pages-host.example/sale.html\",\"text\":\"Sale\"}}]");
        ((CoinsLayout) activity.findViewById(R.id.coins_container)).getChildAt(0).performClick();
        // Idling the main looper runs any work the click posted, so the dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_dialog_title), shadowOf(dialog).getTitle());
        // One row, because the handler app is the one activity registered for the share intent.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        Intent shared = nextStarted();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("org.example.handler.Main", shared.getComponent().getClassName());
        // The URL, not the action's text field, is what goes into EXTRA_TEXT.
        assertEquals("https://www.pages-host.example/sale.html", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
