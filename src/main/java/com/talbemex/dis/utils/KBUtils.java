/*
 * Reads a JSON file whole and returns the string stored under its version key, or null when the
 * file can't be opened or read or isn't valid JSON.
 */
package com.talbemex.dis.utils;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KBUtils
{
    private static final String KB_VERSION = "kbVersion";

    /**
     * Any IO or JSON failure is swallowed and gives null; a readable file that lacks the key gives
     * optString's empty string instead.
     */
    public static String getKBVersion(String kbPath)
    {
        String version = null;
        try
        {
            FileInputStream is = new FileInputStream(kbPath);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);

            is.close();
            JSONObject top = new JSONObject(new String(buffer, "UTF-8"));
            version = top.optString(KB_VERSION);
        }
        catch (IOException | JSONException e) {}
        return version;
    }
}
