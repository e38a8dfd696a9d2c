/*
 * Stand-in for the engine's native trigger store behind TriggerStore: an in-memory map of the triggers added,
 * by id.
 */
package stubnative;

import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.jni.TriggerStore;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(TriggerStore.class)
public class ShadowTriggerStore {
    private final Map<String, Trigger> triggers = new ConcurrentHashMap<>();

    @Implementation
    protected void add(Trigger trigger) {
        triggers.put(trigger.getId(), trigger);
    }

    @Implementation
    protected boolean containsObjectWithId(String id) {
        return triggers.containsKey(id);
    }

    @Implementation
    protected Trigger getById(String id) {
        return triggers.get(id);
    }

    @Implementation
    protected boolean attemptDelete(String id) {
        return triggers.remove(id) != null;
    }

    @Implementation
    protected List<String> getAllIds() {
        return new ArrayList<>(triggers.keySet());
    }

    @Implementation
    protected List<BasicCouchObject> getAllIdRevs() {
        List<BasicCouchObject> idRevs = new ArrayList<>();
        for (Trigger trigger : triggers.values()) {
            idRevs.add(new BasicCouchObject(trigger.getId(), trigger.getRev()));
        }
        return idRevs;
    }
}
