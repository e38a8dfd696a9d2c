package com.rentatix.rentatix.data;

import android.util.Pair;

import com.rentatix.aurasmasdk.http.util.ConnectionHelpers;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.network.Request;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Performs HTTP requests through a connection factory backed by a response cache.
 */
public final class RentatixHTTPClient {
    
    final static Logger logger = new Logger("client");
    private Cache responseCache;
    private SslSetup sslSetup = null;
    private final OkUrlFactory urlFactory;
    /**
     * Shared by every client in the process. It maps a request URI to a pair of the
     * System.nanoTime deadline and the 503 response to replay until then.
     */
    private static final Map<URI, Pair<Long, ServerResponse>> retryAfterCache =
            new HashMap<URI, Pair<Long, ServerResponse>>();
    
    
    /**
     * Initializes requests to use a response cache.
     */
    public RentatixHTTPClient() {
        // The response cache lives in an "http" folder under the app cache directory.
        File cacheDir = new File(DataManager.getInstance().getApplicationContext().getCacheDir(), "http");
        // 20 MB, as the main SDK's client keeps
        responseCache = new Cache(cacheDir, 20 * 1024 * 1024);
 
        urlFactory = new OkUrlFactory(new OkHttpClient());
        urlFactory.client().setCache(responseCache);
    }
    
    @Override
    protected final void finalize() throws Throwable {
        // Only runs when a response cache was created.
        if (responseCache != null) {
            responseCache.close();
        }
        super.finalize();
    }
    
    /**
     * Setter for the install Id
     * @param instId
     *            -String value of the install ID
     */
    public static void setInstallId(String instId) {
        // Static, so the install ID is shared by all clients and sent as X-Rentatix-InstallID on
        // every request.
        installId = instId;
    }
    
    private static String installId;    
    
    /**
     * Opens an HTTPURLConnection and performs the request given in r
     * @param r - The request to perform
     * @param body - A request to send the body contents of. Ignored if null.
     * @return The response from the server
     */
    @SuppressWarnings("resource")
    final ServerResponse execute(ServerRequest r, Request<?> body) {
        try {
            final URI url = new URL(r.getUrl()).toURI();
            
            if (retryAfterCache.containsKey(url)) {
                // Until the deadline passes, the stored 503 is returned and no connection is
                // opened.
                if (retryAfterCache.get(url).first >= System.nanoTime()) {
                    return retryAfterCache.get(url).second;
                }
                
                // remove the expired entry
                retryAfterCache.remove(url);
            }
            
            ServerResponse response;
            
            final URL u = new URL(r.getUrl());
            
            // set up SSL lazily, on the first request
            if (sslSetup == null) {
                SslSetup setup = new SslSetup(DataManager.getInstance().getResources());
                if (!setup.isReady()) {
                    throw setup.getError();
                }
                urlFactory.client().setSslSocketFactory(setup);
                sslSetup = setup;
            }
            final HttpURLConnection urlConnection = urlFactory.open(u);
            
            
            urlConnection.setRequestMethod(r.getMethod());
            urlConnection.setDefaultUseCaches(true);
            urlConnection.setConnectTimeout(9000);
            urlConnection.setReadTimeout(20000);
            // This setting is static, so it also turns off redirects for every HttpURLConnection
            // the process creates afterwards.
            HttpURLConnection.setFollowRedirects(false);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(9000);
            urlConnection.setUseCaches(true);
            
            for (Map.Entry<String, String> header : r.getHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            
            urlConnection.setRequestProperty("Accept-Language", ClientInfo.getAcceptLanguage());
            
            // enable gzip compression when "includeDocs" flag used
            if (r.getUrl().contains("includeDocs=true")) {
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            }
            
            urlConnection.setRequestProperty("X-Rentatix-Capabilities", Capabilities.getInstance().getHeaderValue());
            urlConnection.setRequestProperty("X-Rentatix-InstallID", installId);
            urlConnection.setRequestProperty("User-Agent", ClientInfo.getUserAgent());
            
            if (r.disablesRedirects()) {
                urlConnection.setInstanceFollowRedirects(false);
            }
            
            int contentLength = 0;
            OutputStream os = null;
            
            // When a separate body request is given, it writes the stream itself and r.writeBody
            // is not called. The content length is r's declared length plus the bytes the body
            // reports writing.
            if (r.hasBody() && body != null && body.hasBody()) {
                String contentType = body.getContentType();
                if (contentType != null) {
                    urlConnection.setRequestProperty("Content-Type", contentType);
                }
                contentLength = r.getBodyLength() + body.writeBody(urlConnection.getOutputStream());
            }
            else if (r.hasBody()) {
                os = urlConnection.getOutputStream();
                r.writeBody(os);
                contentLength = r.getBodyLength();
            }
            
            response = null;
            urlConnection.connect();
            
            try {
                response = new ServerResponse(urlConnection);
                if (response.getStatusCode() == 503) {
                    String retryAfterHeader = response.getHeader("Retry-After");
                    
                    // A missing or negative Retry-After falls back to 120 seconds. A non-numeric
                    // value is read as an HTTP date; one that cannot be parsed as a date makes
                    // the request fail.
                    long sec = 0;
                    if (retryAfterHeader == null) {
                        sec = 120;
                    }
                    else {
                        sec = ConnectionHelpers.retryAfterSeconds(retryAfterHeader);
                        if (sec < 0) {
                            sec = 120;
                        }
                    }
                    
                    // toNanos saturates at Long.MAX_VALUE, and BigInteger keeps the addition from
                    // wrapping. For example, 120 s adds 120,000,000,000 ns to the current
                    // nanoTime.
                    long nanos = TimeUnit.SECONDS.toNanos(sec);
                    long nanotime = System.nanoTime();
                    BigInteger curTime = BigInteger.valueOf(nanotime);
                    // clamp the sum to the range of a long
                    nanotime = curTime.add(BigInteger.valueOf(nanos))
                            .max(BigInteger.valueOf(Long.MIN_VALUE))
                            .min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
                    retryAfterCache.put(url, new Pair<Long, ServerResponse>(nanotime, response));
                }
                // The error body is parsed only when an object mapper is available. Bodies that
                // fail to parse leave the response without an error object.
                if (urlConnection.getErrorStream() != null
                        && DataManager.getInstance().getObjectMapper() != null) {
                    String errorJsonObj =
                            org.apache.commons.io.IOUtils.toString(
                                    urlConnection.getErrorStream());
                    try {
                        ServerError errorObj =
                                DataManager.getInstance().getObjectMapper()
                                .readValue(errorJsonObj, ServerError.class);
                        response.setError(errorObj);
                    }
                    catch (Exception e3) {
                        // error bodies that cannot be parsed are ignored
                    }
                }
                response.setContentLength(contentLength);
            }
            catch (IOException e) {
                // IOExceptions raised while reading the response reach the caller as
                // RentatixReadInterruptException.
                throw new RentatixReadInterruptException(e.getMessage());
            }
            finally {
                if (os != null)
                    try {
                        os.close();
                    }
                    catch (final IOException e) {
                        ;
                    }
            }
            
            return response;
        }
        catch (Throwable t) {
            // Any other throwable, checked ones included, is rethrown as the original instance
            // without wrapping.
            throw RentatixHTTPClient.<RuntimeException>sneakyThrow(t);
        }
    }
    
    /**
     * Reading a server's answer failed.
     */
    static final class RentatixReadInterruptException extends IOException {

        RentatixReadInterruptException(String message) {
            super(message);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at runtime, so checked exceptions pass
        // through undeclared. The return type lets callers write "throw".
        throw (T) thrown;
    }
    
}
