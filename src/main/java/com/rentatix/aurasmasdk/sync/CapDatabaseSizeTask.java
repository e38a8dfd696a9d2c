/*
 * Trims the local database file once it grows past an upper size, deleting rows until it falls to
 * a lower size or nothing is left to delete. run measures the file, then calls the delete steps in
 * a fixed order on each pass. deleteAura removes the aura with the earliest expireTime and records
 * its trigger and overlay ids in two fields. deleteTrigger and deleteOverlays fall back on those
 * ids when they find nothing expired, while channels and thumbnails are deleted only when expired.
 * When a whole pass deletes nothing, clearBiggestTableExemptAuraTable empties the largest non-aura
 * table, or run stops if those tables are all empty.
 */
package com.rentatix.aurasmasdk.sync;

import android.util.Pair;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.Link;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cleanup step that caps the database size by deleting auras and expired overlays, triggers, channels and thumbnails
 */
public class CapDatabaseSizeTask implements Runnable {

    private static final ALog LOG = new ALog(CapDatabaseSizeTask.class.getSimpleName());

    /**
     * The gap between the two limits means cleanup starts only above 104,857,600 bytes but, once
     * started, continues down to the lower limit, so a file just over the lower limit alone never
     * starts a run; both int products fit without overflow.
     */
    @IncreasedVisibilityForTests
    static final long maxSizeLowerLimitBytes = 80 * 1024 * 1024;
    @IncreasedVisibilityForTests
    static final long maxSizeUpperLimitBytes = 100 * 1024 * 1024;

    private final RentatixContext context;

    /**
     * Trigger id of the last aura removed by deleteAura; deleteTrigger uses it only when no
     * expired trigger exists and then resets it to null, so a later deleteAura overwrites an id
     * that was not yet used.
     */
    private String triggerIdFromDeletedAura = null;

    /**
     * Overlay ids collected from the links of every aura deleted since the list was last cleared;
     * deleteOverlays consumes and clears them only in a pass that finds no expired overlays, so
     * ids accumulate across passes until then.
     */
    private ArrayList<String> overlayIdsFromDeletedAura = new ArrayList<String>();

    public CapDatabaseSizeTask(RentatixContext context) {
        this.context = context;
    }

    @Override
    public void run() {

        // now is fixed once per run, so every pass compares expireTime against the same instant.
        File databaseFile = getDatabaseFile();
        Date now = new Date(System.currentTimeMillis());

        // Example: a 110,000,000-byte file exceeds the upper limit and enters the loop, while a
        // 95,000,000-byte file is left untouched even though it is above the lower limit.
        if (databaseSizeExceedsUpperLimit(databaseFile)) {

            // The loop ends when the file length drops to 83,886,080 bytes or less, or when
            // nothing is left to delete.
            while (databaseSizeExceedsLowerLimit(databaseFile)) {

                boolean auraDeleted = false;
                boolean overlayDeleted = false;
                boolean triggerDeleted = false;
                boolean channelDeleted = false;
                boolean thumbnailDeleted = false;

                // Every step runs on each pass whatever the others return; deleteAura must come
                // before deleteOverlays and deleteTrigger so the ids it records reach their
                // fallback branches in the same pass.
                auraDeleted = deleteAura();
                overlayDeleted = deleteOverlays(now);
                triggerDeleted = deleteTrigger(now);
                channelDeleted = deleteExpiredChannels(now);
                thumbnailDeleted = deleteExpiredThumbnails(now);

                // if no rows were deleted we may be stuck in an endless loop,
                // so clear the biggest table other than the aura table, or stop if all are empty

                if (!auraDeleted && !overlayDeleted && !triggerDeleted && !channelDeleted && !thumbnailDeleted) {
                    // Reaching here means deleteAura found no aura or failed; nonAuraTablesEmpty
                    // also returns true on a count error, so a failing database ends the loop
                    // instead of repeating it.
                    if (nonAuraTablesEmpty()) {
                        break;
                    }
                    clearBiggestTableExemptAuraTable();
                }
            }
        }
    }

    /**
     * Counts rows in the four tables other than auras, stopping at the first non-empty one; a
     * SQLException is logged and treated as empty so that run's loop exits.
     */
    private boolean nonAuraTablesEmpty() {
        try {
            return context.getDatabase().checkClassHasDao(ThumbnailCacheObject.class).countOf() == 0
                    && context.getDatabase().checkClassHasDao(Channel.class).countOf() == 0
                    && context.getDatabase().checkClassHasDao(Trigger.class).countOf() == 0
                    && context.getDatabase().checkClassHasDao(Overlay.class).countOf() == 0;
        } catch (SQLException e) {
            LOG.error("Error while trying to count table entries, started by cleanup step.");
            return true;
        }
    }

    @IncreasedVisibilityForTests
    protected File getDatabaseFile() {
        String databaseName = context.getDatabase().getDatabaseName();
        File file = new File(context.getAndroidContext().getDatabasePath(databaseName).getPath());
        return file;
    }

    @IncreasedVisibilityForTests
    protected boolean databaseSizeExceedsUpperLimit(File db) {
        return db.length() > maxSizeUpperLimitBytes;
    }

    @IncreasedVisibilityForTests
    protected boolean databaseSizeExceedsLowerLimit(File db) {
        return db.length() > maxSizeLowerLimitBytes;
    }

    @IncreasedVisibilityForTests
    protected boolean deleteAura() {
        boolean deleted = false;

        try {
            QueryBuilder<Aura, String> auraQueryBuilder = context.getDatabase().checkClassHasDao(Aura.class).queryBuilder();
            auraQueryBuilder.orderBy("expireTime", true);
            Aura aura = auraQueryBuilder.queryForFirst();
            if (aura != null) {
                triggerIdFromDeletedAura = aura.getTriggerId();
                Link[] links = aura.getLinks();
                if (links != null) {
                    for (Link l : links) {
                        overlayIdsFromDeletedAura.add(l.getOverlayId());
                    }
                }
                deleted = true;
                context.getDatabase().delete(Aura.class, aura);

            }
        } catch (SQLException e) {
            LOG.error("Error while trying to delete an aura, started by cleanup step.");
        }
        return deleted;
    }

    @IncreasedVisibilityForTests
    protected boolean deleteOverlays(Date now) {

        boolean deleted = false;

        try {
            QueryBuilder<Overlay, String> overlayQueryBuilder = context.getDatabase().checkClassHasDao(Overlay.class).queryBuilder();
            overlayQueryBuilder.where().lt("expireTime", now);
            List<Overlay> overlays = overlayQueryBuilder.query();
            if (overlays != null && overlays.size() > 0) {
                deleted = true;
                for (Overlay overlay : overlays) {
                    deleted = true;
                    context.getDatabase().delete(Overlay.class, overlay);
                }
            } else if (overlayIdsFromDeletedAura.size() > 0) {
                QueryBuilder<Overlay, String> overlayQueryBuilderForDeletedAura = context.getDatabase().checkClassHasDao(Overlay.class).queryBuilder();
                overlayQueryBuilderForDeletedAura.where().in("id", overlayIdsFromDeletedAura);
                List<Overlay> overlaysFromDeletedAura = overlayQueryBuilderForDeletedAura.query();
                for (Overlay overlayFromDeletedAura : overlaysFromDeletedAura) {
                    deleted = true;
                    context.getDatabase().delete(Overlay.class, overlayFromDeletedAura);
                }
                overlayIdsFromDeletedAura.clear();
            }
        } catch (SQLException e) {
            LOG.error("Error while trying to delete an overlay, started by cleanup step.");
        }
        return deleted;
    }

    @IncreasedVisibilityForTests
    protected boolean deleteTrigger(Date now) {

        boolean deleted = false;

        try {
            QueryBuilder<Trigger, String> triggerQueryBuilder = context.getDatabase().checkClassHasDao(Trigger.class).queryBuilder();
            triggerQueryBuilder.where().lt("expireTime", now);
            triggerQueryBuilder.orderBy("expireTime", true);
            Trigger trigger = triggerQueryBuilder.queryForFirst();
            if (trigger != null) {
                deleted = true;
                context.getDatabase().delete(Trigger.class, trigger);
            } else if (triggerIdFromDeletedAura != null) {
                QueryBuilder<Trigger, String> triggerQueryBuilderForDeletedAura = context.getDatabase().checkClassHasDao(Trigger.class).queryBuilder();
                triggerQueryBuilderForDeletedAura.where().idEq(triggerIdFromDeletedAura);
                Trigger triggerFromDeletedAura = triggerQueryBuilderForDeletedAura.queryForFirst();
                if (triggerFromDeletedAura != null) {
                    deleted = true;
                    context.getDatabase().delete(Trigger.class, triggerFromDeletedAura);
                }
                triggerIdFromDeletedAura = null;
            }
        } catch (SQLException e) {
            LOG.error("Error while trying to delete a trigger, started by cleanup step.");
        }
        return deleted;
    }

    @IncreasedVisibilityForTests
    protected boolean deleteExpiredChannels(Date now) {
        boolean deleted = false;

        try {
            QueryBuilder<Channel, String> channelQueryBuilder = context.getDatabase().checkClassHasDao(Channel.class).queryBuilder();
            channelQueryBuilder.where().lt("expireTime", now);
            List<Channel> channels = channelQueryBuilder.query();
            if (channels != null) {
                for (Channel channel : channels) {
                    deleted = true;
                    context.getDatabase().delete(Channel.class, channel);
                }
            }
        } catch (SQLException e) {
            LOG.error("Error while trying to delete an overlay, started by cleanup step.");
        }
        return deleted;
    }

    @IncreasedVisibilityForTests
    protected boolean deleteExpiredThumbnails(Date now) {
        boolean deleted = false;

        try {
            QueryBuilder<ThumbnailCacheObject, String> thumbnailQueryBuilder = context.getDatabase().checkClassHasDao(ThumbnailCacheObject.class).queryBuilder();
            thumbnailQueryBuilder.where().lt("expireTime", now);
            List<ThumbnailCacheObject> thumbnails = thumbnailQueryBuilder.query();
            if (thumbnails != null) {
                for (ThumbnailCacheObject thumbnail : thumbnails) {
                    deleted = true;
                    context.getDatabase().delete(ThumbnailCacheObject.class, thumbnail);
                }
            }
        } catch (SQLException e) {
            LOG.error("Error while trying to delete an overlay, started by cleanup step.");
        }
        return deleted;
    }

    @IncreasedVisibilityForTests
    protected void clearBiggestTableExemptAuraTable() {

        try {
            List<Pair<Class, Long>> classNumEntriesList = new ArrayList<Pair<Class, Long>>(4);
            classNumEntriesList.add(new Pair<Class, Long>(ThumbnailCacheObject.class, context.getDatabase().checkClassHasDao(ThumbnailCacheObject.class).countOf()));
            classNumEntriesList.add(new Pair<Class, Long>(Channel.class, context.getDatabase().checkClassHasDao(Channel.class).countOf()));
            classNumEntriesList.add(new Pair<Class, Long>(Trigger.class, context.getDatabase().checkClassHasDao(Trigger.class).countOf()));
            classNumEntriesList.add(new Pair<Class, Long>(Overlay.class, context.getDatabase().checkClassHasDao(Overlay.class).countOf()));
            Pair<Class, Long> classLongPair = null;
            for (Pair<Class, Long> pair : classNumEntriesList) {
                // The strict comparison keeps the earlier entry on ties, in the order thumbnails,
                // channels, triggers, overlays; for example counts 5, 9, 9, 2 clear the channel
                // table, and all zeros select thumbnails.
                if (classLongPair == null || (pair.second > classLongPair.second)) {
                    classLongPair = pair;
                }
            }
            context.getDatabase().clearTable(classLongPair.first);
        } catch (SQLException e) {
            LOG.error("Error while trying to drop a table, started by cleanup step.");
        }
    }

    /**
     * Test accessors expose the fallback state shared between deleteAura and the trigger and
     * overlay steps.
     */
    @IncreasedVisibilityForTests
    protected String getTriggerIdFromDeletedAura() {
        return triggerIdFromDeletedAura;
    }

    @IncreasedVisibilityForTests
    protected List<String> getOverlayIdsFromDeletedAura() {
        return overlayIdsFromDeletedAura;
    }

    @IncreasedVisibilityForTests
    protected void setTriggerIdFromDeletedAura(String triggerIdFromDeletedAura) {
        this.triggerIdFromDeletedAura = triggerIdFromDeletedAura;
    }

    @IncreasedVisibilityForTests
    protected void setOverlayIdsFromDeletedAura(ArrayList<String> overlayIdsFromDeletedAura) {
        this.overlayIdsFromDeletedAura = overlayIdsFromDeletedAura;
    }
}
