package com.rentatix.rentatix.application;

import com.rentatix.aurasmasdk.SyncService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.actions.ResultListener;

/**
 * The auras this device holds for the user: the main SDK's store, which its sync (SyncService) fills with
 * the auras of the channels the user owns or follows. It is its own status cache: an aura's content is
 * cached while the store holds it at the revision asked for.
 */
public final class AuraStore {

    private final DataManager dataManager;

    AuraStore(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Syncs the store with the server now.
     */
    public void refresh() {
        try {
            SyncService.getService(dataManager.getRentatixContext()).syncNow();
        } catch (RentatixException e) {
            DataManager.LOG.error("No sync without the licensed context", e);
        }
    }

    public AuraStore getStatusCache() {
        return this;
    }

    /**
     * Tells the listener where the content of the aura at this revision stands on the device.
     */
    public void request(String auraId, String revision, ResultListener<ContentTracker.CONTENT_STATUS> listener) {
        boolean held;
        try {
            held = dataManager.getRentatixContext().getAuraStore().getAllIdRevs().contains(new BasicCouchObject(auraId, revision));
        } catch (RentatixException e) {
            held = false;
        }
        listener.handleResult(held ? ContentTracker.CONTENT_STATUS.CACHED : ContentTracker.CONTENT_STATUS.UNSUBSRIBED_OR_UNKNOWN,
                null);
    }
}
