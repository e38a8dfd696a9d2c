package com.rentatix.aurasmasdk.dataevents;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * The definition of an overlay is needed.
 */
@JniObject
public class OverlayGetRequired extends DataEvent {
}
