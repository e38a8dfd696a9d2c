/*
 * Writes a sync response into the database: it upserts the received auras, triggers and overlays,
 * then deletes the rows whose ids are listed as inactive and then as deleted.
 */
package com.rentatix.aurasmasdk.sync;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.util.ALog;

import java.sql.SQLException;

/**
 * Updates or deletes auras, overlays and triggers in the database from SyncResults
 */
public class UpdateDatabaseTask implements Runnable {

    private static final ALog LOG = new ALog(UpdateDatabaseTask.class.getSimpleName());

    /**
     * Must be set through setSyncResults before run, which reads it and all six of its lists
     * without null checks.
     */
    private SyncResults syncResults;

    private final RentatixContext context;

    public UpdateDatabaseTask(RentatixContext context) {
        this.context = context;
    }

    public void setSyncResults(SyncResults syncResults) {
        this.syncResults = syncResults;
    }

    @Override
    public void run() {

        try {
            // Upserts run before any deletion, so an id that appears both in a received list and
            // in inactive or deleted ends up removed.
            for (Aura aura : syncResults.auras) {
                context.getDatabase().createOrUpdate(Aura.class, aura);
            }

            for (Trigger trigger : syncResults.triggers) {
                context.getDatabase().createOrUpdate(Trigger.class, trigger);
            }

            for (Overlay overlay : syncResults.overlays) {
                context.getDatabase().createOrUpdate(Overlay.class, overlay);
            }


            for (String auraId : syncResults.inactive.auras) {
                context.getDatabase().deleteById(Aura.class, auraId);
            }

            for (String triggerId : syncResults.inactive.triggers) {
                context.getDatabase().deleteById(Trigger.class, triggerId);
            }

            for (String overlayId : syncResults.inactive.overlays) {
                context.getDatabase().deleteById(Overlay.class, overlayId);
            }

            for (String auraId : syncResults.deleted.auras) {
                context.getDatabase().deleteById(Aura.class, auraId);
            }

            for (String triggerId : syncResults.deleted.triggers) {
                context.getDatabase().deleteById(Trigger.class, triggerId);
            }

            for (String overlayId : syncResults.deleted.overlays) {
                context.getDatabase().deleteById(Overlay.class, overlayId);
            }

        } catch (SQLException e) {
            LOG.error("Updating database from sync response failed. ", e);
        }
    }
}
