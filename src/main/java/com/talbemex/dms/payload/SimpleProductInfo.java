/*
 * Turns a scanned identifier into product codes through a native helper, using the same gate as
 * SgtinInfo. An image CpmBase whose protocol contains "KE" and whose version contains "v9" is sent
 * as "version.value" to simpleProductHelper. The JSON that comes back is parsed into a read-only
 * instance. A failed gate, a null helper result or bad JSON give null.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleProductInfo {

    static final String TAG = SimpleProductInfo.class.getName();

    static {
        // Loads the library when the class initializes, so simpleProductHelper is bound before
        // getSimpleProductInfo runs.
        System.loadLibrary("Utils");
    }
    private String mGtin14 = null;
    public String getGtin14() { return mGtin14; }
    private String mUpcE = null;
    public String getUpcE() { return mUpcE; }
    private String mExtraData = null;
    /**
     * Getters and fields are interleaved here: getExtraDataType reads mExtraDataType declared on
     * the next line, and getExtraData reads mExtraData declared above.
     */
    public String getExtraDataType() { return mExtraDataType; }
    private String mExtraDataType = null;
    public String getExtraData() { return mExtraData; }
    private String description = null;

    private native static String simpleProductHelper(String scancode);

    public static SimpleProductInfo getSimpleProductInfo(@NonNull String id) {
        CpmBase base = new CpmBase(id);
        SimpleProductInfo result = null;

        if (base.isImage() && (base.getProtocol().contains("KE")) && (base.getVersion().contains("v9"))) {
            String formatted = String.format("%s.%s", base.getVersion(), base.getValue());
            String jsonString = simpleProductHelper(formatted);

            // A null helper result skips parsing and leaves the result null.
            if (jsonString != null) {
                result = parseJson(jsonString);
            }
        }
        return result;
    }

    private String describe()
    {
        return String.format("SimpleProductInfo( gtin14:%s upce:%s extraDataType:%s extraData:%s)",
                mGtin14,
                mUpcE,
                mExtraDataType,
                mExtraData);
    }

    /**
     * Takes extraDataType before extraData, the same order parseJson uses when it calls this
     * constructor.
     */
    private SimpleProductInfo(String _gtin14, String _upce, String _extraDataType, String _extraData) {
        mGtin14 = _gtin14;
        mUpcE = _upce;
        mExtraDataType = _extraDataType;
        mExtraData = _extraData;
        // The description string is built only after all four fields are set.
        description = describe();
    }

    private static SimpleProductInfo parseJson(String jsonStr) {
        SimpleProductInfo result = null;
        try {
            JSONObject jo = new JSONObject(jsonStr);
            // Empty gtin14 and upce become null, so callers can test for absence with null.
            // extraDataType and extraData are not converted and keep empty strings.
            String gtin14 = makeNullIfEmpty(jo.getString("gtin14"));
            String upce = makeNullIfEmpty(jo.getString("upce"));
            String extraDataType = jo.getString("extraDataType");
            String extraData = jo.getString("extraData");
            result = new SimpleProductInfo( gtin14, upce, extraDataType, extraData);
        } catch (JSONException e) {
            Log.d(TAG, "Invalid json format: " + jsonStr);
        }
        return result;
    }

    /**
     * Returns null for null or zero-length input and otherwise the string unchanged, so
     * whitespace-only text is kept.
     */
    private static String makeNullIfEmpty(String str) {
        if (str == null) { return null; }
        return (str.length() == 0) ? null : str;
    }
}
