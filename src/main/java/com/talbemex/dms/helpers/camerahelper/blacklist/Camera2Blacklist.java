package com.talbemex.dms.helpers.camerahelper.blacklist;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/*
Devices on which Camera2 is not supported. Each entry names a model and the OS version it applies to,
or -1 for all OS versions.
 */

public class Camera2Blacklist {

    /**
     * Sentinel OS version. An entry holding -1 matches every versionCode.
     */
    private static final int All_Versions = -1;
    private static final List<CameraInfoEntry> mDevices = Arrays.asList(
            //Nexus 5
            new CameraInfoEntry("Nexus 5", 21),
            new CameraInfoEntry("F510", All_Versions),
            new CameraInfoEntry("H950", All_Versions),
            new CameraInfoEntry("H955", All_Versions),
            new CameraInfoEntry("H959", All_Versions),
            new CameraInfoEntry("LS996", All_Versions),
            new CameraInfoEntry("US995", All_Versions),
            //HTC U Play
            new CameraInfoEntry("HTC U Play", All_Versions));

    /**
     * Returns false when deviceName contains an entry's model as a substring and that entry's
     * version is -1 or equals versionCode. For example, any name containing "F510" is rejected on
     * every OS version.
     */
    public static boolean isSupported(@NonNull String deviceName, int versionCode) {
        for (CameraInfoEntry entry : mDevices) {
            if (deviceName.contains(entry.mModel) && (entry.mOsVersion == All_Versions || entry.mOsVersion == versionCode)) {
                return false;
            }
        }
        return true;
    }
}
