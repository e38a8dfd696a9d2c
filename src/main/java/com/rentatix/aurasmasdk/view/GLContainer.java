package com.rentatix.aurasmasdk.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.rentatix.aurasmasdk.ARController;
import com.rentatix.aurasmasdk.tracking.GLToken;

/**
 * the GLContainer represents the container of an augmentation available to the surface.
 * invalid if surfacetexture is destroyed
 * valid as an id else.
 */
public class GLContainer extends TextureView implements TextureView.SurfaceTextureListener {

    private final GLToken glRendererToken;
    private final GLTouchListener onTouchListener;

    /**
     * creates the GL container with an glRendererToken and a context.
     *
     * @param arController   the ARController getting access to the glRenderer for touch events
     * @param context        the context
     * @param token          the token
     * @param orientation    the orientation the rentatix view is currently in
     */
    public GLContainer(ARController arController, Context context, GLToken token, RentatixViewOrientation orientation) {
        super(context);
        this.glRendererToken = token;
        // Each container takes its own place on the token's view stack when it is built.
        glRendererToken.acquirePlaceOnViewStack();
        onTouchListener = new GLTouchListener(arController, orientation);
        setOnTouchListener(onTouchListener);
        // Touches start enabled. RentatixView.onPause switches them off without removing the
        // container.
        setIgnoreTouches(false);
        setSurfaceTextureListener(this);
        // Reports the size on every layout change, in addition to the SurfaceTexture size
        // callbacks.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                glRendererToken.notifyWindowSize(right - left, bottom - top);
            }
        });
        // Non-opaque so the camera preview behind it shows through the augmentation.
        setOpaque(false);
    }

    public void setTouchDisabled(boolean isDisabled) {
        onTouchListener.setTouchDisabled(isDisabled);
    }

    /**
     * Sets whether gl touches should be ignored.
     *
     * @param ignoreTouches
     */
    public void setIgnoreTouches(boolean ignoreTouches) {
        onTouchListener.setIgnoreGLTouches(ignoreTouches);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The token is also told of detachment when the object is collected. It can therefore
            // receive this after onDetachedFromWindow has already sent it.
            glRendererToken.notifyWindowDetached();
        } finally {
            super.finalize();
        }
    }

    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureAvailable(android.graphics.SurfaceTexture, int, int)
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        glRendererToken.notifySurfaceCreated(surface);
        glRendererToken.notifyWindowSize(width, height);
    }

    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture,int,int)
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glRendererToken.notifyWindowSize(width, height);
    }

    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureDestroyed(android.graphics.SurfaceTexture)
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        glRendererToken.notifySurfaceDestroyed(surface);
        // True lets TextureView release the texture itself. RentatixView.onPause also calls this
        // directly while the view stays attached, and that return value is unused.
        return true;
    }

    /**
     * @see android.view.TextureView.SurfaceTextureListener#onSurfaceTextureUpdated(android.graphics.SurfaceTexture)
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        glRendererToken.notifyWindowAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        glRendererToken.notifyWindowDetached();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    public void setCameraTouchRect(int left, int top, int right, int bottom) {
        // The coordinates are the camera preview's rectangle relative to this container and may
        // extend past its edges.
        onTouchListener.setCameraRectLayoutValues(left, top, right, bottom);
    }
}
