package com.rentatix.aurasmasdk.sync;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;

/**
 * Updates the stores with auras, triggers and overlays from SyncResults
 */
@IncreasedVisibilityForTests
public class UpdateStoresTask implements Runnable {

    private final SyncResults syncResults;
    private final NewAuraCallback newAuraCallback;
    private final NewOverlayCallback newOverlayCallback;
    private final RentatixContext context;

    /**
     * Updates the stores with auras, triggers and overlays
     *
     * @param context             context that contains the target stores
     * @param syncResults         sync results to update stores with
     * @param newAuraCallback     callback when new aura discovered
     * @param newOverlayCallback  callback when new overlay discovered
     */
    public UpdateStoresTask(RentatixContext context, SyncResults syncResults, NewAuraCallback newAuraCallback, NewOverlayCallback newOverlayCallback) {
        this.syncResults = syncResults;
        this.context = context;
        this.newAuraCallback = newAuraCallback;
        this.newOverlayCallback = newOverlayCallback;
    }

    @Override
    public void run() {

        // Adds run before the inactive and deleted removals, so an id listed in both ends up
        // removed from the store. All six lists must be non-null.
        for (Aura aura : syncResults.auras) {
            context.getAuraStore().add(aura);
            // Called for every aura in the results, straight after it is added. A null callback
            // just skips the notification.
            if (newAuraCallback != null) {newAuraCallback.onNewAura(aura);}
        }

        // Triggers have no callback.
        for (Trigger trigger : syncResults.triggers) {
            context.getTriggerStore().add(trigger);
        }

        for (Overlay overlay : syncResults.overlays) {
            context.getOverlayStore().add(overlay);
            // Called for every overlay in the results, straight after it is added. A null callback
            // just skips the notification.
            if (newOverlayCallback != null) {newOverlayCallback.onNewOverlay(overlay);}
        }

        // Inactive and deleted ids get the same treatment in the stores.
        for (String auraId : syncResults.inactive.auras) {
            context.getAuraStore().attemptDelete(auraId);
        }

        for (String triggerId : syncResults.inactive.triggers) {
            context.getTriggerStore().attemptDelete(triggerId);
        }

        for (String overlayId : syncResults.inactive.overlays) {
            context.getOverlayStore().attemptDelete(overlayId);
        }

        for (String auraId : syncResults.deleted.auras) {
            context.getAuraStore().attemptDelete(auraId);
        }

        for (String triggerId : syncResults.deleted.triggers) {
            context.getTriggerStore().attemptDelete(triggerId);
        }

        for (String overlayId : syncResults.deleted.overlays) {
            context.getOverlayStore().attemptDelete(overlayId);
        }
    }

    /**
     * Callback when new aura discovered as a part of UpdateStoresTask process
     */
    public interface NewAuraCallback {
        /**
         * Called when a new aura discovered
         * @param aura The new aura.
         */
        void onNewAura(Aura aura);
    }

    /**
     * Callback when new overlay discovered as a part of UpdateStoresTask process
     */
    public interface NewOverlayCallback {
        /**
         * Called when a new overlay discovered
         * @param overlay The new overlay.
         */
        void onNewOverlay(Overlay overlay);
    }
}
