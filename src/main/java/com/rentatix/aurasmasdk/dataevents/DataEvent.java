package com.rentatix.aurasmasdk.dataevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Native code asks for data with one of the subclasses; it writes the fields by name.
 */
@JniObject
public abstract class DataEvent {

    /* Fields are accessed via JNI */
    private String id;
    private boolean preload;

    /**
     * @return the overlay id the data is for
     */
    public String getId() {
        return id;
    }

    /**
     * @return true for a preload, which has lower priority than a request for data in use
     */
    public boolean isPreload() {
        return preload;
    }
}
