/*
 * Turns a scanned identifier into SGTIN fields through a native helper. getSgtinInfo wraps the id
 * in CpmBase and continues only for image ids whose protocol contains "KE" and whose version
 * contains "v9". In that case it sends "version.value" to sgtinHelper, and the JSON string that
 * comes back goes through parseJson to the private constructor. A failed condition, a null helper
 * result or unparsable JSON each give null. Instances are read-only once built.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

public class SgtinInfo {

    static final String TAG = SgtinInfo.class.getName();

    static {
        // Loads the native library that provides sgtinHelper when the class initializes, so the
        // library is bound before getSgtinInfo can call the native method.
        System.loadLibrary("Utils");
    }

    /**
     * Every field starts null and is set only by the private constructor, so the getters return
     * values exactly as parsed, empty strings included.
     */
    private String gtin14 = null;
    public String getGtin14() { return gtin14; }
    private String sgtin = null;
    public String getSgtin() { return sgtin; }
    private String description = null;
    public String getDescription() { return description; }
    private String indicatorDigit = null;
    public String getIndicatorDigit() { return indicatorDigit; }
    private String companyPrefix = null;
    public String getCompanyPrefix() { return companyPrefix; }
    private String itemReference = null;
    public String getItemReference() { return itemReference; }
    private String serialNumber = null;
    public String getSerialNumber() { return serialNumber; }
    private String filterValue = null;
    /**
     * Parses the stored text as a decimal long. Null or empty text gives 0, while non-numeric text
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getFilterValue() { long result = 0; if (filterValue != null && (filterValue.isEmpty() != true)) { result = Long.parseLong(filterValue); } return result; }
    /**
     * Uses the same null-or-empty test as getFilterValue and returns "0" in that case, so the two
     * getters agree.
     */
    public String getFilterValueAsString() { return (filterValue != null && (filterValue.isEmpty() != true)) ? filterValue : "0"; }

    private native static String sgtinHelper(String scancode);

    public static SgtinInfo getSgtinInfo(@NonNull String id) {
        CpmBase base = new CpmBase(id);
        SgtinInfo result = null;

        if (base.isImage() && (base.getProtocol().contains("KE")) && (base.getVersion().contains("v9"))) {
            // Joins version and value with a dot, for example version "v9" and value "abc" become
            // "v9.abc".
            String formatted = String.format("%s.%s", base.getVersion(), base.getValue());
            String jsonString = sgtinHelper(formatted);

            // A null from the helper means there is no SGTIN, so null is returned without parsing.
            if (jsonString != null) {
                result = parseJson(jsonString);
            }
        }
        return result;
    }

    private String describe()
    {
        return String.format("DMSgtinInfo( gtin14:%s sgtin:%s companyPrefix:%s indicatorDigit:%s itemReference:%s serialNumber:%s filterValue:%s)",
                gtin14,
                sgtin,
                companyPrefix,
                indicatorDigit,
                itemReference,
                serialNumber,
                filterValue);
    }

    /**
     * The parameter order puts indicatorDigit before companyPrefix, and parseJson passes its
     * values in this same order.
     */
    private SgtinInfo(String _gtin14, String _sgtin, String _indicatorDigit, String _companyPrefix, String _itemReference, String _serialNumber, String _filterValue ) {
        gtin14 = _gtin14;
        sgtin = _sgtin;
        indicatorDigit = _indicatorDigit;
        companyPrefix = _companyPrefix;
        itemReference = _itemReference;
        serialNumber = _serialNumber;
        filterValue = _filterValue;
        // description is built from the fields assigned just above, so it has to run last.
        description = describe();
    }

    private static SgtinInfo parseJson(String jsonStr) {
        SgtinInfo result = null;
        try {
            JSONObject jo = new JSONObject(jsonStr);
            // getString throws JSONException when a key is missing, so all seven keys must be
            // present. If any one is absent, the whole result stays null.
            String gtin14 = jo.getString("gtin14");
            String sgtin = jo.getString("sgtin");
            String indicatorDigit = jo.getString("indicatorDigit");
            String companyPrefix = jo.getString("companyPrefix");
            String itemReference = jo.getString("itemReference");
            String serialNumber = jo.getString("serialNumber");
            String filterValue = jo.getString("filterValue");
            result = new SgtinInfo( gtin14, sgtin, indicatorDigit, companyPrefix, itemReference, serialNumber, filterValue);
        } catch (JSONException e) {
            // Logs the full JSON text at debug level, while the caller only sees the null return.
            Log.d(TAG, "Invalid json format: " + jsonStr);
        }
        return result;
    }
}
