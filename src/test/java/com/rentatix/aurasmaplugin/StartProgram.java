/*
 * Runs the program as a user would start it, one screen at a time, then reports where it ends up.
 * It builds the manifest's launch activity and lets settle run each screen's main looper until
 * that screen starts another activity. It then builds that activity in turn and stops when a
 * screen starts nothing more. The last screen's visible texts, with those of a dialog it shows,
 * are printed, and its decor view is drawn into a bitmap. A showing dialog is drawn over it,
 * centred above a dimmed layer, and the bitmap is saved as target/start-screen.png.
 */
package com.rentatix.aurasmaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReplacementServer;

/**
 * The README's start command: starts the program from the manifest's MAIN/LAUNCHER activity as Android would, on a
 * device with GLES 2.0 and a rear camera, with the replacement server, follows the screens it opens, then prints
 * the screen it reaches (its visible texts) and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The replacement server must be running before the first screen makes its requests.
        ReplacementServer.start();
        // 0x20000 is the GLES version the device reports, packed as major version in the high 16
        // bits, so this is 2.0.
        Application app = AppTestSupport.device(0x20000);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Each screen's settle returns the next intent or null, and null ends the walk with screen
        // holding the last activity built.
        while (next != null) {
            // The class is loaded by the name in the intent's component, so any activity the
            // program starts can be built without being named here.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            next = settle(screen);
        }
        // Only a dialog that is still showing is reported or drawn; a dismissed one is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        texts(screen.getWindow().getDecorView(), texts);
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen reached: " + screen.getClass().getName() + "\n" + texts);

        View decor = screen.getWindow().getDecorView();
        // createBitmap needs a positive width and height, so the decor must already be laid out by
        // setup.
        Bitmap png = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims the screen by about half behind the dialog.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog: for a 480x800 screen and a 400x300 dialog the canvas moves by
            // (40, 250).
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // The path is relative, so the file lands under the working directory's target folder.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of the screen: " + file.getAbsolutePath());
    }

    /** Runs the screen until it opens another (returned), shows a dialog, or has been quiet for 10 s. */
    private static Intent settle(Activity screen) throws InterruptedException {
        // Runs at most 500 rounds with a 20 ms sleep each, which gives the 10 s limit; the sleeps
        // let background threads post their results.
        for (int i = 0; i < 500; i++) {
            // Runs everything posted to the main looper so far, which includes answers delivered
            // from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                // A showing dialog ends the walk, because the screen is waiting for the user.
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Collects text depth-first in child order, so the printout follows the layout's order.
     */
    private static void texts(View view, StringBuilder texts) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; each text is indented by two spaces under the screen's
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
