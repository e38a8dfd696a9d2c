/*
 * Native-backed store of Aura objects rooted at a directory; lookups, listing and deletion are
 * native, while add first registers each of the aura's links under its id and revision and then
 * finalizes the aura.
 */
package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Link;
import com.rentatix.aurasmasdk.annotations.JniWrapper;
import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.List;
import java.util.Map;

@JniWrapper
public class AuraStore extends NativeStore<Aura> {
    private long auraStore;
    private long auraAndRevToLinkMap;

    public AuraStore(String rootDirectory) {
        init(rootDirectory);
    }

    @Override
    public native boolean containsObjectWithId(String id);

    @Override
    public native List<String> getAllIds();

    @Override
    public native boolean attemptDelete(String id);

    @Override
    public native List<BasicCouchObject> getAllIdRevs();

    @Override
    public native Aura getById(String id);

    @Override
    long getPointer() { return auraStore;}

    @Override
    public void add (Aura newObject) {
        // getLinks must return an array; null would make the loop throw NullPointerException,
        // while an empty array goes straight to finalizing.
        Link[] links = newObject.getLinks();
        for (Link link : links) {
            statefulRegisterLinkForAura(link, newObject.getId(), newObject.getRev());
        }

        // Called only after every link is registered, so the native side has all links before the
        // aura is finalized.
        finalizeAuraToAdd(newObject);
    }
    @Override
    public void destroy() {
        destroyNative();
    }
    private native void destroyNative();
    public native void finalizeAuraToAdd(Aura aura);
    public native Map<String,String> getAuraIdRevMap();
    public native void statefulRegisterLinkForAura(Link link, String auraId, String auraRev);
    private native void init(String rootDirectory);
}
