/*
 * Injectable check of whether the device reports a camera flash, using the package manager's
 * system features.
 */
package com.hp.linkreadersdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.inject.Inject;

public class FlashHelper {

    @Inject
    public FlashHelper() {
    }

    public boolean deviceHasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
