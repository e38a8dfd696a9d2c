package com.talbemex.dis.interfaces;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.readers.ReadResult;

/**
 * Receives each whole read result and, when it is resolved, the resolver's whole response.
 */
public interface DISExtendedListener extends DISBaseListener {

    /**
     * @return true to have the payload resolved.
     */
    boolean onImageDetection(ReadResult readResult);

    /**
     * @return true to have the payload resolved.
     */
    boolean onAudioDetection(ReadResult readResult);

    void onResolved(ApiResponse response);
}
