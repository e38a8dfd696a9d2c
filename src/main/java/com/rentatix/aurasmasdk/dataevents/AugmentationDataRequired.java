package com.rentatix.aurasmasdk.dataevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * The data of an overlay is needed, from the given URL.
 */
@JniObject
public class AugmentationDataRequired extends DataEvent {

    /* Fields are accessed via JNI */
    private String augDataUrl;
    private String augRevision;

    public String getAugDataUrl() {
        return augDataUrl;
    }

    public String getAugRevision() {
        return augRevision;
    }
}
