/*
 * Parses the native barcode reader's JSON into a found flag, a QRBarResult and an optional
 * BarcodeLocation, which the getters return once parseJson has run. Fields are only set, never
 * reset, so after a not-found reply getBarcodeData and getLocation return what an earlier parse
 * left, or null if there was none.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of the native barcode reader, given as JSON:
 * {"found":true, "symbology":&lt;ImageSymbology bitmask&gt;, "data":"&lt;text&gt;", "points":[[x,y], ...]}.
 */
public class NativeQRBarData
{
    private boolean mFound;
    private QRBarResult mBarcodeData;
    private BarcodeLocation mLocation;

    /**
     * @return false when the JSON does not parse.
     */
    public boolean parseJson(String json)
    {
        try
        {
            JSONObject result = new JSONObject(json);
            // A missing "found" counts as not found rather than as an error.
            mFound = result.optBoolean("found", false);
            if (mFound)
            {
                // Once found is true, symbology and data are required; if either is missing,
                // JSONException is thrown and parseJson returns false.
                mBarcodeData = new QRBarResult(result.getInt("symbology"), result.getString("data"));
                JSONArray points = result.optJSONArray("points");
                // Points are optional; without them no new location is made.
                if (points != null)
                {
                    mLocation = new BarcodeLocation();
                    for (int i = 0; i < points.length(); i++)
                    {
                        JSONArray point = points.getJSONArray(i);
                        // Each point is an [x, y] pair. Extra entries are ignored, and a pair with
                        // fewer than two numbers fails the whole parse.
                        mLocation.getPoints().add(new Point(point.getInt(0), point.getInt(1)));
                    }
                }
            }
            return true;
        }
        catch (JSONException e)
        {
            return false;
        }
    }

    public boolean foundBarcode()
    {
        return mFound;
    }

    public BarcodeLocation getLocation()
    {
        return mLocation;
    }

    public QRBarResult getBarcodeData()
    {
        return mBarcodeData;
    }
}
