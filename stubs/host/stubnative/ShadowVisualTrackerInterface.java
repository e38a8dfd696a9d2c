/*
 * Stand-in for the engine's native visual tracker behind VisualTrackerInterface: it recognises nothing itself, so
 * while a server detection handler is set it asks for server-side matching of each camera frame it is given (the
 * frame's luminance as grey pixels). Its other natives keep Robolectric's defaults (no-ops, false).
 */
package stubnative;

import com.rentatix.aurasmasdk.jni.VisualTrackerInterface;
import com.rentatix.aurasmasdk.jni.interfaces.DetectionHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VisualTrackerInterface.class)
public class ShadowVisualTrackerInterface {

    private DetectionHandler detectionHandler;

    @Implementation
    protected void setServerDetectionRequestHandler(DetectionHandler detectionHandler) {
        this.detectionHandler = detectionHandler;
    }

    @Implementation
    protected void updateTracker(byte[] bytes, int width, int height, boolean isCameraActiveCamera, double timeStamp) {
        if (detectionHandler != null) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int grey = bytes[i] & 0xff;
                pixels[i] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
            detectionHandler.onDetectionRequested(pixels, width, height);
        }
    }
}
