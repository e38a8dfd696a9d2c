package com.talbemex.dms.helpers.camerahelper;

import android.view.TextureView;

/**
 * Singleton holding the camera surface and its surface texture listener.
 */
class CameraInstanceData {

    private static CameraInstanceData mInstance;

    private CameraSurfaceView mSurface;
    private TextureView.SurfaceTextureListener mListener;

    private CameraInstanceData() {
    }

    /**
     * This is a lazily created singleton, so it never returns null.
     */
    static CameraInstanceData getInstance() {
        if (mInstance == null) {
            mInstance = new CameraInstanceData();
        }
        return mInstance;
    }

    void setSurface(CameraSurfaceView surface) {
        mSurface = surface;
        // since the listener could have been set before the surface, make sure it gets wired up.
        if (mSurface != null) {
            // A null listener is passed through as is, which replaces whatever listener the
            // surface held.
            mSurface.addSurfaceTextureListener(mListener);
        }
    }

    CameraSurfaceView getSurface() {
        return mSurface;
    }

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mListener = listener;
        // since the listener could have been set before the surface, make sure it gets wired up.
        if (mSurface != null) {
            mSurface.addSurfaceTextureListener(mListener);
        }
    }
}
