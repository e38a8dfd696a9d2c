package com.rentatix.aurasmasdk.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ConnectionHelpers {
    /**
     * True only when an active network exists and it is Wi-Fi; with no active network this returns
     * false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connMan = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo conn = connMan.getActiveNetworkInfo();
        return (conn != null && conn.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The seconds a Retry-After header's value asks for: whole seconds in base 10, or the seconds
     * from now until the HTTP date given (0 if it has passed).
     */
    public static long retryAfterSeconds(String value) throws ParseException {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long millis = format.parse(value.trim()).getTime() - System.currentTimeMillis();
            return Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(millis));
        }
    }
}
