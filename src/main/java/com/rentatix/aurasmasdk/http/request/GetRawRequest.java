/*
 * Describes a GET request whose result is the whole response body as bytes, checked against
 * Content-Length when that header exists. Writing a body throws RuntimeException.
 */
package com.rentatix.aurasmasdk.http.request;

import android.net.Uri;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;

import java.io.StreamCorruptedException;

public class GetRawRequest extends Request<byte[]> {

    public GetRawRequest() {
        setRequestMethod("GET");
    }

    public GetRawRequest(Uri externalUri) {
        setExternalUri(externalUri);
        setRequestMethod("GET");
    }

    @Override
    protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper) throws Exception {
        throw new RuntimeException("Attempt to write to output stream body was made in Request extending GetRawRequest");
    }

    @Override
    protected byte[] readResponse(HttpResponse httpResponse) throws Exception {
        // The whole body is read first, so the comparison counts every byte received.
        byte[] data = RequestHelpers.getHttpInputBytes(httpResponse.getInputStream());
        // Without the header, the bytes are returned as read. With it, 1000 bytes against a header
        // of 1024 throws StreamCorruptedException, and a non-numeric header throws
        // NumberFormatException.
        if (httpResponse.getResponseHeader("Content-Length") != null) {
            if (data.length != Integer.parseInt(httpResponse.getResponseHeader("Content-Length"))) {
                LOG.error("File request failed due to content length not matching: " +
                        getEndpoint() + ", dataLength = " + data.length +
                        ", Content-Length in header: " + httpResponse.getResponseHeader("Content-Length"));
                throw new StreamCorruptedException("Response content length does not match");
            }
        }
        return data;
    }
}
