package com.rentatix.aurasmasdk.tracking;

import android.graphics.SurfaceTexture;

import com.rentatix.aurasmasdk.util.ALog;

import java.lang.ref.WeakReference;

/* Simple wrapper class thats basically a unique ID (its hash code) bound to a {@link GLRenderer}.
   It's used to register an Opengl endpoint with the renderer and acquire a place on the Opengl
   View stack. The surface lifecycle is reported through
   {@link #notifySurfaceCreated(android.graphics.SurfaceTexture)} and
   {@link #notifySurfaceDestroyed(android.graphics.SurfaceTexture)}.*/
public class GLToken {
    private static final ALog LOG = new ALog("GLToken");
    private final WeakReference<GLRenderer> weakRendererSelf;

    /**
     * Package-private, so tokens are only created inside this package. The renderer is held
     * weakly, so a token kept by a view does not keep the renderer alive; once it is collected
     * every method here does nothing.
     */
    GLToken(GLRenderer glRendererSelf) {
        this.weakRendererSelf = new WeakReference<>(glRendererSelf);
    }

    /* Extends the Opengl view stack for this token.
    *
    * @see GLToken
    */
    public void acquirePlaceOnViewStack() {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            // The renderer is given this token's hashCode() as its key. GLToken does not override
            // hashCode(), so the same token object always passes the same value.
            localRef.extendViewStackForToken(this.hashCode());
        }
    }

    /* Notifies the Tracking system that the underlying Opengl view was just attached to a window. */
    public void notifyWindowAttached() {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            localRef.incrementWindowAttachments(this.hashCode());
        }
    }

    /*  Notifies the Tracking system that the underlying Opengl view was just detached from a
    *   window.
    *
    */
    public void notifyWindowDetached() {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            localRef.decrementWindowAttachments(this.hashCode());
        }
    }

    /* Notifies the Tracking system that the underlying Opengl view was just resized.
    *
    * @param width new width of the Opengl View.
    * @param height new height of the Opengl View.
    */
    public void notifyWindowSize(int width, int height) {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            localRef.onWindowResize(this.hashCode(), width, height);
        }
    }

    /* Notifies the Tracking system that the surface associated with this token was created.
    *
    * @param surfaceTexture the created surface
    * @see #acquirePlaceOnViewStack()
    * @see #notifySurfaceDestroyed(android.graphics.SurfaceTexture)
    */
    public  void notifySurfaceCreated(SurfaceTexture surfaceTexture) {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            // An IllegalArgumentException from the renderer is logged and swallowed, so it never
            // reaches the caller's surface callback.
            try {
                localRef.surfaceCreated(this.hashCode(), surfaceTexture);
            } catch (IllegalArgumentException e) {
                LOG.info("Unable to notify surface created ", e);
            }
        }
    }

    /* Notifies the Tracking system that the surface associated with this token was destroyed.
    *
    * @param surfaceTexture the destroyed surface
    * @see #acquirePlaceOnViewStack()
    * @see #notifySurfaceCreated(android.graphics.SurfaceTexture)
    */
    public void notifySurfaceDestroyed(SurfaceTexture surfaceTexture) {
        GLRenderer localRef = this.weakRendererSelf.get();
        if (localRef != null) {
            // Same handling as notifySurfaceCreated: the exception is logged, not rethrown.
            try {
                localRef.surfaceDestroyed(this.hashCode(), surfaceTexture);
            } catch (IllegalArgumentException e) {
                LOG.info("Unable to notify surface created ", e);
            }
        }
    }
}
