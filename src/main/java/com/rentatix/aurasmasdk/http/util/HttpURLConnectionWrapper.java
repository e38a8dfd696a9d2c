/*
 * Wraps one HttpURLConnection with fixed timeouts and caching, sets headers on it and exposes its
 * reply through the HttpResponse interface. Authorization comes from the TokenStore:
 * applyAuthHeaders picks bearer or basic credentials and records which one it used, so callers can
 * check usedBearerAuth afterwards. Header setters, including applyAuthHeaders and
 * setLocaleAndUserAgent, must run before connect or before any call that opens the connection,
 * such as reading the response.
 */
package com.rentatix.aurasmasdk.http.util;

import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.TokenStore;
import com.rentatix.aurasmasdk.http.concurrency.RequestFutureTask;
import com.rentatix.aurasmasdk.http.request.Request;
import com.rentatix.aurasmasdk.http.response.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class HttpURLConnectionWrapper<RESULTTYPE>{
    /**
     * Both values are in milliseconds: 9 seconds to connect and 20 seconds of read inactivity,
     * after which the connection throws a timeout exception.
     */
    private static final int CONNECTION_TIMEOUT = 9000;
    private static final int READ_TIMEOUT = 20000;

    private final TokenStore tokenStore;
    /**
     * Package-private, so other classes in this package can reach the raw connection directly.
     */
    HttpURLConnection impl;
    /**
     * Only applyAuthHeaders sets this, and only when a token store exists; otherwise it stays
     * false.
     */
    private boolean usedBearerAuth;

    public HttpURLConnectionWrapper(final TokenStore tokenStore, final HttpURLConnection impl) throws Exception {
        this.tokenStore = tokenStore;

        this.impl = impl;

        impl.setUseCaches(true);
        impl.setReadTimeout(READ_TIMEOUT);
        impl.setConnectTimeout(CONNECTION_TIMEOUT);
    }

    public final void setLocaleAndUserAgent(String locale, String userAgent) {
        impl.setRequestProperty("Accept-Language", locale);
        impl.setRequestProperty("User-Agent", userAgent);
    }


    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }

    public void connect() throws IOException {
        impl.connect();
    }

    public InputStream getErrorStream() {
        return impl.getErrorStream();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        impl.setInstanceFollowRedirects(followRedirects);
    }

    public void setRequestProperty(String key, String value) {
        impl.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        impl.setRequestMethod(method);
    }


    /**
     * Callers get this through the getter; nothing in this class calls it.
     */
    private ReconnectionHandler<RESULTTYPE> reconnectionHandler;


    public interface ReconnectionHandler<TYPE> {
        RequestFutureTask<TYPE> reconnectRequest(Request<TYPE> request) throws ExecutionException,
                InterruptedException;
    }

    public HttpResponse getResponse() {
        // Each call returns a new view backed by the same connection, so every read goes to impl
        // at that moment; asking for the status code or the body first makes the connection send
        // the request if it hasn't already.
        return new HttpResponse() {
            @Override
            public InputStream getInputStream() throws IOException {
                return impl.getInputStream();
            }

            @Override
            public int getStatusCode() throws IOException {
                return impl.getResponseCode();
            }

            @Override
            public String getResponseHeader(String field) {
                return impl.getHeaderField(field);
            }

            @Override
            public String getMessage() throws IOException {
                return impl.getResponseMessage();
            }

            @Override
            public Map<String, List<String>> getHeaderFields() {
                return impl.getHeaderFields();
            }
        };
    }
    
    public void setReconnectionHandler(ReconnectionHandler<RESULTTYPE> reconnectionHandler) {
        this.reconnectionHandler = reconnectionHandler;
    }

    public ReconnectionHandler<RESULTTYPE> getReconnectionHandler() {
        return reconnectionHandler;
    }

    public TokenStore getTokenStore(){
        return tokenStore;
    }

    public boolean usedBearerAuth(){
        return usedBearerAuth;
    }

    public void applyAuthHeaders(boolean useBearerAuth) throws UnsupportedEncodingException, RentatixException {
        // Without a token store, no Authorization header is set and usedBearerAuth keeps its
        // earlier value.
        if(tokenStore != null){
            this.usedBearerAuth = useBearerAuth;
            if(usedBearerAuth){
                impl.setRequestProperty("Authorization", tokenStore.getBearerAuth());
            }else{
                impl.setRequestProperty("Authorization", tokenStore.getBasicAuth());
            }
        }
    }
}
