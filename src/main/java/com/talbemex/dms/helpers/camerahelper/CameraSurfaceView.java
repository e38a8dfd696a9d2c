/*
 * Shows the camera preview on a TextureView that listens to its own texture events. Each
 * constructor registers the view in the CameraInstanceData singleton, which hands over any
 * listener stored there. Surface events then go to the camera wrapper singleton, then to the
 * superclass, then to that one extra listener. When a texture appears, the wrapper receives it and
 * the view is cleared to black through a short-lived EGL context; when it is destroyed, the
 * wrapper's texture is set back to null.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Type: CameraSurfaceView
 * Description: Provides a camera preview (instead of using the SurfaceView wrapper)
 */
@SuppressWarnings("unused")
public class CameraSurfaceView extends Camera2SurfaceView implements TextureView.SurfaceTextureListener {
    private static final String TAG="CameraSurfaceView";

    /**
     * The one forwarded listener; each call to addSurfaceTextureListener replaces it, and null
     * turns forwarding off.
     */
    private SurfaceTextureListener mListener;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context myContext, AttributeSet attribs) {
        super(myContext, attribs);

        // With no wrapper singleton yet, the Camera1 flag keeps whatever the superclass set.
        CameraWrapperBase cameraObj = CameraWrapperBase.get();
        if (cameraObj != null) {
            mForceUseOfCamera1Api = !cameraObj.isCamera2WrapperObject();
        }

        // setSurface pushes the stored listener into this view, and the view then becomes the
        // listener of its own texture.
        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            instanceData.setSurface(this);
            setSurfaceTextureListener(this);
        }
    }

    public CameraSurfaceView(Context myContext, AttributeSet attribs, boolean forceUseCamera1) {
        super(myContext, attribs);

        mForceUseOfCamera1Api = forceUseCamera1;

        CameraInstanceData instanceData = CameraInstanceData.getInstance();
        if (instanceData != null) {
            instanceData.setSurface(this);
            setSurfaceTextureListener(this);
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean notifySurfaceTextureAvailable() {
        // TextureView reports availability once, so for a texture that already exists the event is
        // replayed by posting it to the camera handler, where it runs on that handler's thread.
        if (isAvailable()) {
            mCameraHandler.post(new Runnable() {
                @Override
                @RequiresPermission(Manifest.permission.CAMERA)
                public void run() {
                    onSurfaceTextureAvailable(CameraSurfaceView.this.getSurfaceTexture(),
                                              CameraSurfaceView.this.getWidth(),
                                              CameraSurfaceView.this.getHeight());
                }
            });
        }
        // Tells the caller whether a replay was posted; false means the real callback is still to
        // come.
        return isAvailable();
    }

    public void addSurfaceTextureListener(SurfaceTextureListener listener) {
        mListener = listener;
    }

    @Override // TextureView.SurfaceTextureListener
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "SURF: onSurfaceTextureAvailable");
        CameraWrapperBase cameraObj = CameraWrapperBase.get();
        if (cameraObj != null) {
            cameraObj.setSurfaceTexture(surfaceTexture);
        }
        // Cleared before the superclass and the listener run; clearSurface has already released
        // its EGL surface when it returns.
        clearSurface(surfaceTexture);
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        if (mListener != null) {
            mListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override // TextureView.SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "SURF: onSurfaceTextureSizeChanged");
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        if (mListener != null) {
            mListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override // TextureView.SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "SURF: onSurfaceTextureDestroyed");
        CameraWrapperBase cameraObj = CameraWrapperBase.get();
        if (cameraObj != null) {
            cameraObj.setSurfaceTexture(null);
        }
        // In TextureView, true means the texture may be released after this call, so true is
        // returned if either the superclass or the listener returns it.
        boolean result = super.onSurfaceTextureDestroyed(surfaceTexture);
        if (mListener != null) {
            result |= mListener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        return result;
    }

    @Override // TextureView.SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        super.onSurfaceTextureUpdated(surfaceTexture);
        if (mListener != null) {
            mListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    /**
     * Paints one opaque black frame so stale buffer contents are not shown, then destroys every
     * EGL object it made. A null texture is skipped.
     */
    private void clearSurface(SurfaceTexture surface) {
        if (surface != null) {
            // do gl clear to kill the garbage screen contents;
            EGL10 egl = (EGL10)EGLContext.getEGL();
            EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(eglDisplay, null);

            // Asks for 8 bits per RGBA channel and an OpenGL ES 2 capable config.
            int[] attribList = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE, 0,
                    EGL10.EGL_NONE
            };
            EGLConfig[] config = new EGLConfig[1];
            int[] numConfigs = new int[1];
            egl.eglChooseConfig(eglDisplay, attribList, config, config.length, numConfigs);
            EGLConfig eglConfig = config[0];

            int[] context_attrib = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, context_attrib);

            int[] surface_attrib = {EGL10.EGL_NONE};
            EGLSurface eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surface_attrib);
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, context);
            GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            egl.eglSwapBuffers(eglDisplay, eglSurface);

            // Teardown runs in reverse order: window surface, unbind, context, display.
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, context);
            egl.eglTerminate(eglDisplay);
        }
    }
}
