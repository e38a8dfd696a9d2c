package com.talbemex.dms.imported.resolver;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.content.ContentItem;
import com.talbemex.dms.internal.ResolverNotify;
import com.talbemex.dms.payload.Payload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Resolves payloads to their content. Watermark payloads are resolved by the resolver server, with a request signed
 * by TalbemexServerUtils, on a worker thread of its own; barcodes and QR codes are resolved locally by
 * ResolveUtils.simulateResolver. Its results and errors reach the main thread through ResolverNotify, which tells
 * the resolver first and then each ResolverListener.
 */
public abstract class PayloadResolver {
    private static final String TAG = "PayloadResolver";

    public enum ResolverError {
        None,
        Error_Not_Started,
        Error_Default_Credentials,
        Error_Invalid_Credentials,
        Error_Network,
        Error_Invalid_Response,
        Error_Service_Not_Available
    }

    public interface ResolverListener {
        void onPayloadResolved(ApiResponse response);
        void onError(Payload payload, ResolverError error);
    }

    private final String mUsername;
    private final String mPassword;
    private final String mResolverUrl;
    private final ResolverNotify mNotify = new ResolverNotify(this, null);
    private HandlerThread mThread = null;
    private Handler mThreadHandler = null;

    /**
     * @param username Resolver credentials; without them nothing is resolved by the server.
     * @param useLabs  Whether to use the labs resolver rather than the production one.
     * @param url      The resolver's address, or null for the labs or production resolver.
     */
    public PayloadResolver(String username, String password, boolean useLabs, String url) {
        mUsername = username;
        mPassword = password;
        mResolverUrl = (url != null) ? url : (useLabs ? Payload.FastPath_Labs : Payload.FastPath_Production);
    }

    public abstract void onPayloadResolved(ApiResponse response);

    public abstract void onError(Payload payload, ResolverError error);

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread(TAG);
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MessageID.resolverthreadhandler_resolve_message) {
                    resolveOnServer(((ResolveItem) msg.obj).getPayload());
                } else if (msg.what == MessageID.resolverthreadhandler_exit_thread_message) {
                    getLooper().quit();
                }
            }
        };
    }

    /**
     * Resolves already queued are still done before the worker thread ends.
     */
    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        mThreadHandler.obtainMessage(MessageID.resolverthreadhandler_exit_thread_message).sendToTarget();
        mThread = null;
        mThreadHandler = null;
    }

    public synchronized boolean isResolverStarted() {
        return mThread != null;
    }

    /**
     * Callable from any thread; the result or error is delivered on the main thread.
     */
    public synchronized void resolve(Payload payload) {
        if (mThread == null) {
            mNotify.onError(payload, ResolverError.Error_Not_Started);
        } else if (!ResolveUtils.isResolvable(payload)) {
            mNotify.onPayloadResolved(ResolveUtils.simulateResolver(payload).getContentData());
        } else if (mUsername == null || mUsername.isEmpty() || mPassword == null || mPassword.isEmpty()) {
            mNotify.onError(payload, ResolverError.Error_Default_Credentials);
        } else {
            mThreadHandler.obtainMessage(MessageID.resolverthreadhandler_resolve_message, new ResolveItem(payload)).sendToTarget();
        }
    }

    /**
     * Asks the resolver server for the payload's content items: a signed POST to the payload's fast path, answered
     * with {"items": [{"title", "description", "fastPath"}, ...]}.
     */
    private void resolveOnServer(Payload payload) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(payload.buildFastPathForServer(mResolverUrl));
            connection = (HttpURLConnection) url.openConnection();
            new TalbemexServerUtils(mUsername, mPassword).buildUrlConnection(connection, url.getPath(), null);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                mNotify.onError(payload, ResolverError.Error_Invalid_Credentials);
            } else if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                mNotify.onError(payload, ResolverError.Error_Service_Not_Available);
            } else if (status != HttpURLConnection.HTTP_OK) {
                mNotify.onError(payload, ResolverError.Error_Invalid_Response);
            } else {
                InputStream in = connection.getInputStream();
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                mNotify.onPayloadResolved(new ApiResponse(payload, parseItems(in)));
            }
        } catch (IOException e) {
            Log.e(TAG, "Resolve failed", e);
            mNotify.onError(payload, ResolverError.Error_Network);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid resolver response", e);
            mNotify.onError(payload, ResolverError.Error_Invalid_Response);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<ContentItem> parseItems(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        JSONArray items = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
        if (items.length() == 0) {
            throw new JSONException("No content items");
        }
        List<ContentItem> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            result.add(new ContentItem(item.optString("title"), item.optString("description"), item.getString("fastPath")));
        }
        return result;
    }
}
