/*
 * Prepares an HttpURLConnection for a signed JSON POST. It stamps a GMT date and measures the
 * UTF-8 body. It then builds a string from the method, date, content type, length and resource,
 * and passes that with the second credential to TalbemexEncoder using SHA512. The Authorization
 * header pairs the first credential with that output. The body is written last, so headers and the
 * streaming mode must be set on a connection that is not yet connected.
 */
package com.talbemex.dms.imported.resolver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class TalbemexServerUtils {

    private String mCredential1;
    private String mCredential2;

    public TalbemexServerUtils(String credential1, String credential2) {
        mCredential1 = credential1;
        mCredential2 = credential2;
    }

    public HttpURLConnection buildUrlConnection(HttpURLConnection urlConnection, String resource, String body)
            throws UnsupportedEncodingException, IOException {

        Date today = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        dateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US));
        // The pattern has no zone field, so " GMT" is appended by hand; the zero-offset calendar
        // keeps the text the same whatever the default time zone.
        String date = dateFormat.format(today) + " GMT";

        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        ByteBuffer byteBuffer = null;
        int length = 0;

        if (body != null) {
            byteBuffer = Charset.forName("UTF-8").encode(body);
            // limit() is the encoded byte count, not the character count: for "é" the string
            // length is 1 but length becomes 2.
            length = byteBuffer.limit();
        }

        urlConnection.setFixedLengthStreamingMode(length);
        String contentLength = String.valueOf(length);
        String contentType = "application/json; charset=utf-8";
        urlConnection.setRequestProperty("Content-Type", contentType);

        urlConnection.setRequestProperty("Date", date);
        // Content-Length in the signed string comes from the same length as the fixed streaming
        // mode, so the two agree; a null body signs as 0.
        String dataToSign = date + "\n" + contentType + "\n" + contentLength;

        String dataWithResourceToSign = "POST" + "\n" + dataToSign + "\n" + resource;
        urlConnection.setRequestProperty("Authorization", mCredential1 + ":" + TalbemexEncoder.encodeString(dataWithResourceToSign, mCredential2, TalbemexEncoder.ALGORITHM_TYPE.SHA512));

        urlConnection.setRequestProperty("Cache-Control", "no-transform");
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");

        // write body only after populating header
        if (byteBuffer != null) {
            BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(byteBuffer.array(), 0, length);
            out.flush();
        }

        return urlConnection;
    }
}
