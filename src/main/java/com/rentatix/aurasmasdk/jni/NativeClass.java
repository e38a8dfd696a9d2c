package com.rentatix.aurasmasdk.jni;

/**
 * An object within Rentatix's java sdk which manages a native C++ class.
 */
public abstract class NativeClass extends Native {

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    NativeClass() {}

    /**
     * Allows access to the pointer which contains native classes helper functions
     * Should not be used outside the SDK.
     */
    abstract long getPointer();

    /**
     * Cleans up the native pointer for this class.
     */
    public abstract void destroy();
}
