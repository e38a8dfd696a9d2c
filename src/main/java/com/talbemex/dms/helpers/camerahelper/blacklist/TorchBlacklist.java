package com.talbemex.dms.helpers.camerahelper.blacklist;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/*
Devices on which the torch mode is reported but does not work. Each entry names a model; none is known yet.
 */

public class TorchBlacklist {

    private static final List<String> mDevices = Collections.emptyList();

    /**
     * Returns false when deviceName contains an entry's model as a substring.
     */
    public static boolean isSupported(@NonNull String deviceName) {
        for (String model : mDevices) {
            if (deviceName.contains(model)) {
                return false;
            }
        }
        return true;
    }
}
