/*
 * Wraps one Payload for resolution; the payload is set at construction and only read afterwards.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;

class ResolveItem {

    private Payload mPayload;

    ResolveItem(Payload payload) {
        mPayload = payload;
    }

    public Payload getPayload() {
        return mPayload;
    }

}
