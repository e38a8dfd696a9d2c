package com.rentatix.aurasmaplugin.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.UnsupportedEncodingException;

/**
 * A class for helping to deal with the various types of share URLs
 */
public class ShareUrlHelper {

    public static final String SUBSCRIBE_CHANNEL_KEY = "subscribeChannel";
    public static final String SUBSCRIBE_CHANNEL_ERROR = "subscribeFailed";

    private static final ALog LOG = new ALog("ShareUrl");

    /**
     * Takes a URI and returns the channel ID present in the URL
     * @param uri whose share AURA channel is to be extracted
     * @return null if not found, channel id otherwise
     */
    public static String getShareChannelFromUri(Uri uri) throws RentatixException {
        // The base64 payload decodes to a URI whose query holds action and channelid. A channel is
        // returned only for action=subscribe; any other action, or a missing parameter, returns
        // null.
        String action;
        String channel = null;

        //There may be nothing to subscribe to - return null
        if (uri == null) {
            return null;
        }

        Uri shareUri = null;
        // For http links, the base64 text is the path without its leading slash. For example, the
        // path /abc gives abc.
        if (uri.getScheme().equals("http")) {
            String base64QueryString = uri.getPath().substring(1);
            shareUri = decodeBase64ToUri(base64QueryString);
        } else if (uri.getScheme().equals("rentatix")) {
            //skip the leading "//" of the scheme specific part
            String base64QueryString = uri.getSchemeSpecificPart().substring(2);
            shareUri = decodeBase64ToUri(base64QueryString);
        } else{
            // Schemes other than http and rentatix are rejected as an invalid parameter.
            throw new RentatixException("Unknown uri scheme for: " + uri, null, RentatixErrorType.PARAMETER_INVALID);
        }

        //get the action from the query
        action = shareUri.getQueryParameter("action");

        //get the channel ID from the query
        channel = shareUri.getQueryParameter("channelid");

        //Only a subscribe action yields a channel
        if (action != null && channel != null) {
            // A valid channel under any other action is still dropped.
            if (!action.equals("subscribe")) {
                channel = null;
            }
        } else {
            LOG.error("receivedSharedAnywhereFailure: action or channel is null, " + shareUri.getQuery());
            channel = null;
        }

        return channel;
    }

    public static Uri decodeBase64ToUri(String base64QueryString) throws RentatixException {
        Uri shareUri;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. That case and the
            // UTF-8 case below both become PARAMETER_INVALID.
            byte[] dataBytes = Base64.decode(base64QueryString, Base64.NO_WRAP);
            String shareUriString = new String(dataBytes, "UTF-8");

            shareUri = Uri.parse(shareUriString);
        } catch (IllegalArgumentException ex) {
            throw new RentatixException("Could not decode uri",ex, RentatixErrorType.PARAMETER_INVALID);
        } catch (UnsupportedEncodingException ex) {
            throw new RentatixException("Could not decode uri",ex, RentatixErrorType.PARAMETER_INVALID);
        }
        return shareUri;
    }

    /**
     * Copy the subscriptions from one intent to the other
     * @param currentIntent Intent to read the SUBSCRIBE_CHANNEL_KEY from
     * @param newIntent Intent to save the SUBSCRIBE_CHANNEL_KEY to
     */
    public static void copySubscriptions(Intent currentIntent, Intent newIntent) {
        if (currentIntent.hasExtra(SUBSCRIBE_CHANNEL_KEY)) {
            String channel = currentIntent.getStringExtra(SUBSCRIBE_CHANNEL_KEY);
            newIntent.putExtra(SUBSCRIBE_CHANNEL_KEY, channel);
        }
    }
}
