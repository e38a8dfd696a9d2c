/*
 * Fetches link-preview data for one URL off the main thread and reports the outcome to a Listener.
 * doInBackground first sends a HEAD request and asks the MimeTypeResolver for the type. HTML
 * targets then get a full GET, with the LPP header when PreviewInfoFragment.isFromLPP is set, and
 * PreviewInfoResolver parses that response. Other types, except JSON, get a PreviewInfo built from
 * the URL and type alone. Exceptions are caught and stored in fields rather than thrown, and
 * onPostExecute reads those fields together with httpResponseError and response to pick which
 * callback, if any, runs.
 */
package com.hp.linkreadersdk.resolver.preview;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.utils.HttpStatusValidator;
import com.hp.linkreadersdk.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;

public class PreviewInfoResolveTask extends AsyncTask<Void, Void, PreviewInfo> {

    private MimeTypeResolver mimeTypeResolver;

    public interface Listener {
        void onPreviewInfoRetrieved(String originalUrl, PreviewInfo previewInfo);
        void onHttpResponseError(String originalUrl);
    }

    /**
     * Holds a caught URISyntaxException or IOException; it is kept apart from
     * illegalArgumentException so errorOccured can label each kind differently.
     */
    private Exception error;
    private IllegalArgumentException illegalArgumentException;
    private PreviewInfoResolver previewInfoResolver;
    private final Listener listener;
    private String payloadUrl;
    private Context context;
    /**
     * Its request URL is what gets reported on success: the GET response for HTML, or the HEAD
     * response for other types. It stays null on the JSON path, where onPostExecute never reads it
     * because previewInfo is also null.
     */
    private LinkHttpResponse response;
    /**
     * Set only when the HTML GET returns an error status, so onPostExecute can tell an HTTP
     * failure apart from a JSON link that simply has no preview.
     */
    private boolean httpResponseError = false;

    public PreviewInfoResolveTask(String payloadUrl, Listener listener,
                                  PreviewInfoResolver previewInfoResolver, Context context, MimeTypeResolver mimeTypeResolver) {
        super();
        this.context = context;
        this.payloadUrl = payloadUrl ;
        this.listener = listener;
        this.previewInfoResolver = previewInfoResolver;
        this.mimeTypeResolver = mimeTypeResolver;
    }
    @Override
    protected PreviewInfo doInBackground(Void... params) {
        PreviewInfo previewInfo = null;
        try {
            // A HEAD request is enough to learn the type, so the body is downloaded only when the
            // target is HTML.
            LinkHttpResponse headResponse = LinkHttpCalls.head(payloadUrl, null);
            String mimeType = mimeTypeResolver.resolveMimeType(headResponse);
            if(mimeTypeResolver.isHtmlMimeType(headResponse)){
                if(response == null) {
                    if(PreviewInfoFragment.isFromLPP) {
                        response = LinkHttpCalls.getWithLppHeader(context, payloadUrl, null);
                    }else {
                        response = LinkHttpCalls.get(payloadUrl, null);
                    }
                }
                 // An error status skips parsing, which leaves previewInfo null and flags the
                 // failure for onPostExecute.
                 if(HttpStatusValidator.isErrorStatus(response.getCode())){
                     httpResponseError = true;
                }else{
                     previewInfo = previewInfoResolver.resolvePreviewInfo(response);
                }
            }
            else{
                // JSON targets fall through with previewInfo null, so neither listener callback
                // fires for them.
                if(!mimeType.contains("application/json")) {
                    // The HEAD response is kept so that onPostExecute can report its request URL.
                    response = headResponse;
                    previewInfo = PreviewInfo.fromUrlAndMimeType(payloadUrl, mimeType);
                }
            }
        } catch (URISyntaxException e) {
            setUnexpectedError(e);
        } catch (IOException e) {
            setNetworkError(e);
        } catch (IllegalArgumentException e){
            setIllegalArgumentError(e);
        }
        return previewInfo;
    }

    private void setIllegalArgumentError(IllegalArgumentException e) {
        logError(e);
        illegalArgumentException = e;
    }

    private void setNetworkError(IOException e) {
        logError(e);
        error = e;
    }

    private void setUnexpectedError(Exception e) {
        logError(e);
        error = e;
    }

    private void logError(Exception e) {
        Log.e(PreviewInfoResolveTask.class.getSimpleName(), "while resolving mime type", e);
    }

    @Override
    protected void onPostExecute(PreviewInfo previewInfo) {
        // Runs on the main thread. With no stored exception, a non-null previewInfo is reported
        // under response.getRequestUrl() rather than payloadUrl, while the HTTP-error callback
        // receives payloadUrl.
        if ((error == null) && (illegalArgumentException == null)) {
            if (shouldUpdateTitleAndIcon(previewInfo)) {
                listener.onPreviewInfoRetrieved(response.getRequestUrl(), previewInfo);
            } else {
                if (httpResponseError){
                    listener.onHttpResponseError(payloadUrl);
                }
            }
        } else {
            errorOccured();
        }
    }

    /**
     * Failures are only logged; the listener is told nothing about them.
     */
    private void errorOccured() {
        if(error != null){
            if(error instanceof IOException){
                Log.e(PreviewInfoResolveTask.class.getSimpleName(), "Network Error:", error);

            } else{
                Log.e(PreviewInfoResolveTask.class.getSimpleName(), "Unexpected Error:", error);
            }
        }else if(illegalArgumentException != null){
            Log.e(PreviewInfoResolveTask.class.getSimpleName(), "Illegal Argument Exception:", illegalArgumentException);
        }
    }

    private boolean shouldUpdateTitleAndIcon(PreviewInfo previewInfo) {
        return previewInfo != null;
    }
}
