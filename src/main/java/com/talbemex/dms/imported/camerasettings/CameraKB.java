package com.talbemex.dms.imported.camerasettings;

/**
 * A loaded camera settings knowledge base: its version and the name of the rule chosen for this device.
 */
public class CameraKB {
    private final String mVersion;
    private final String mRuleName;

    CameraKB(String version, String ruleName) {
        mVersion = version;
        mRuleName = ruleName;
    }

    public String getKBVersion() {
        return mVersion;
    }

    public String getKBRuleName() {
        return mRuleName;
    }
}
