/*
 * Wraps a WebView inside a transparent LinearLayout and draws it through a matrix so the page can
 * be placed on a tracked surface. Callers set the anchor origin and size with setAnchorValues,
 * then push transform values with setTransformMatrixAndAlpha; a runnable posted to the UI thread
 * combines both with the view size into transformMatrix. draw applies that matrix and invalidates
 * each frame. Page loads are always moved to the main thread, and a few window properties are
 * answered from view geometry rather than by running script.
 */
package com.rentatix.aurasmasdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentatix.aurasmasdk.annotations.JniObject;

/**
 * Convenience wrapper for basic webview functionality.
 */
@JniObject
public class TrackingWebView extends LinearLayout {

    private Matrix transformMatrix;
    private WebView webViewImpl;

    private float[] nextTransformVals;

    private float originX;

    private float originY;

    private float anchorWidth;

    private float anchorHeight;

    /**
     * @param context
     */
    public TrackingWebView(Context context) {
        super(context);
        transformMatrix = new Matrix();

        webViewImpl = new WebView(context);
        webViewImpl.getSettings().setLoadWithOverviewMode(true);
        webViewImpl.getSettings().setJavaScriptEnabled(true);
        webViewImpl.getSettings().setSupportZoom(false);
        webViewImpl.getSettings().setUseWideViewPort(true);
        webViewImpl.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webViewImpl.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        setScrollContainer(false);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(0x00000000);
        webViewImpl.setWebViewClient(webViewCient);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.addView(webViewImpl);
    }

    /**
     * Returning false leaves touches unconsumed, so they pass to views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // don't allow interaction
        return false;
    }

    /**
     * @param urlString
     */
    public void loadUrl(final String urlString) {
        // Off the main thread, the call reposts itself to this view's queue; the rerun then takes
        // the first branch.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            webViewImpl.loadUrl(urlString);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(urlString);
                }
            });
        }
    }

    /**
     * Field initialisers run before the constructor body, so this client already exists when it is
     * attached above. Returning false keeps every link inside this WebView.
     */
    private final WebViewClient webViewCient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    };

    private final Runnable valueSetRunnable = new Runnable() {
        @Override
        public void run() {
            // Points are scaled by anchor/view size, shifted by the origin, mapped by the supplied
            // values, then scaled by half the view size with y flipped and moved to the centre.
            // For a 400x300 view, (1,1) ends at (400,0) and (-1,-1) at (0,300).
            transformMatrix.setValues(nextTransformVals);
            transformMatrix.preTranslate(originX, originY);
            transformMatrix.preScale(anchorWidth / getWidth(), anchorHeight / getHeight());
            transformMatrix.postScale(getWidth() / 2.0f, -getHeight() / 2.0f);
            transformMatrix.postTranslate(getWidth() / 2.0f, getHeight() / 2.0f);
            invalidate();
        }
    };

    /**
     * @param val
     * @param alphaVal
     */
    public void setTransformMatrixAndAlpha(float[] val, double alphaVal) {
        // The array is read later on the UI thread, as are the anchor fields, so values set after
        // posting still apply.
        nextTransformVals = val;
        Log.w("bugbashing", "WEBVIEW !!! setTransformMatrixAndAlpha...");
        post(valueSetRunnable);
    }

    // MEDIA OBJECT:
    /**
     * @param originx
     * @param originy
     * @param w
     * @param h
     */
    public void setAnchorValues(float originx, float originy, float w, float h) {
        Log.w("bugbashing", "WEBVIEW !!! setting anchor values...");
        originX = originx;
        originY = originy;
        anchorWidth = w;
        anchorHeight = h;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isLoaded() {
        return true;
    }

    @Override
    public void draw(Canvas c) {
        c.save();
        c.concat(transformMatrix);
        super.draw(c);
        c.restore();
        // Invalidating from draw requests the next frame, keeping the transform updated
        // continuously.
        invalidate();
    }

    public void startShowing() {

    }

    public void stopShowing() {
        setVisibility(View.GONE);
        webViewImpl.clearView();
        loadUrl("about:blank");
    }

    /**
     * Only these six names are recognised; any other string gives 1.0f.
     */
    public float getFloatFromJavascript(String javascript) {
        if ("window.innerWidth".equals(javascript)) {
            return webViewImpl.getWidth();
        } else if ("window.innerHeight".equals(javascript)) {
            return webViewImpl.getHeight();
        } else if ("window.pageXOffset".equals(javascript)) {
            return webViewImpl.getScrollX();
        } else if ("window.pageYOffset".equals(javascript)) {
            return webViewImpl.getScrollY();
        } else if ("window.screenX".equals(javascript)) {
            return webViewImpl.getLeft();
        } else if ("window.screenY".equals(javascript)) {
            return webViewImpl.getTop();
        } else {
            Log.w("bugbasing", "unknown javascript call: " + javascript);
            return 1.0f;
        }
    }
}
