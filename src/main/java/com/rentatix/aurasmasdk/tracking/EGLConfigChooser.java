/*
 * Builds an EGL attribute list from the six requested sizes plus the OpenGL ES 2 renderable bit,
 * asks the display for matching configs, then filters them itself. The first config, in EGL's
 * order, whose colour sizes equal the request and whose depth and stencil reach it is returned.
 */
package com.rentatix.aurasmasdk.tracking;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 config with exactly the given colour sizes and at least the given depth
 * and stencil sizes. chooseConfig returns null when the display has none.
 */
class EGLConfigChooser {

    // EGL_OPENGL_ES2_BIT, which EGL10 does not define
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int redSize;
    private final int greenSize;
    private final int blueSize;
    private final int alphaSize;
    private final int depthSize;
    private final int stencilSize;

    EGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] configSpec = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] numConfigs = new int[1];
        // The first call passes no array and only counts matches, so the second call can size its
        // array exactly; zero matches end here with null.
        if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfigs) || numConfigs[0] <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[numConfigs[0]];
        if (!egl.eglChooseConfig(display, configSpec, configs, configs.length, numConfigs)) {
            return null;
        }
        // eglChooseConfig also returns bigger colour sizes, so the exact match is picked here.
        for (EGLConfig config : configs) {
            // Example: asking 8,8,8,8,16,0 accepts a config reporting 8,8,8,8 with depth 24 and
            // stencil 8, but rejects one reporting red 10.
            if (getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depthSize
                    && getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencilSize
                    && getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == redSize
                    && getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == greenSize
                    && getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blueSize
                    && getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alphaSize) {
                return config;
            }
        }
        // Reached when no returned config passes the filter, for example when all have wider
        // colour channels than asked.
        return null;
    }

    private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed query reads as 0, which passes a depth or stencil minimum of 0 and equals a
        // colour size only when 0 was asked.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
