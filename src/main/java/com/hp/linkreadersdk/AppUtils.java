package com.hp.linkreadersdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the host app sent with requests.
 */
public class AppUtils {

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * The host app's version name, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
