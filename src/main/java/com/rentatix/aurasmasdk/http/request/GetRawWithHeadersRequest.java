package com.rentatix.aurasmasdk.http.request;

import android.util.Pair;

import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;

import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Request that returns a byte array accessed using a Http GET request along with the headers of the request. Useful for any kind
 * of download that requires validation based on previous request headers
 */
public class GetRawWithHeadersRequest extends Request<Pair<byte[], Map<String, List<String>>>> {

    public GetRawWithHeadersRequest() {
        setRequestMethod("GET");
    }

    @Override
    protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper) throws Exception {
        throw new RuntimeException("Attempt to write to output stream body was made in Request extending GetRawRequest");
    }

    /**
     * @param httpResponse
     * @return a pair that will hold the result and response headers of a network request. the result
     * will be null if the server answered HTTP 304 (not modified)
     * @throws Exception
     */
    @Override
    protected Pair<byte[], Map<String, List<String>>> readResponse(HttpResponse httpResponse) throws Exception {
        // The body is read before the 304 test and length-checked only when the status is not
        // 304. A 1000-byte body against Content-Length 1024 throws
        // StreamCorruptedException. A non-numeric header throws NumberFormatException.
        byte[] data = RequestHelpers.getHttpInputBytes(httpResponse.getInputStream());
        if (httpResponse.getStatusCode() != HttpURLConnection.HTTP_NOT_MODIFIED && httpResponse.getResponseHeader("Content-Length") != null) {
            if (data.length != Integer.parseInt(httpResponse.getResponseHeader("Content-Length"))) {
                LOG.error("File request failed due to content length not matching: " +
                        getEndpoint() + ", dataLength = " + data.length +
                        ", Content-Length in header: " + httpResponse.getResponseHeader("Content-Length"));
                throw new StreamCorruptedException("Response content length does not match");
            }
        }
        // On a 304 the bytes read are dropped and null is paired with the headers. Callers can
        // still use those headers to validate what they already hold.
        return httpResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED ? new Pair<byte[], Map<String, List<String>>>(null,
                httpResponse.getHeaderFields()) : new Pair<>(
                data, httpResponse.getHeaderFields());
    }
}
