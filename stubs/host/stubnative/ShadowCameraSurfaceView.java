/*
 * Stand-in for the device's EGL and GLES when the camera surface clears its texture to black before the preview
 * starts: there is no display or GPU here, so the clear draws nothing. (The EGL classes are loaded outside
 * Robolectric's sandbox, where no shadow reaches them, so the clear itself is stood in for.)
 */
package stubnative;

import android.graphics.SurfaceTexture;

import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

@Implements(CameraSurfaceView.class)
public class ShadowCameraSurfaceView extends ShadowTextureView {

    @Implementation
    protected void clearSurface(SurfaceTexture surface) {
    }
}
