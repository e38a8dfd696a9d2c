/*
 * Stand-in for the engine's native aura store behind AuraStore: an in-memory map of the auras added, by id.
 * Link registration is the engine's drawing side and does nothing here.
 */
package stubnative;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.jni.AuraStore;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(AuraStore.class)
public class ShadowAuraStore {
    private final Map<String, Aura> auras = new ConcurrentHashMap<>();

    @Implementation
    protected void finalizeAuraToAdd(Aura aura) {
        auras.put(aura.getId(), aura);
    }

    @Implementation
    protected boolean containsObjectWithId(String id) {
        return auras.containsKey(id);
    }

    @Implementation
    protected Aura getById(String id) {
        return auras.get(id);
    }

    @Implementation
    protected boolean attemptDelete(String id) {
        return auras.remove(id) != null;
    }

    @Implementation
    protected List<String> getAllIds() {
        return new ArrayList<>(auras.keySet());
    }

    @Implementation
    protected List<BasicCouchObject> getAllIdRevs() {
        List<BasicCouchObject> idRevs = new ArrayList<>();
        for (Aura aura : auras.values()) {
            idRevs.add(new BasicCouchObject(aura.getId(), aura.getRev()));
        }
        return idRevs;
    }
}
