package com.rentatix.aurasmasdk.tracking;

import android.annotation.TargetApi;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Recordable EGL window surface.
 * <p/>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
@TargetApi(17)
class CodecInputSurface {
    private EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    private Surface mSurface;

    /**
     * Creates a CodecInputSurface from a Surface.
     */
    public CodecInputSurface(Surface surface, EGL10 rentatixEgl, EGLDisplay rentatixDisplay, EGLConfig rentatixConfig) {
        if (surface == null) {
            throw new NullPointerException();
        }
        mSurface = surface;

        // The attribute list holds only the EGL_NONE terminator, so the window surface gets
        // default attributes.
        mEGLSurface = rentatixEgl.eglCreateWindowSurface(rentatixDisplay, rentatixConfig, mSurface,
            new int[]{ EGL10.EGL_NONE });
        checkEglError(rentatixEgl, "eglCreateWindowSurface");
    }



    /**
     * Discard resources.  These must be released in the correct order.
     */
    public void release(EGL10 rentatixEgl, EGLDisplay rentatixDisplay) {
        // Without a display the EGL surface is not destroyed, but the Surface is still released. A
        // second call throws, because mSurface is set to null below.
        if (rentatixDisplay != EGL10.EGL_NO_DISPLAY) {
            rentatixEgl.eglDestroySurface(rentatixDisplay, mEGLSurface);
        }
        mSurface.release();

        mEGLSurface = EGL10.EGL_NO_SURFACE;
        mSurface = null;
    }



    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent(EGL10 egl10, EGLDisplay eglDisplay, EGLContext eglContext) {
        // The same surface is used for both draw and read.
        egl10.eglMakeCurrent(eglDisplay, mEGLSurface, mEGLSurface, eglContext);
        checkEglError(egl10, "eglMakeCurrent");
    }



    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     */
    public boolean swapBuffers(EGL10 egl10, EGLDisplay eglDisplay) {
        boolean result = egl10.eglSwapBuffers(eglDisplay, mEGLSurface);
        // Any pending EGL error throws here, so a false result reaches the caller only when no
        // error was recorded.
        checkEglError(egl10, "eglSwapBuffers");
        return result;
    }



    /**
     * Checks for EGL errors.  Throws an exception if an error has been raised.
     */
    private void checkEglError(EGL10 egl10, String msg) {
        // eglGetError returns and clears the calling thread's last error.
        int error = egl10.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
