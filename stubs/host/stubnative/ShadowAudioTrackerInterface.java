/*
 * Stand-in for the engine's native audio tracker behind AudioTrackerInterface: it recognises nothing and keeps the
 * audio it was last given. Its other natives keep Robolectric's defaults (no-ops).
 */
package stubnative;

import com.rentatix.aurasmasdk.jni.AudioTrackerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioTrackerInterface.class)
public class ShadowAudioTrackerInterface {

    private volatile byte[] audio;

    @Implementation
    protected void updateAudioTracker(byte[] data, int bitDepth, double timeMsec) {
        audio = data.clone();
    }

    /** The audio the tracker was last given, or null before any. */
    public byte[] getAudio() {
        return audio;
    }
}
