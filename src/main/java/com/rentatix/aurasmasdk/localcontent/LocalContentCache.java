package com.rentatix.aurasmasdk.localcontent;

import android.util.LruCache;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.sync.InactiveContent;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class used to persist and manage the Local Content cache.
 */
public class LocalContentCache extends LruCache<String, Long> {

    private static final ALog LOG = new ALog("LocalContentCache");

    private boolean hasChanged = false;

    public LocalContentCache() {
        // The limit is 1,048,576 units as counted by sizeOf, not entries.
        super(1024 * 1024);
    }

    /**
     * Put an id in the cache with an expiry time one hour from now.
     * @param uuid UUID of the object to be marked valid.
     */
    public void insertDefaultTimeoutId(final String uuid) {
        // One hour is 3,600,000 ms. The int product cannot overflow, and adding it to the long
        // time gives a long.
        put(uuid, System.currentTimeMillis() + (1000 * 60 * 60));
        hasChanged = true;
    }

    /**
     * Remove entry from Map, and mark as having changed.
     * @param uuid Id to remove from cache.
     * @return Expiry time of the removed entry, or null if there was none.
     */
    public Long removeEntry(final String uuid) {
        // The flag is set even when no entry existed, so that commit rewrites the table anyway.
        hasChanged = true;
        return remove(uuid);
    }

    /**
     * Commit this cache to the DB.
     */
    public void commit(final RentatixDatabase rentatixDatabase) throws SQLException {
        if (hasChanged) {
            // snapshot returns a copy, so cache changes during the writes below do not affect the
            // loop.
            Map<String, Long> mapToSerialise = snapshot();
            // The table is cleared and rewritten so it mirrors the cache exactly. If a write
            // throws, the table is left partial and hasChanged stays true, so the next commit
            // retries.
            rentatixDatabase.clearTable(LocalContentDBObject.class);
            for (final Map.Entry<String, Long> element : mapToSerialise.entrySet()) {
                LocalContentDBObject DBObject = new LocalContentDBObject(element.getKey(), element.getValue());
                rentatixDatabase.createOrUpdate(LocalContentDBObject.class, DBObject);
            }
            hasChanged = false;
        }
    }

    public void restore(final RentatixDatabase rentatixDatabase) throws RentatixException {
        try {
            List<LocalContentDBObject> invalidItems = rentatixDatabase.queryAll(LocalContentDBObject.class);
            for (final LocalContentDBObject wrapper : invalidItems) {
                // Plain put leaves hasChanged false, so restoring alone never triggers a rewrite.
                // Expired rows are loaded too and are dropped only when looked up.
                put(wrapper.getUuid(), wrapper.getExpiryTime());
            }
        } catch (SQLException e) {
            LOG.error("SQL error calling queryAll: ", e);
            throw new RentatixException("SQL error calling queryAll: ", e, RentatixErrorType.DB_SQL_ERROR);
        }
    }

    @Override
    protected int sizeOf(String key, Long value) {
        // The estimate is two bytes per char plus 64. A 36-char UUID costs 136, so about 7,710
        // such entries fit before LRU eviction.
        return key.length() * 2 + 64;
    }

    /**
     * For ids that are cached and unexpired, the id is removed from idList. For ids that are
     * expired, the cache entry is removed and the id stays. Uncached ids stay too. An expiry equal
     * to currentTime counts as unexpired. idList must support Iterator.remove.
     */
    public void removeCachedAndExpiredFromLists(final List<String> idList, final long currentTime) {
        Iterator<String> stringIt = idList.iterator();
        while (stringIt.hasNext()) {
            String uuid = stringIt.next();
            // get also marks the entry as recently used for LRU ordering.
            final Long expiryTime = get(uuid);
            if (expiryTime != null) {
                if (currentTime > expiryTime) {
                    removeEntry(uuid);
                } else {
                    stringIt.remove();
                }
            }
        }
    }

    /**
     * Purge the provided InactiveContent of any cached items.
     */
    public static void filterOutCachedDataFromInvaldList(LocalContentCache localContentCache, InactiveContent inactiveContent) {
        // Nothing is done for a null list or an empty cache. All three lists share one
        // currentTime.
        if (inactiveContent != null && localContentCache.size() != 0) {
            final long currentTime = System.currentTimeMillis();

            if (inactiveContent.auras != null) {
                localContentCache.removeCachedAndExpiredFromLists(inactiveContent.auras, currentTime);
            }
            if (inactiveContent.triggers != null) {
                localContentCache.removeCachedAndExpiredFromLists(inactiveContent.triggers, currentTime);
            }
            if (inactiveContent.overlays != null) {
                localContentCache.removeCachedAndExpiredFromLists(inactiveContent.overlays, currentTime);
            }
        }
    }
}
