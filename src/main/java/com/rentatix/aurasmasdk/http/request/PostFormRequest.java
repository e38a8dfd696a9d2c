/*
 * Builds a form-urlencoded POST whose response is ignored: readResponse returns null without
 * touching the stream. addParam queues fields in call order, with repeats allowed, and
 * writeOutputStream sends them as encoded field=value pairs joined by &. The compress flag only
 * adds or removes the gzip Content-Encoding header; writing while it is set throws
 * UnsupportedOperationException.
 */
package com.rentatix.aurasmasdk.http.request;

import android.net.Uri;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.http.response.HttpResponse;
import com.rentatix.aurasmasdk.http.util.HttpURLConnectionWrapper;
import com.rentatix.aurasmasdk.util.RentatixPair;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

public class PostFormRequest<RESPONSE> extends Request<RESPONSE> {

    /**
     * A list rather than a map, so a field added twice is sent twice, in the order added.
     */
    private final List<RentatixPair<String, String>> postParams = new LinkedList<>();
    private boolean compressParams = false;

    public PostFormRequest() {
        setRequestMethod("POST");
        addRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    public void addParam(String field, String value) {
        // Both parts must be non-null; otherwise NullPointerException is thrown and nothing is
        // queued.
        if (field == null || value == null) {
            throw new NullPointerException("Can't add a null post param field or value");
        }
        postParams.add(new RentatixPair<>(field, value));
    }

    protected void setCompressParams(boolean compressParams) {
        this.compressParams = compressParams;
        if (this.compressParams) {
            addRequestHeader("Content-Encoding", "gzip");
        } else {
            removeRequestHeaderIfValue("Content-Encoding", "gzip");
        }
    }

    @IncreasedVisibilityForTests
    public final List<String> getPostParams(String field) {
        List<String> paramValues = new LinkedList<>();
        // Collects every value for field by scanning all pairs. A null field throws from equals,
        // and an unknown one yields an empty list.
        for (RentatixPair<String, String> queryParam : postParams) {
            if (field.equals(queryParam.first)) {
                paramValues.add(queryParam.second);
            }
        }
        return paramValues;
    }

    @Override
    protected void writeOutputStream(HttpURLConnectionWrapper httpURLConnectionWrapper) throws Exception {
        if (compressParams) {
            throw new UnsupportedOperationException(
                    "We haven't needed to implement gzip content compression in our SDK yet, so I haven't done it!");
        }

        OutputStream out = httpURLConnectionWrapper.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(out, "UTF-8")
        );
        boolean connectorFlag = false;
        for (RentatixPair<String, String> param : postParams) {
            // Writing & before every pair except the first gives a=1&b=2 for two params and an
            // empty body for none.
            if (connectorFlag) {
                writer.write("&");
            }
            connectorFlag = true;
            writer.write(Uri.encode(param.first));
            writer.write("=");
            writer.write(Uri.encode(param.second));
        }
        writer.flush();
        writer.close();
        out.close();
    }

    @Override
    protected RESPONSE readResponse(HttpResponse httpResponse) throws Exception {
        return null;
    }
}
