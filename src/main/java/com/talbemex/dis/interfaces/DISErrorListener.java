/*
 * Receives a DMSDetectorView error kind together with its message.
 */
package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

public interface DISErrorListener {
    void onError(DMSDetectorView.DISError error, String message);
}
