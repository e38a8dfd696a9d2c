/*
 * Stand-in for the engine's native geographic tracker behind GeographicTrackerInterface: it tracks nothing, so
 * no geographic aura is available. Its other natives keep Robolectric's defaults (no-ops).
 */
package stubnative;

import com.rentatix.aurasmasdk.jni.GeographicTrackerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GeographicTrackerInterface.class)
public class ShadowGeographicTrackerInterface {

    @Implementation
    protected List<String> getAvailableGeographicAuras() {
        return new ArrayList<>();
    }
}
