package com.talbemex.dis.interfaces;

import com.talbemex.dms.payload.Payload;

/**
 * Receives each detected payload and, when it is resolved, the payload's first content item.
 */
public interface DISListener extends DISBaseListener {

    enum MediaType {
        IMAGE,
        AUDIO,
        QR_CODE,
        BARCODE
    }

    /**
     * @return true to have the payload resolved.
     */
    boolean OnTalbemexDetected(Payload payload);

    void OnMediaIdentified(MediaType mediaType, String payload, String title, String description, String fastPath);
}
