package com.rentatix.rentatix.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.ApiRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Loads the image at a URL: one on the content server goes through the session (SessionManager) with the
 * user's token, an external one is fetched as it is. Under a cache key the image is kept, and answered from
 * memory next time unless refresh is set.
 */
public final class ImageLoadAction extends DataManagerAction<Bitmap> implements RequestCallback<byte[]> {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

    private final String url;
    private final boolean refresh;
    private final boolean external;
    private String cacheKey;

    public ImageLoadAction(String url, boolean refresh, boolean external, ResultListener<Bitmap> listener) {
        super(listener);
        this.url = url;
        this.refresh = refresh;
        this.external = external;
    }

    /**
     * Forgets every kept image.
     */
    public static void clearCache() {
        cache.evictAll();
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    protected void run(DataManager dataManager) throws Exception {
        Bitmap cached = cacheKey == null || refresh ? null : cache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            finish(cached, null);
        } else if (external) {
            onResult(IOUtils.toByteArray(new URL(url)));
        } else {
            ApiRequest request = new ApiRequest(ServerType.API, url);
            request.setResponseHandler(this);
            dataManager.getSessionManager().addRequest(nextRequestId(), request);
        }
    }

    @Override
    public void onResult(byte[] result) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
        if (bitmap == null) {
            finish(null, new IOException("No image at " + url));
            return;
        }
        if (cacheKey != null) {
            cache.put(cacheKey, bitmap);
        }
        finish(bitmap, null);
    }

    @Override
    public void onError(Exception error) {
        finish(null, error);
    }
}
