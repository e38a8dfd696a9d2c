/*
 * Stand-in for the engine's native drawer behind NativeDrawer: it draws empty frames, so no aura is drawn and no
 * aura is found to inject data or assets into. Its other natives keep Robolectric's defaults (no-ops, false).
 */
package stubnative;

import com.rentatix.aurasmasdk.DataInjectionResult;
import com.rentatix.aurasmasdk.jni.NativeDrawer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeDrawer.class)
public class ShadowNativeDrawer {

    @Implementation
    protected boolean drawAugmentations(int renderMode, boolean skipPreviousUpdate) {
        return true;
    }

    @Implementation
    protected List<String> getDrawnAuraIds() {
        return new ArrayList<>();
    }

    @Implementation
    protected DataInjectionResult insertAssetIntoAura(String trackedAuraIdRev, String remoteUri, boolean isVideo,
            String assetUri) {
        return new DataInjectionResult();
    }

    @Implementation
    protected DataInjectionResult insertDataToAura(String trackedAuraIdRev, String data) {
        return new DataInjectionResult();
    }
}
