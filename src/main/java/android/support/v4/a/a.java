package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The older version's helpers, under the name that its build gave them. An instance is the callback that an
 * image view's releaseDrawables hands each reference-counted drawable to before letting it go.
 */
public interface a {

    /** The ways of sharing that the share intents offer, by the id a share content gives. */
    int SHARE_EMAIL = 0;
    int SHARE_SMS = 1;
    int SHARE_TWITTER = 2;
    int SHARE_FACEBOOK = 3;

    /**
     * Takes the drawable before the image view releases it.
     */
    void a(ReferenceCountedDrawable drawable);

    /**
     * The pixels of dp density-independent pixels on the resources' display.
     */
    static float a(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Whether the screen is a tablet's: large or larger.
     */
    static boolean a(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Lets a going view's background drawable go (null is let be).
     */
    static void a(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setCallback(null);
            }
            view.setBackground(null);
        }
    }

    /**
     * Counts one more viewing of the guide, in the preferences "rentatixPrefs" under
     * "rentatixSeenNewFirstTimeGuide_" and its name: above 0 it has been seen.
     */
    static void a(String guide, Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("rentatixPrefs", 0);
        String key = "rentatixSeenNewFirstTimeGuide_" + guide;
        preferences.edit().putInt(key, Math.max(preferences.getInt(key, 0), 0) + 1).apply();
    }

    /**
     * A short toast of the text.
     */
    static Toast a(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Whether the touch lies outside the view on the screen (a null view has no inside).
     */
    static boolean a(MotionEvent event, View view) {
        if (view == null) {
            return true;
        }
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return event.getRawX() < origin[0] || event.getRawX() >= origin[0] + view.getWidth()
                || event.getRawY() < origin[1] || event.getRawY() >= origin[1] + view.getHeight();
    }

    /**
     * The intent that shares the channel's link, built here from its id as the server builds it
     * (http://&lt;share link host&gt;/&lt;base64 of the subscribe URI&gt;), the same way as b.
     */
    static Intent a(String channelId, Context context, int shareMethod)
            throws UnsupportedEncodingException, MalformedURLException {
        String subscribe = "rentatix://share?action=subscribe&channelid=" + URLEncoder.encode(channelId, "UTF-8");
        String code = Base64.encodeToString(subscribe.getBytes("UTF-8"), Base64.NO_WRAP);
        return b("http://" + context.getString(R.string.rentatix_share_link_host) + "/" + URLEncoder.encode(code, "UTF-8"),
                context, shareMethod);
    }

    /**
     * The intent that shares the text (a link) by the way of sharing: an e-mail, a text message, or
     * Twitter's and Facebook's share pages in the browser.
     */
    static Intent b(String text, Context context, int shareMethod)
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
