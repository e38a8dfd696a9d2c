package com.talbemex.dms.payload;

import android.support.annotation.NonNull;

/**
 * <p>Caches a {@link Payload} to determine if a new {@link Payload} is
 * a new (previously not seen) read, or a previously read {@link Payload}.</p>
 *
 */
public class PayloadCache {

    private Payload mLastPayload;

    /**
     * <p>Whether or not the payload is a new read, compared with the last
     * payload passed in. The given payload becomes the cached one.</p>
     *
     * @param payload the Payload to compare with any previous.
     * @return true, if this is a previously unseen Payload
     * @see Payload#equals
     */
    public boolean isNewRead(@NonNull Payload payload) {
        // A null cache never equals a payload, so the first read after construction or clearCache
        // is always new. Only the last payload is kept: the sequence A, B, A reports three new
        // reads.
        boolean ret = !payload.equals(mLastPayload);
        mLastPayload = payload;
        return ret;
    }


    /**
     * Clears the last seen {@link Payload} cached within the instance. After clearing,
     * a call to {@link PayloadCache#isNewRead} will return true.
     */
    public void clearCache() {
        mLastPayload = null;
    }

}
