/*
 * Stand-in for the engine's native GL helper behind GLESHelper: the latest drawn frame is a blank (transparent)
 * bitmap of the asked size, since the drawer stand-in draws nothing. Its other natives keep Robolectric's defaults.
 */
package stubnative;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.jni.GLESHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLESHelper.class)
public class ShadowGLESHelper {

    @Implementation
    protected static Bitmap drawLatestBitmap(int width, int height, int rotation) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
