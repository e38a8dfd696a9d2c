package com.rentatix.rentatix4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatix.aurasmaplugin.AppTestSupport;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.rentatix.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Types into, clicks on and reads the app's screens. */
public final class Screens {

    private Screens() {
    }

    /** The SDK context behind the licence check, with the auth service the splash's setup makes on the main thread. */
    public static RentatixContext behindLicence() throws Exception {
        RentatixContext context = AppTestSupport.behindLicence(AppTestSupport.device(0x20000));
        AuthService.getService(context);
        return context;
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

    /** Runs the main looper, its clock going on, until the condition holds: the screens post with delays. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text view under the root that shows the text, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The grid cell showing the name with its picture, or null. */
    public static View cell(View root, String name) {
        TextView text = withText(root, name);
        View cell = text == null ? null : (View) text.getParent();
        ImageView image = cell == null ? null : cell.findViewById(R.id.rentatix_grid_cell_image);
        return image != null && image.getDrawable() != null ? cell : null;
    }

    /** The text a view of the activity shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a message dialog (not a progress one) to show, returns its message and dismisses it. */
    public static String dialogMessage() throws InterruptedException {
        until("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        dialog.dismiss();
        return message.getText().toString();
    }

    /** Waits for a CustomAlertDialog (the older version's messages) to show, returns its message and closes it with OK. */
    public static String customDialogMessage() throws InterruptedException {
        until("a message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_errorMessage) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.rentatix_errorMessage)).getText().toString();
        dialog.findViewById(R.id.rentatix_okButton).performClick();
        return text;
    }
}
