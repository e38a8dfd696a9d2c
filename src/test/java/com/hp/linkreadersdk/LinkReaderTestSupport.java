package com.hp.linkreadersdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the library afresh for each test, against the replacement server. */
public final class LinkReaderTestSupport {

    public static Context initializeSdk() throws Exception {
        ReplacementServer.start();
        // Each test has its own application; the graph and database of the last one go.
        Field graph = Injector.class.getDeclaredField("objectGraph");
        graph.setAccessible(true);
        graph.set(null, null);
        ActiveAndroid.dispose();
        Context context = RuntimeEnvironment.getApplication();
        LinkReaderSDK.initialize(context);
        return context;
    }

    /** Runs the main looper until the condition holds: background work reports there. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private LinkReaderTestSupport() {
    }
}
