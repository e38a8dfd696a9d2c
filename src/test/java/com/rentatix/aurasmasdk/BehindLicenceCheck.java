package com.rentatix.aurasmasdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import stubserver.ReplacementServer;

/**
 * Test fixture that begins behind the licence check, which refuses every licence: it builds the SDK
 * context as Rentatix.createContextWithKey does once a licence has been read, from the fields a
 * licence would hold. For tests and tries only.
 */
public final class BehindLicenceCheck {

    /** The name and client id a licence would hold. */
    public static final String NAME = "Test App";
    public static final String CLIENT_ID = "test-client";
    public static final String CLIENT_SECRET = "test-secret";

    private BehindLicenceCheck() {
    }

    /** A context whose licence allows everything, with no link credentials. */
    public static RentatixContext createContext(Context androidContext) throws Exception {
        return createContext(androidContext, true, true, true, true, true, true);
    }

    /** A context whose licence holds the given flags, with no link credentials. */
    public static RentatixContext createContext(Context androidContext, boolean hasTargeting,
            boolean customPlugin, boolean canEditSubscribed, boolean canCreate,
            boolean screenshotWatermark, boolean allowRegister) throws Exception {
        ReplacementServer.start();
        // Android sets the default user agent that the SDK's Client builds on.
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        }
        final File sdkAppRootDir = new File(androidContext.getApplicationContext().getExternalFilesDir(null),
                "aur-" + NAME.replaceAll("[^A-Za-z0-9]", ""));
        sdkAppRootDir.mkdirs();
        return new RentatixContext(
                androidContext,
                sdkAppRootDir.getAbsolutePath(),
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                new GlobalOptions(),
                CLIENT_ID,
                CLIENT_SECRET,
                NAME,
                hasTargeting,
                customPlugin,
                canEditSubscribed,
                canCreate,
                screenshotWatermark,
                allowRegister,
                null);
    }
}
