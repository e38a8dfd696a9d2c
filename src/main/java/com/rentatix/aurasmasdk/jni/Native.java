package com.rentatix.aurasmasdk.jni;

/**
 * Base of every class with native methods in the engine's library; loading the class loads the
 * library.
 */
public abstract class Native {

    static {
        // The shared C++ runtime loads first because the engine library links against it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("aurasmasdk");
    }
}
