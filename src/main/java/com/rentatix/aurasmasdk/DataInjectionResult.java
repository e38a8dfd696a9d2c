package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * The outcome of injecting data or an asset into a scripted aura; native code writes the fields.
 * scriptError is "NOERROR" when the script took the data.
 */
@JniObject
public class DataInjectionResult {
    public boolean auraFound;
    public boolean scriptFound;
    public boolean scriptLoaded;
    public String scriptError;
}
