/*
 * Turns a CPM string into expanded fresh-item fields (price, GTIN-14, weights, count, sell-by
 * date, databar) with the native helper from the "Utils" library. getExpandedFreshInfo builds a
 * CpmBase and goes on only when it is an image whose protocol contains "KE" and whose version
 * contains "v9". It then passes "version.value" to the native helper, which returns JSON, and
 * parseJson reads seven string keys into a new instance. The result is null when any check fails,
 * the helper returns null, or the JSON is malformed or missing a key.
 */
package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.imported.CpmBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExpandedFreshInfo Content ( GTIN-14, price, databar)
 */
public class ExpandedFreshInfo {
    static final String TAG = ExpandedFreshInfo.class.getName();

    /**
     * The private constructor is the only place these fields are assigned, and there are no
     * setters, so an instance does not change after parseJson builds it.
     */
    private String mPrice = null;
    private String mGtin14 = null;
    private String mWeightLb = null;
    private String mWeightKg = null;
    private String mItemCount = null;
    private String mSellByDate = null;
    private String mDataBar = null;
    private String mDescription = null;

    public String getGtin14(){return mGtin14;}
    @Nullable
    public String getPrice(){return mPrice;}
    public String getDescription() { return mDescription; }
    public String getWeightLb(){return mWeightLb;}
    public String getWeightKg(){return mWeightKg;}
    public String getItemCount(){return mItemCount;}
    public String getSellByDate(){return mSellByDate;}
    public String getDataBar(){return mDataBar;}

    public static ExpandedFreshInfo getExpandedFreshInfo(@NonNull String cpm) {
        ExpandedFreshInfo expandedFreshInfo = null;
        CpmBase cpmBase = new CpmBase(cpm);
        // All three checks must pass. contains() matches anywhere in the string, so "KE" or "v9"
        // embedded in a longer protocol or version also qualifies.
        if (cpmBase.isImage() &&
            cpmBase.getProtocol().contains("KE") &&
            cpmBase.getVersion().contains("v9")) {
            // The version and the value are joined with a dot, so version "v9" and value "ABC"
            // give "v9.ABC".
            String input = String.format("%s.%s", cpmBase.getVersion(), cpmBase.getValue());
            // A null reply from the native helper skips parsing and leaves the result null.
            String jsonData = expandedFreshHelper(input);
            if (jsonData != null) {
                expandedFreshInfo = parseJson(jsonData);
            }
        }
        return expandedFreshInfo;
    }

    private ExpandedFreshInfo(String _price, String _gtin14, String _weightLb, String _weightKg,
                              String _itemCount, String _sellByDate, String _databar) {
        this.mPrice = _price;
        this.mGtin14 = _gtin14;
        this.mWeightLb = _weightLb;
        this.mWeightKg = _weightKg;
        this.mItemCount = _itemCount;
        this.mSellByDate = _sellByDate;
        this.mDataBar = _databar;
        // This runs last because describe() formats the fields assigned just above. Running it
        // earlier would bake null values into the description.
        this.mDescription = this.describe();
    }

    private String describe() {
        return String.format("ExpandedFreshInfo( Gtin14:%s price:%s weightLb:%s weightKg:%s " +
                                "itemCount:%s sellByDate:%s databar:%s)", this.mGtin14,
                    this.mPrice, this.mWeightLb, this.mWeightKg, this.mItemCount, this.mSellByDate, this.mDataBar);
    }

    private static ExpandedFreshInfo parseJson(String json){
        ExpandedFreshInfo expandedFreshInfo;
        // getString throws JSONException when a key is missing, so a single absent key discards
        // every field and the method returns null.
        try{
            JSONObject jsonObject = new JSONObject(json);
            String price = jsonObject.getString("price");
            String gtin14 = jsonObject.getString("gtin14Value");
            String weightLb = jsonObject.getString("weightLb");
            String weightKg = jsonObject.getString("weightKg");
            String count = jsonObject.getString("count");
            // The JSON key "sellbyData" feeds the sell-by date field.
            String sellbyData = jsonObject.getString("sellbyData");
            String databar = jsonObject.getString("databar");
            expandedFreshInfo = new ExpandedFreshInfo(price, gtin14, weightLb, weightKg, count, sellbyData, databar);
        }catch (JSONException e){
            expandedFreshInfo = null;
            Log.d(TAG, "Invalid json format: " + json);
        }
        return expandedFreshInfo;
    }

    // JNI gate
    private static native String expandedFreshHelper(String payload);
    static {
        // The library is loaded once, when the class is initialized, so the native method is bound
        // before getExpandedFreshInfo can call it.
        System.loadLibrary("Utils");
    }
}
