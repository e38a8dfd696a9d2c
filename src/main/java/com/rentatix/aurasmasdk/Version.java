package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;

import java.util.Locale;

/**
 * Contains major, minor and patch version values that
 * can be used to represent Rentatix SDK version.
 *
 */
@KeepBasicSDK
public final class Version {

    private  int major;
    private  int minor;
    private  int patch;

    /**
     * The constructor is package-private, so only SDK code can create versions.
     */
    Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Obtains the major portion of SDK version
     *
     * @return major value of SDK version
     */
    @KeepBasicSDK
    public int getMajor() {
        return major;
    }

    /**
     * Obtains the minor portion of SDK version
     *
     * @return minor value of SDK version
     */
    @KeepBasicSDK
    public int getMinor() {
        return minor;
    }

    /**
     * Obtains the patch portion of SDK version
     *
     * @return patch value of SDK version
     */
    @KeepBasicSDK
    public int getPatch() {
        return patch;
    }

    @Override
    @KeepBasicSDK
    public String toString() {
        // Locale.ENGLISH keeps ASCII digits on every device locale. For example, major 3, minor 1
        // and patch 0 give "3.1.0".
        return String.format(Locale.ENGLISH, "%1$d.%2$d.%3$d", major, minor, patch);
    }
}
