package com.rentatix.rentatix.network;

import android.net.Uri;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.data.ServerResponse;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One call to a server of the session (SessionManager): the server type and path (or an absolute URL), its
 * parameters, sent in the query (GET, request type 0) or as a form (POST, request type 1), or as a multipart
 * body once a part is added. The answer is read by the subclass and handed to the response handler.
 */
public abstract class Request<T> {

    private final ServerType serverType;
    private final String path;
    private final List<String[]> params = new ArrayList<String[]>();
    private MultipartEntityBuilder parts;
    private HttpEntity body;
    private int requestType;
    private RequestCallback<T> responseHandler;

    protected Request(ServerType serverType, String path) {
        this.serverType = serverType;
        this.path = path;
    }

    public final ServerType getServerType() {
        return serverType;
    }

    public final String getPath() {
        return path;
    }

    public final void addParam(String name, Object value) {
        params.add(new String[] {name, String.valueOf(value)});
    }

    /**
     * Makes the body multipart, with this part beside the parameters.
     */
    public final void addPart(String name, ContentBody part) {
        if (parts == null) {
            parts = MultipartEntityBuilder.create();
        }
        parts.addPart(name, part);
    }

    /**
     * 0 for GET, 1 for POST.
     */
    public final void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public final void setResponseHandler(RequestCallback<T> responseHandler) {
        this.responseHandler = responseHandler;
    }

    public final String getMethod() {
        return requestType == 1 || parts != null ? "POST" : "GET";
    }

    /**
     * The request's URL: the path under the server's base URL, or the path itself when it is absolute; a GET
     * has its parameters in the query.
     */
    public final String getUrl(String baseUrl) {
        Uri.Builder url = Uri.parse(path.startsWith("/") ? baseUrl + path : path).buildUpon();
        if (!hasBody()) {
            for (String[] param : params) {
                url.appendQueryParameter(param[0], param[1]);
            }
        }
        return url.build().toString();
    }

    public final boolean hasBody() {
        return "POST".equals(getMethod());
    }

    public final String getContentType() {
        return parts == null ? "application/x-www-form-urlencoded" : entity().getContentType().getValue();
    }

    /**
     * Writes the form or the multipart body.
     *
     * @return the number of bytes written
     */
    public final int writeBody(OutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (parts == null) {
            Uri.Builder form = new Uri.Builder();
            for (String[] param : params) {
                form.appendQueryParameter(param[0], param[1]);
            }
            String query = form.build().getEncodedQuery();
            bytes.write(query == null ? new byte[0] : query.getBytes("UTF-8"));
        } else {
            entity().writeTo(bytes);
        }
        bytes.writeTo(out);
        return bytes.size();
    }

    private HttpEntity entity() {
        if (body == null) {
            for (String[] param : params) {
                parts.addTextBody(param[0], param[1]);
            }
            body = parts.build();
        }
        return body;
    }

    /**
     * Reads the server's successful answer.
     */
    protected abstract T readResponse(ServerResponse response) throws Exception;

    /**
     * Hands the answer to the response handler, or the error when it cannot be read.
     */
    public final void handleResponse(ServerResponse response) {
        T result;
        try {
            result = readResponse(response);
        } catch (Exception e) {
            handleError(e);
            return;
        }
        if (responseHandler != null) {
            responseHandler.onResult(result);
        }
    }

    public final void handleError(Exception error) {
        if (responseHandler != null) {
            responseHandler.onError(error);
        }
    }
}
