package com.hp.linkreadersdk.utils;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the whole stream as text in the given charset, UTF-8 when it is null.
     */
    public static String inputStreamToString(InputStream in, String charset) throws IOException {
        return new String(ByteStreams.toByteArray(in), charset != null ? charset.trim() : "UTF-8");
    }
}
