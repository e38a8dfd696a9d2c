package com.rentatix.aurasmasdk.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
}
