package com.hp.linkreadersdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;

import com.activeandroid.ActiveAndroid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the library afresh for each test, against the replacement server. */
public final class LinkReaderTestSupport {

    public static Context initializeSdk() throws Exception {
        ReplacementServer.start();
        // Each test has its own application; the graph and database of the last one go.
        ReflectionHelpers.setStaticField(Injector.class, "objectGraph", null);
        ActiveAndroid.dispose();
        Context context = RuntimeEnvironment.getApplication();
        LinkReaderSDK.initialize(context);
        return context;
    }

    /** An app on the device that takes the intents the payoffs start: browser, messages, dialer, mail, calendar, contacts. */
    public static void installHandlerApp() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName("org.example.handler", "org.example.handler.Main");
        packageManager.addActivityIfNotPresent(app);
        String[][] filters = {{Intent.ACTION_VIEW, "http"}, {Intent.ACTION_VIEW, "https"}, {Intent.ACTION_VIEW, "geo"}, {Intent.ACTION_SENDTO, "smsto"},
                {Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_INSERT, "content"}};
        for (String[] action : filters) {
            IntentFilter filter = new IntentFilter(action[0]);
            filter.addDataScheme(action[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(app, filter);
        }
        String[][] typed = {{Intent.ACTION_SEND, "text/plain"}, {Intent.ACTION_SEND, "message/rfc822"},
                {Intent.ACTION_VIEW, "vnd.android-dir/mms-sms"}, {Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE}};
        for (String[] action : typed) {
            IntentFilter filter = new IntentFilter(action[0], action[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(app, filter);
        }
    }

    /**
     * Runs the main looper until the condition holds: background work reports there. The clock
     * moves on as it runs, so delayed messages (Picasso's batches on its own thread) are delivered.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private LinkReaderTestSupport() {
    }
}
