/*
 * Creates the SDK context lazily from key data that persistContextData stores in the package-named
 * preferences, and runs plugin setup around it. The first getRentatixContext call reads those
 * values back and creates the context. Every call then checks that the licence is for a
 * customisable plugin and, when a watermark image is set, that it allows watermark changes.
 * doSetup migrates old preferences, creates the context, maps SDK failures to plugin error types,
 * then checks login and starts old-data cleanup. InnerHolder ties the context's destruction to its
 * own finalization.
 */
package com.rentatix.aurasmaplugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.AuthHelper;
import com.rentatix.rentatix4.util.StorageHelper;
import com.rentatix.aurasmaplugin.errors.RentatixPluginErrorType;
import com.rentatix.aurasmaplugin.errors.RentatixPluginException;
import com.rentatix.aurasmasdk.Rentatix;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.GlobalOptions;
import com.rentatix.aurasmasdk.LinkCredentials;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.security.InvalidParameterException;

/**
 * Holds one process-wide RentatixContext, built from data stored by persistContextData. All access
 * goes through the synchronized getRentatixContext.
 */
public final class RentatixContextHolder {

    private static final ALog LOG = new ALog("RentatixContextHolder");
    private static final String KEY_ID_KEY = "AURLicenceKeyId";
    private static final String APPLICATION_KEY = "AURPluginApplicationKey";
    /**
     * Holds the client secret as returned by StorageHelper.encryptMsg; getPersistedContextData
     * passes it through decryptMsg.
     */
    private static final String KS_KEY = "suburbanCookieCollective";

    /**
     * Null until the first getRentatixContext call creates a context. Nothing here clears it, so
     * stored key data that changes later has no effect on the context in this process.
     */
    private static InnerHolder innerHolder;

    /**
     * Synchronized so that concurrent first calls create only one context; later calls return the
     * cached context but repeat both licence checks below.
     */
    public static synchronized RentatixContext getRentatixContext(Context context) throws RentatixException {
        if (innerHolder == null) {
            // Get the persisted context data with which the context was created
            ContextData contextData = getPersistedContextData(context);

            // Create the context
            innerHolder = new InnerHolder(Rentatix.createContextWithKey(
                    context.getApplicationContext(),
                    contextData.keyId,
                    contextData.applicationName,
                    contextData.clientSecret,
                    contextData.globalOptions,
                    contextData.linkCredentials
            ));
            // The user agent suffix is the plugin name and version from string resources joined by
            // a slash, and it is set only when the context is created.
            innerHolder.rentatixContext.getClient().setUserAgentAdditionalInformation(
                    context.getString(R.string.rentatix_plugin_name) +
                    "/" +
                    context.getString(R.string.rentatix_plugin_version)
            );
        }
        // innerHolder is already set when this check throws, so later calls skip creation and
        // throw again with the same context.
        if (!innerHolder.rentatixContext.isCustomPlugin()) {
            throw new RentatixException(
                    context.getString(R.string.rentatix_not_customisable_plugin_key),
                    new InvalidParameterException("LicenceKey is not for a customisable plugin"),
                    RentatixErrorType.LICENCE_KEY_EXCEPTION
            );
        }

        // A watermark value of 0 passes whatever the licence allows; any other value needs the
        // licence to permit watermark changes.
        if (!innerHolder.rentatixContext.doesAllowScreenshotWatermarkChanges() &&
                CustomOptions.getFromSharedPrefs(context)
                    .getCustomisableResourceValue(CustomisableResource.watermarkImage) != 0) {

            throw new RentatixException(
                    "You do not have permission to change the watermark with your licence key.",
                    null,
                    RentatixErrorType.INVALID_KEY_CREDENTIALS
            );
        }

        return innerHolder.rentatixContext;
    }

    /**
     * Reads the options as last persisted, not from the created context, so the result can differ
     * from the live context after options are persisted again.
     */
    public static GlobalOptions getGlobalOptions(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        return GlobalOptions.getFromSharedPrefs(prefs);
    }

    /**
     * Fallbacks apply when nothing was persisted: key ID 0 and a placeholder application name.
     */
    private static ContextData getPersistedContextData(Context context) throws RentatixException {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        return new ContextData(
                prefs.getInt(KEY_ID_KEY, 0),
                prefs.getString(APPLICATION_KEY, "Failed to get application"),
                StorageHelper.decryptMsg(prefs.getString(KS_KEY, null)),
                LinkCredentials.getFromSharedPrefs(prefs),
                GlobalOptions.getFromSharedPrefs(prefs)
        );
    }

    /**
     * Old preferences are migrated before the context is created. The login check and cleanup run
     * only if creation succeeded, because any RentatixException ends setup by throwing.
     */
    static void doSetup(Context context, RentatixSetupCallback cb) throws RentatixPluginException {

        CleanUpOldData.copyOldDataPrefs(context);

        // Create Rentatix
        try {
            // Called only for its effects, which are creating and caching the context and running
            // the licence checks.
            getRentatixContext(context);
        }
        catch (RentatixException e) {
            LOG.error("Exception in startup: ", e);

            RentatixPluginErrorType errorType;

            // Maps SDK error types onto coarser plugin categories. Any type not listed becomes
            // RENTATIX_CANNOT_CREATE_CONTEXT.
            switch (e.getErrorType()) {
                case CANNOT_OPEN_CAMERA:
                case NO_VALID_PREVIEW_SIZES:
                case CAMERA_WILL_NOT_ACCEPT_PREVIEW_SIZE:
                case CANNOT_SET_PREVIEW_DISPLAY:
                case CAMERA_PARAMETER_EXCEPTION: {
                    errorType = RentatixPluginErrorType.RENTATIX_SETUP_FAILED_CAMERA;
                    break;
                }
                case LICENCE_KEY_EXCEPTION:
                case CANNOT_FIND_LICENCE_KEY_RESOURCE:
                case KEY_IO_EXCEPTION:
                case INVALID_KEY_CREDENTIALS: {
                    errorType = RentatixPluginErrorType.RENTATIX_SETUP_FAILED_LICENCE_KEY;
                    break;
                }
                case RENTATIX_NOT_SUPPORTED: {
                    errorType = RentatixPluginErrorType.RENTATIX_NOT_SUPPORTED;
                    break;
                }
                default: {
                    errorType = RentatixPluginErrorType.RENTATIX_CANNOT_CREATE_CONTEXT;
                    break;
                }
            }

            // The original SDK exception is passed along with the mapped plugin type.
            throw new RentatixPluginException(context, e, errorType);

        }

        // Check the login status
        AuthHelper.checkLoginStatus(context, cb);

        // Check for old data and clean up if necessary
        CleanUpOldData.doDataCleanupIfNeeded(context);
        // Starts a background thread and returns without waiting for the deletion to finish.
        CleanUpOldData.deleteFilesIfNeeded(context);
    }


    /**
     * linkCredentials must be non-null because it is written without a check. apply() updates the
     * in-memory preferences at once, so a getRentatixContext call right after sees the new values,
     * though only when no context exists yet.
     */
    static void persistContextData(Context context, int keyId, String applicationName, String clientSecret, LinkCredentials linkCredentials, GlobalOptions globalOptions) throws RentatixPluginException {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_ID_KEY, keyId);
        editor.putString(APPLICATION_KEY, applicationName);
        editor.putString(KS_KEY, StorageHelper.encryptMsg(context, clientSecret));

        linkCredentials.writeToSharedPrefs(editor);

        // Clearing on null keeps options from an earlier call from being read back with the new
        // key.
        if (globalOptions != null) {
            globalOptions.writeToSharedPrefs(editor);
        } else {
            GlobalOptions.clearFromSharedPrefs(editor);
        }


        // Apply async so doesn't hang main thread
        editor.apply();
    }

    /**
     * Destroys the wrapped context through Rentatix.destroyContext when the holder is garbage
     * collected. While the static field refers to it, that cannot happen.
     */
    private static final class InnerHolder {

        final RentatixContext rentatixContext;

        InnerHolder(RentatixContext rentatixContext) {
            this.rentatixContext = rentatixContext;
        }

        @Override
        protected void finalize() throws Throwable {
            // The field is final and set only in the constructor; the check covers a holder built
            // with a null context.
            if (rentatixContext != null) {
                Rentatix.destroyContext(rentatixContext);
            }
            super.finalize();
        }
    }

    // Immutable class to store Rentatix context data
    private static class ContextData {
        final int keyId;
        final String applicationName;
        final String clientSecret;
        final LinkCredentials linkCredentials;
        final GlobalOptions globalOptions;

        ContextData(int keyId, String applicationName, String clientSecret, LinkCredentials linkCredentials, GlobalOptions globalOptions) {
            this.keyId = keyId;
            this.applicationName = applicationName;
            this.clientSecret = clientSecret;
            this.linkCredentials = linkCredentials;
            this.globalOptions = globalOptions;
        }

    }

}
