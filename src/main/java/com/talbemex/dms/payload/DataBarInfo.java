package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataBar information from a CPM. In some symbologies, a payload may contain expanded data
 * that uses an abbreviated form to indicate the type of data. In this case, there will be an "Application Identifier"
 * prefix associated with the data.This names type of application data that follows. There may be
 * multiple AIs within a single payload.
 *
 * Example Data structure
 *   AI: 17,
 *   Description: "Use By or Expiry Date (YYMMDD)",
 *   Value: "201001"
 */
public class DataBarInfo {
    static final String TAG =  DataBarInfo.class.getName();

    private String AI;
    private String Description;
    private String Value;

    public String getAI() {
        return AI;
    }

    public String getValue() {
        return Value;
    }

    public String getAIDescription() {
        return Description;
    }

    /**
     * Build a text string containing formatted DataBar content. Typically, this is used by
     * callbacks when the data is intended just for display.
     */
    public static String getDescriptions(List<DataBarInfo> dataBarInfo) {
        return describe(dataBarInfo);
    }

    /**
     * Entries are joined with no separator. For example, AI 17 with value 201001 gives
     * "(17)201001", and an empty list gives "".
     */
    public static String getFormatted(List<DataBarInfo> dataBarInfo) {
        StringBuilder sb = new StringBuilder();
        if (dataBarInfo.size() > 0) {
            for (DataBarInfo info : dataBarInfo) {
                sb.append(String.format("(%s)%s", info.AI, info.Value));
            }
        }
        return sb.toString();
    }

    /**
     * If the payload's Protocol value is Databar, decodes its AI data via a JNI call.
     * @param cpmPath = CPM of the payload
     * @return - null if not databar or no AI data was found, otherwise the list of AI entries in the payload
     */
    public static List<DataBarInfo> getDataBarInfo(@NonNull String cpmPath) {
        // The result stays null when the protocol lacks "DATABAR", when the native helper returns
        // null, or when parseJson yields nothing.
        List<DataBarInfo> dataBarInfo = null;
        RawPayload cpmBase = new RawPayload(cpmPath);
        if (cpmBase != null) {
            // This is a substring match, so any protocol name containing "DATABAR" qualifies.
            if (cpmBase.getProtocol().contains("DATABAR")) {
                String jsonData = databarHelper(cpmBase.getBaseValue());
                if (jsonData != null) {
                    dataBarInfo = parseJson(jsonData);
                }
            }
        }
        return dataBarInfo;
    }

    /**
     * Build a text string showing the contents of the DataBarInfo members
     * @return - string with payload information (mostly useful for logging)
     */
    private static String describe(List<DataBarInfo> dataBarInfo) {
        // An empty list produces "" rather than an empty "DataBarInfo (  )" wrapper.
        StringBuilder sb = new StringBuilder();
        if (dataBarInfo.size() > 0) {
            sb.append("DataBarInfo ( ");

            for (DataBarInfo info : dataBarInfo) {
                sb.append(String.format("(AI: %s Value: %s Description: %s) ", info.AI, info.Value, info.Description));
            }
            sb.append(" )");
        }
        return sb.toString();
    }

    private DataBarInfo(String _ai, String _description, String _value) {
        this.AI = _ai;
        this.Description = _description;
        this.Value = _value;
    }


    /**
     * The JSON must be an object whose "AI_List" array holds objects with "AI", "Description" and
     * "Value" keys. If any key is missing, the whole result is discarded, including entries
     * already parsed.
     */
    private static List<DataBarInfo> parseJson(String json){
        List<DataBarInfo> dataBarInfo = null;
        try{
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jArray = jsonObject.getJSONArray("AI_List");
            // An empty AI_List returns null, not an empty list, so callers see the same result as
            // for non-DataBar input.
            if (jArray.length() > 0) {
                dataBarInfo = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject ai = jArray.getJSONObject(i);

                    String AI = ai.getString("AI");
                    String Description = ai.getString("Description");
                    String Value = ai.getString("Value");

                    DataBarInfo info = new DataBarInfo(AI, Description, Value);
                    dataBarInfo.add(info);
                }
            }
        }catch (JSONException e){
            Log.d(TAG, "Invalid json format: " + json);
            dataBarInfo = null;
        }
        return dataBarInfo;
    }

    // JNI
    private static native String databarHelper(String payload);
    static {
        // This runs when the class is initialized, before databarHelper can be called. If the
        // library cannot be loaded, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("Utils");
    }

}
