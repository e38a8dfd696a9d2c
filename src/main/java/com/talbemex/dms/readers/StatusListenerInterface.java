package com.talbemex.dms.readers;

/**
 * Receives the metadata of every frame or audio buffer a capture reader processed, on the main thread.
 */
public interface StatusListenerInterface {
    void onImageOperationComplete(DataDictionary metadata);
    void onAudioOperationComplete(DataDictionary metadata);
}
