/*
 * Runs a sync for content created under a signed-in user and checks that its aura, trigger and
 * overlay reach both the in-memory stores and the database. It then deletes the aura from the stub
 * server's documents, syncs again and checks that all three leave both places. Each sync's results
 * are awaited with Sdk.until rather than checked at once. The private stored helper looks rows up
 * by id for those polls and for the plain assertions.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SyncService brings the user's active content into the stores and the database, and takes out what went. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void syncFillsTheStoresAndDatabaseAndRemovesWhatIsGone() throws Exception {
        RentatixContext context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
        Sdk.signIn(context);
        Sdk.Content content = Sdk.create(context);
        SyncService sync = SyncService.getService(context);

        sync.syncNow();
        // Only the aura's store entry and the overlay's row are polled for; the trigger and
        // overlay checks that follow assume the rest arrived with them.
        Sdk.until(() -> context.getAuraStore().containsObjectWithId(content.aura)
                && stored(context, Overlay.class, content.overlay));
        assertTrue(context.getTriggerStore().containsObjectWithId(content.trigger));
        assertTrue(context.getOverlayStore().containsObjectWithId(content.overlay));
        assertTrue(stored(context, Aura.class, content.aura) && stored(context, Trigger.class, content.trigger));

        // The aura goes from the server: it is deleted, and its trigger and overlay are no longer active.
        Sdk.serverDocs("auras").remove(content.aura);
        sync.syncNow();
        // The overlay is polled here, and the aura and trigger checks below are not polled, so
        // they rely on those two being gone no later than the overlay.
        Sdk.until(() -> !context.getOverlayStore().containsObjectWithId(content.overlay)
                && !stored(context, Overlay.class, content.overlay));
        sync.stop();
        assertTrue(!context.getAuraStore().containsObjectWithId(content.aura)
                && !context.getTriggerStore().containsObjectWithId(content.trigger));
        assertNull(context.getDatabase().queryForId(Aura.class, content.aura));
        assertNull(context.getDatabase().queryForId(Trigger.class, content.trigger));
    }

    /**
     * Returns whether a row of the given type exists with this id. A SQLException becomes an
     * AssertionError so the helper can be called from lambdas and fails the test instead of being
     * declared.
     */
    private static boolean stored(RentatixContext context, Class<?> type, String id) {
        try {
            return context.getDatabase().queryForId(type, id) != null;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
