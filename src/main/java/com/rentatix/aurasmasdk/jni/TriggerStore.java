/*
 * Stores Trigger objects in native code rooted at a directory given to the constructor. Lookup by
 * id, existence checks, deletion, id and id-revision listings, and adding all run natively through
 * the handle from init.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
@JniWrapper
public class TriggerStore extends NativeStore<Trigger> {
    // Handle passed to other wrappers through getPointer, for example to a visual tracker.
    private long triggerStore;

    public TriggerStore(String rootDirectory) {
        init(rootDirectory);
    }

    @Override
    long getPointer() {
        return triggerStore;
    }

    @Override
    public void destroy() {
        destroyNative();
    }

    private native void destroyNative();

    private native void init(String rootDirectory);

    @Override
    public native boolean containsObjectWithId(String id);

    @Override
    public native Trigger getById(String id);

    // Returns a boolean rather than throwing, so callers must check it to learn whether the delete
    // happened.
    @Override
    public native boolean attemptDelete(String id);

    @Override
    public native List<String> getAllIds();

    @Override
    public native List<BasicCouchObject> getAllIdRevs();

    @Override
    public native void add(Trigger trigger);
}
