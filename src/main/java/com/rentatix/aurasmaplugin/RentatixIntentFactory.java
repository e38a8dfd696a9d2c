package com.rentatix.aurasmaplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.rentatix.aurasmaplugin.annotations.KeepBasicPlugin;
import com.rentatix.aurasmaplugin.errors.RentatixPluginErrorType;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmaplugin.social.TwitterHelper;
import com.rentatix.aurasmaplugin.social.TwitterSettings;
import com.rentatix.aurasmasdk.Rentatix;
import com.rentatix.aurasmasdk.GlobalOptions;
import com.rentatix.aurasmasdk.LinkCredentials;
import com.rentatix.aurasmasdk.util.ALog;

@KeepBasicPlugin
public final class RentatixIntentFactory {

    private static final ALog LOG = new ALog("RentatixIntentFactory");

    /**
     * Construct an intent that can be used as part of Activity startup to bring the user into the
     * Rentatix experience. Note that use of this method requires that you source and supply a valid
     * licence key.
     *
     * @param context Application/Activity context.
     * @param keyId Key ID.
     * @param applicationName Key application name.
     * @param clientSecret Key ks value.
     * @param linkCredentials Credentials for the link reader detection.
     * @param customOptions     {@code CustomOptions} (can be {@code null}, if null it uses the default customisations).
     * @param twitterSettings Optional settings if you require Twitter integration.
     * @return Intent that starts the Rentatix splash activity.
     * @throws RentatixPluginException if the device does not support Rentatix
     */
    @KeepBasicPlugin
    public static Intent getLaunchIntent(Context context,
                                         int keyId,
                                         String applicationName,
                                         String clientSecret,
                                         LinkCredentials linkCredentials,
                                         CustomOptions customOptions,
                                         TwitterSettings twitterSettings) throws RentatixPluginException {

        // Checked before anything is persisted, so an unsupported device leaves stored data
        // unchanged.
        if (!Rentatix.deviceSupportsRentatixSDK(context)) {
            throw new RentatixPluginException(context, null, RentatixPluginErrorType.RENTATIX_NOT_SUPPORTED);
        }

        // Starts from GlobalOptions defaults. The first three detections can only be switched off
        // and the last three only switched on, so a null customOptions keeps every default.
        GlobalOptions globalOptions = new GlobalOptions();
        if (customOptions != null) {
            if (!customOptions.isOptionEnabled(EnableableOption.preDownloadOverlayData)) {
                globalOptions.disablePreDownloadingOverlayData();
            }
            if (!customOptions.isOptionEnabled(EnableableOption.visualDetection)) {
                globalOptions.disableVisualDetection();
            }
            if (!customOptions.isOptionEnabled(EnableableOption.codeDetection)) {
                globalOptions.disableCodeDetection();
            }
            if (customOptions.isOptionEnabled(EnableableOption.audioDetection)) {
                globalOptions.enableAudioDetection();
            }
            if (customOptions.isOptionEnabled(EnableableOption.geographicDetection)) {
                globalOptions.enableGeographicDetection();
            }
            if (customOptions.isOptionEnabled(EnableableOption.linkReaderDetection)) {
                globalOptions.enableLinkReaderDetection();
            }
            // Stored so getRentatixContext can read the watermark option back. A null customOptions
            // clears any options stored by an earlier call.
            customOptions.writeToSharedPrefs(context);
        } else {
            CustomOptions.clearFromSharedPrefs(context);
        }

        // Context creation in RentatixContextHolder reads these values back from preferences.
        RentatixContextHolder.persistContextData(context, keyId, applicationName, clientSecret, linkCredentials, globalOptions);

        if (twitterSettings != null) {
            setTwitterConsumerValues(context, twitterSettings);
        }

        Intent intent = new Intent(context, SplashActivity.class);

        // This default is created after persistence, so only the intent extra gets it; the stored
        // options stay cleared.
        if (customOptions == null) {
            customOptions = new CustomOptions();
        }

        intent.putExtra("CustomOptions", customOptions);
        return intent;
    }


    @KeepBasicPlugin
    public static boolean deviceSupportsRentatixSDK(Context context) {
        return Rentatix.deviceSupportsRentatixSDK(context);
    }

    @KeepBasicPlugin
    public static void startRentatixPreload(final Context context, final Intent rentatixIntent, final RentatixSetupCallback rentatixSetupCallback) {
        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one. Setup runs later on that thread, not before this method returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    RentatixContextHolder.doSetup(context, rentatixSetupCallback);
                    // The flag is added only when setup succeeded.
                    rentatixIntent.putExtra(SplashActivity.CREATED_CONTEXT_KEY, true);
                } catch (RentatixPluginException e) {
                    LOG.error("Problem loading Rentatix: " + e.getRentatixErrorType().name() + ", message: " + context.getString(e.getRentatixErrorType().getStringId()), e);
                    int callbackReason;
                    // onLoadFail receives 6 for a checksum failure, 9 for a failure to create the
                    // context or auth, and 10 for anything else.
                    switch (e.getRentatixErrorType()) {
                        case RENTATIX_CHECKSUM_FAILED:
                            callbackReason = 6;
                            break;
                        case RENTATIX_CANNOT_CREATE_CONTEXT:
                        case RENTATIX_CANT_CREATE_AUTH:
                            callbackReason = 9;
                            break;
                        default:
                            callbackReason = 10;
                            break;
                    }
                    rentatixSetupCallback.onLoadFail(callbackReason);
                }
            }
        });

    }

    private static void setTwitterConsumerValues(final Context context, final TwitterSettings twitterSettings) {
        TwitterHelper twitterHelper = new TwitterHelper(context);
        twitterHelper.setConsumerDetails(twitterSettings.callbackURL, twitterSettings.consumerKey, twitterSettings.consumerSecret);

        // Access data is set only when both token and secret are present. A clear request runs
        // afterwards, so it wins over tokens supplied in the same settings.
        if (twitterSettings.getAccessToken() != null && twitterSettings.getAccessSecret() != null) {
            twitterHelper.setAccessData(twitterSettings.getAccessToken(), twitterSettings.getAccessSecret());
        }
        if (twitterSettings.shouldClearAccessData()) {
            twitterHelper.clearAccessData();
        }
    }
}
