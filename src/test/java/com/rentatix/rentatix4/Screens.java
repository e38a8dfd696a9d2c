package com.rentatix.rentatix4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.rentatix.aurasmaplugin.AppTestSupport;

import org.robolectric.shadows.ShadowDialog;

/** Types into, clicks on and reads the app's screens. */
public final class Screens {

    private Screens() {
    }

    /** Types the text into the activity's text field. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and lets the main looper run what it posts. */
    public static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        AppTestSupport.await("the click", () -> true);
    }

    /** The text a view of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a message dialog (not a progress one) to show, returns its message and dismisses it. */
    public static String dialogMessage() throws InterruptedException {
        AppTestSupport.await("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        dialog.dismiss();
        return message.getText().toString();
    }
}
