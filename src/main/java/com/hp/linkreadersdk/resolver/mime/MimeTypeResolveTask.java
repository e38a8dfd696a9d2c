/*
 * Resolves a URL's MIME type on a background thread and reports the outcome to a listener on the
 * main thread. doInBackground calls the shared resolver with an HTML default and records any
 * failure in a field. onPostExecute then calls onError or onSuccess depending on that field.
 */
package com.hp.linkreadersdk.resolver.mime;

import android.os.AsyncTask;

import com.hp.linkreadersdk.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;

public class MimeTypeResolveTask extends AsyncTask<Void, Void, String> {
    private final String url;

    /**
     * Written by doInBackground and read in onPostExecute; a non-null value means the listener
     * gets onError instead of a type.
     */
    private Exception error;
    private final Listener listener;
    private MimeTypeResolver mimeTypeResolver;

    public interface Listener {
        void onError(Exception exception);

        void onSuccess(String url, String mimeType);
    }

    public MimeTypeResolveTask(String url, Listener listener,
                               MimeTypeResolver mimeTypeResolver) {
        this.url = url;
        this.mimeTypeResolver = mimeTypeResolver;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String mimeType = null;

        try {
            // A type that cannot be resolved comes back as "text/html", not null.
            mimeType = mimeTypeResolver.resolveMimeType(url, "text/html");
        } catch (IOException e) {
            setNetworkError(e);
        } catch (URISyntaxException e) {
            setUnexpectedError(e);
        }

        return mimeType;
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
        Log.e("LIVELINK_SDK", "while resolving mime type", e);
    }

    @Override
    protected void onPostExecute(String mimeType) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(url, mimeType);
        }
    }
}
