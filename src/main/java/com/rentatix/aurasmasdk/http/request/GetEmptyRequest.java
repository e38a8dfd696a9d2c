/*
 * Describes a GET request with a Void result. It never sends a body, and it discards the response
 * by returning null.
 */
package com.rentatix.aurasmasdk.http.request;

import android.net.Uri;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;

public class GetEmptyRequest extends Request<Void> {

    public GetEmptyRequest() {
        setRequestMethod("GET");
    }

    public GetEmptyRequest(Uri externalUri) {
        setExternalUri(externalUri);
        setRequestMethod("GET");
    }

    @Override
    protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper) throws Exception {
        // GET carries no body here, so any call to write one fails with a RuntimeException.
        throw new RuntimeException("Attempt to write to output stream body was made in Request extending GetEmptyRequest");
    }

    @Override
    protected Void readResponse(HttpResponse httpResponse) throws Exception {
        return null;
    }
}
