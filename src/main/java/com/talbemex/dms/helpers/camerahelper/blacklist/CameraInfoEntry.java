/*
 * Holds one blacklist entry, a model substring and an OS version code, where -1 matches any
 * version.
 */
package com.talbemex.dms.helpers.camerahelper.blacklist;

class CameraInfoEntry{
    String mModel;
    int mOsVersion;

    CameraInfoEntry(String sModel, int nOsVersion) {
        mModel = sModel;
        mOsVersion = nOsVersion;
    }
}
