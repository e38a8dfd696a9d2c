/*
 * Reports whether NEON can be used: the CPU check and the camera flag must both be true.
 */
package com.rentatix.aurasmasdk.jni;

/**
 * Helper class to deal with neon related CPU functions
 */
public class CpuFeatures {

    static {
        // This static block comes first, so both libraries load before the next block calls
        // hasNeon.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("aurasmasdk_cpufeatures");
    }

    private static boolean cpuHasNeon;
    private static boolean cameraSupportsNeon;

    static {
        cpuHasNeon = hasNeon();
        // Stays true until setCameraNeonSupport says otherwise.
        cameraSupportsNeon = true;
    }

    public static void setCameraNeonSupport(boolean supportsNeon) {
        cameraSupportsNeon = supportsNeon;
    }

    public static boolean canUseNeon() {
        return cpuHasNeon && cameraSupportsNeon;
    }

    private static native boolean hasNeon();
    private static native boolean validateDataSignature(byte[] data, byte[] signature);
}
