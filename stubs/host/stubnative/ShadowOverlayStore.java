/*
 * Stand-in for the engine's native overlay store behind OverlayStore: in-memory maps of the overlays added and
 * of their data bytes, by overlay id; deleting an overlay drops both.
 */
package stubnative;

import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.jni.OverlayStore;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds overlays and their data bytes in two concurrent maps keyed by overlay id; lookups and
 * listings read only the overlay map, deletion clears both, and the revision arguments are not
 * used.
 */
@Implements(OverlayStore.class)
public class ShadowOverlayStore {
    private final Map<String, Overlay> overlays = new ConcurrentHashMap<>();
    private final Map<String, byte[]> overlayData = new ConcurrentHashMap<>();

    @Implementation
    protected void add(Overlay overlay) {
        overlays.put(overlay.getId(), overlay);
    }

    @Implementation
    protected boolean containsObjectWithId(String overlayId) {
        return overlays.containsKey(overlayId);
    }

    @Implementation
    protected Overlay getById(String id) {
        return overlays.get(id);
    }

    @Implementation
    protected boolean attemptDelete(String id) {
        overlayData.remove(id);
        return overlays.remove(id) != null;
    }

    @Implementation
    protected List<String> getAllIds() {
        return new ArrayList<>(overlays.keySet());
    }

    @Implementation
    protected List<BasicCouchObject> getAllIdRevs() {
        List<BasicCouchObject> idRevs = new ArrayList<>();
        for (Overlay overlay : overlays.values()) {
            idRevs.add(new BasicCouchObject(overlay.getId(), overlay.getRev()));
        }
        return idRevs;
    }

    @Implementation
    protected void insertOverlayData(byte[] inputBytes, String id, String revision) {
        overlayData.put(id, inputBytes.clone());
    }

    @Implementation
    protected void copyAugmentationDataFromTempFile(String id, String tempFile, String revision, boolean removeIncomplete) {
        try {
            overlayData.put(id, Files.readAllBytes(Paths.get(tempFile)));
        } catch (IOException e) {
            // an unreadable file leaves the overlay without data, to be downloaded
        }
    }
}
