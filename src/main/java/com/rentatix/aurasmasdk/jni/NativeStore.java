package com.rentatix.aurasmasdk.jni;

import com.rentatix.aurasmasdk.util.BasicCouchObject;

import java.util.List;

/**
 * The base class for stores of items (such as aura- or overlay data stores). Provides a set of virtual methods
 * that must be implemented by any type of store regardless of what data its storing.
 */
public abstract class NativeStore<TYPE> extends NativeClass
{
    /**
     * Checks if a TYPE with this id is present.
     *
     * @param objectId The ID to check for.
     * @return Whether or not a TYPE with the given ID is in the store.
     */
    public abstract boolean containsObjectWithId(String objectId);

    /**
     * Add an object to the store.
     *
     * @param obj The object to add.
     */
    public abstract void add(TYPE obj);
    
    /**
     * Attempts to delete any elements associated with the given id.
     *
     * @return Whether or not the object was actually deleted.
     */
    public abstract boolean attemptDelete(String id);

    /**
     * Gets the specified object.
     */
    public abstract TYPE getById(String id);

    /**
     * @return A list of all the IDs and revisions for all the .aur's on the device.
     */
    public abstract List<BasicCouchObject> getAllIdRevs();
    
    /**
     * @return A list of all the IDs of the objects in the store.
     */
    public abstract List<String> getAllIds();
}
