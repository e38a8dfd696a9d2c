package com.talbemex.dms.payload;

import android.support.annotation.Nullable;

/**
 * RawPayloads sidestep normal payload processing and return fields within the
 * Payload as 'raw' strings.
 */
public class RawPayload extends Payload{

    public RawPayload(String decodeString) {
        super(decodeString);
    }

    public RawPayload(Payload payload){
        // A fresh Payload is built from the source's payload string. Lazily parsed details already
        // built in the source are not carried over.
        super(payload.getPayloadString());
    }

    public String getGrid(){
        return mCpm.getGrid();
    }

    public String getProtocol(){
        return mCpm.getProtocol();
    }

    public String getType(){
        return mCpm.getTypeString();
    }

    public String getVersion(){
        return mCpm.getVersion();
    }

    public String getSubType(){
        int subType = mCpm.getSubType();
        // A subtype of -1 means there is none, and is reported as null.
        return (subType != -1)?Integer.toString(subType):null;
    }

    public String getBaseValue(){
        return mCpm.getValue();
    }

    /**
     * Accesses the cpm string and returns data based on version and sub type
     * values specified.
     *
     * @param version the version for the value to return
     * @param subtype the subtype for the value to return
     * @return the value for the CPM payload version and subtype requested.
     */
    @Nullable
    public String getValueForVersionAndSubType(int version, int subtype) {
        // Returns the stored value exactly as held, with none of the decoding that Payload
        // applies, such as the hex-to-decimal GIAI conversion.
        return mCpm.getValueForVersionAndSubtype(version, subtype);
    }
}
