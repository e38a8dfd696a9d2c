/*
 * Jackson deserializer that reads a Unix timestamp in seconds as a Date. Blank or non-numeric text
 * becomes null rather than an error.
 */
package com.rentatix.aurasmasdk.http;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.util.ALog;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

@Keep
public class UnixTimestampDeserializer extends JsonDeserializer<Date> {
    private static ALog LOG = new ALog("UnixTimestampDeserializer");
    @Keep
    @Override
    public Date deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        final String text = jp.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        final Date date;
        // Appending "000" multiplies by 1000: "1500000000" becomes 1500000000000 ms. Text such as
        // "1.5" fails to parse and yields null.
        try {
            // The timestamp is in seconds; append zeros to get milliseconds
            date = new Date(Long.valueOf(text + "000"));
        } catch (final NumberFormatException e) {
            LOG.warn("Unable to deserialize timestamp: "+text, e);
            return null;
        }
        return date;
    }
}
