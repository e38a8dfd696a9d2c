/*
 * Builds, once per instance, the capability string a client reports: a 64-bit flag set written as
 * uppercase hex, then trainingVersion, modelAGFVersion and the device RAM in MB. The constructor
 * fixes the flags, packs them into a long and joins them with the two versions and the
 * DeviceProperties reading into one semicolon-separated string. getCapabilities returns that
 * string.
 */
package com.rentatix.aurasmasdk.http.util;

import java.util.BitSet;
import java.util.Locale;

public class PhoneCapability {

    /**
     * The constants below are bit indices into this set; 9, 17 and 26 have no constant, so those
     * bits stay clear.
     */
    private static final int NUM_CAPABILITY_BITS = 64;
    private static final int ALLOW_ANIMATION_AUGS                   = 0;
    private static final int ALLOW_ASYNC_ADD_AUG                    = 1;
    private static final int ALLOW_MODEL_AUGS                       = 2;
    private static final int ALLOW_APPLICATION_AUGS                 = 3;
    private static final int ALLOW_MULTIPLE_LINK_GROUPS             = 4;
    private static final int ALLOW_ONLY_NEARBY                      = 5;
    private static final int ALLOW_MODELAGF_AUGS                    = 6;
    private static final int ALLOW_LOGIN_UNKNOWN_PROPERTIES         = 7;
    private static final int ALLOW_WEB_AUGS                         = 8;
    private static final int ALLOW_TRIGGER_FADEIN                   = 10;
    private static final int ALLOW_TRIGGER_START                    = 11;
    private static final int ALLOW_TRIGGER_END                      = 12;
    private static final int ALLOW_ACTION_START                     = 13;
    private static final int ALLOW_ACTION_STOP                      = 14;

    private static final int ALLOW_ACTION_FULL                      = 15;
    private static final int ALLOW_ACTION_ENDFULL                   = 16;
    private static final int ALLOW_TRIGGER_DBLTAP                   = 18;
    private static final int ALLOW_TRIGGER_PAUSE                    = 19;
    private static final int ALLOW_EMPTY_OVERLAYS                   = 20;
    private static final int ALLOW_ATTACH_TO                        = 21;
    private static final int RENTATIX_2                              = 22;
    private static final int ALLOW_TRIGGER_TIME                     = 23;
    private static final int ALLOW_ACTION_RANDOM                    = 24;
    private static final int ALLOW_ACTION_FULLCAM                   = 25;
    private static final int ALLOW_ATTACH_TO_FILL_MODE              = 27;
    private static final int ALLOW_SCRIPTED_AURAS                   = 28;
    private static final int ALLOW_ACTION_INFO_PANE                 = 29;
    private static final int ALLOW_UNLIMITED_ACTIONS_ON_LINK        = 30;
    private static final int ALLOW_FRONT_FACING_CAMERA              = 31;
    private static final int ALLOW_INCLUDE_DOCS_UNIFORMITY          = 32;
    private static final int ALLOW_GEOGRAPHIC_TRIGGERS              = 33;
    private static final int ALLOW_AUDIO_OVERLAYS                   = 34;
    private static final int ALLOW_EXTERNAL_URL                     = 35;


    private final int trainingVersion;
    private final int modelAGFVersion;
    private final String capabilitiesString;

    public PhoneCapability()
    {
        // Both versions are fixed at 3 and appear as the second and third fields.
        this.trainingVersion = 3;
        this.modelAGFVersion = 3;

        // Setting a bit to false on a new BitSet leaves it clear, so those calls only record that
        // the flag is off.
        BitSet capabilities = new BitSet(NUM_CAPABILITY_BITS);
        capabilities.set(ALLOW_UNLIMITED_ACTIONS_ON_LINK, true);
        capabilities.set(ALLOW_FRONT_FACING_CAMERA, true);
        capabilities.set(ALLOW_ANIMATION_AUGS, true);
        capabilities.set(ALLOW_ASYNC_ADD_AUG, true);
        capabilities.set(ALLOW_MODEL_AUGS, false);
        capabilities.set(ALLOW_WEB_AUGS, false);
        capabilities.set(ALLOW_APPLICATION_AUGS, false);
        capabilities.set(ALLOW_MULTIPLE_LINK_GROUPS, true);
        capabilities.set(ALLOW_MODELAGF_AUGS, true);
        capabilities.set(ALLOW_ONLY_NEARBY, true);
        capabilities.set(ALLOW_LOGIN_UNKNOWN_PROPERTIES, true);
        capabilities.set(ALLOW_INCLUDE_DOCS_UNIFORMITY, true);
        capabilities.set(ALLOW_TRIGGER_FADEIN, true);
        capabilities.set(ALLOW_TRIGGER_START, true);
        capabilities.set(ALLOW_TRIGGER_END, true);
        capabilities.set(ALLOW_ACTION_START, true);
        capabilities.set(ALLOW_ACTION_STOP, true);

        capabilities.set(ALLOW_ACTION_FULL, true);
        capabilities.set(ALLOW_ACTION_ENDFULL, true);
        capabilities.set(ALLOW_ACTION_RANDOM, true);
        capabilities.set(ALLOW_TRIGGER_DBLTAP, true);
        capabilities.set(ALLOW_TRIGGER_PAUSE, true);
        capabilities.set(ALLOW_EMPTY_OVERLAYS, true);
        capabilities.set(ALLOW_ATTACH_TO, true);
        capabilities.set(RENTATIX_2, true);

        capabilities.set(ALLOW_TRIGGER_TIME, true);
        capabilities.set(ALLOW_ACTION_FULLCAM, true);

        capabilities.set(ALLOW_ATTACH_TO_FILL_MODE, false);
        capabilities.set(ALLOW_SCRIPTED_AURAS, true);
        capabilities.set(ALLOW_ACTION_INFO_PANE, false);
        capabilities.set(ALLOW_GEOGRAPHIC_TRIGGERS, true);
        capabilities.set(ALLOW_AUDIO_OVERLAYS, true);
        capabilities.set(ALLOW_EXTERNAL_URL, true);

        StringBuilder stringWriter = new StringBuilder();

        // Sums 2^i for each set bit; Math.pow returns a double, but the bits set here go no higher
        // than 35, and powers of two that small are exact in a double, so the long holds exactly
        // those bits.
        long rawCapabilities = 0;
        for (int i = 0; i < NUM_CAPABILITY_BITS; i++){
            if (capabilities.get(i)){
                rawCapabilities += Math.pow(2, i);
            }
        }
        // With the flags above (bits 0, 1, 4-7, 10-16, 18-25, 28 and 30-35 set), the hex is
        // FD3FDFCF3; upper-casing with a fixed locale gives the same A-F on any device.
        String capabilitiesString = Long.toHexString(rawCapabilities).toUpperCase(Locale.ENGLISH);

        // format: capabilityHex;trainingVersion;modelAGFVersion;;ramMB
        stringWriter.append(capabilitiesString);
        stringWriter.append(";");
        stringWriter.append(Integer.toString(trainingVersion));
        stringWriter.append(";");
        stringWriter.append(Integer.toString(modelAGFVersion));
        // The double separator leaves an empty field between modelAGFVersion and the RAM figure.
        stringWriter.append(";;");
        // RAM is read once here, per instance; a failed read puts -1 in the last field, for
        // example FD3FDFCF3;3;3;;-1.
        stringWriter.append(Long.toString(DeviceProperties.measureRam()));

        this.capabilitiesString = stringWriter.toString();
    }

    /**
     * Returns the string built in the constructor; later calls never measure RAM again.
     */
    public String getCapabilities() {
        return capabilitiesString;
    }
}
