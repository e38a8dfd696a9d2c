package com.rentatix.rentatix2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.rentatix.rentatix.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The older version's share intents.
 */
public final class ShareIntents {

    /** The ways of sharing that the share intents offer, by the id a share content gives. */
    public static final int SHARE_EMAIL = 0;
    public static final int SHARE_SMS = 1;
    public static final int SHARE_TWITTER = 2;
    public static final int SHARE_FACEBOOK = 3;

    private ShareIntents() {
    }

    /**
     * The intent that shares the channel's link, built here from its id as the server builds it
     * (http://&lt;share link host&gt;/&lt;base64 of the subscribe URI&gt;), the same way as shareIntent.
     */
    public static Intent channelShareIntent(String channelId, Context context, int shareMethod)
            throws UnsupportedEncodingException, MalformedURLException {
        String subscribe = "rentatix://share?action=subscribe&channelid=" + URLEncoder.encode(channelId, "UTF-8");
        String code = Base64.encodeToString(subscribe.getBytes("UTF-8"), Base64.NO_WRAP);
        return shareIntent("http://" + context.getString(R.string.rentatix_share_link_host) + "/" + URLEncoder.encode(code, "UTF-8"),
                context, shareMethod);
    }

    /**
     * The intent that shares the text (a link) by the way of sharing: an e-mail, a text message, or
     * Twitter's and Facebook's share pages in the browser.
     */
    public static Intent shareIntent(String text, Context context, int shareMethod)
            throws UnsupportedEncodingException, MalformedURLException {
        switch (shareMethod) {
            case SHARE_EMAIL:
                return new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_TEXT, text);
            case SHARE_SMS:
                return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text);
            case SHARE_TWITTER:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(
                        new URL("http://www.twitter.com/share/?text=" + URLEncoder.encode(text, "UTF-8")).toString()));
            default:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(
                        new URL("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(text, "UTF-8")).toString()));
        }
    }
}
