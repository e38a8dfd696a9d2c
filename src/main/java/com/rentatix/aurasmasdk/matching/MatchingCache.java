/*
 * Keeps an in-memory LRU map from id strings to expiry times in epoch milliseconds, persisted as
 * MatchingDBObject rows. insertDefaultTimeoutId and removeEntry mark it dirty, and commit rewrites
 * the table only when dirty. restore reloads rows through plain put, which leaves the flag unset,
 * as do evictions.
 */
package com.rentatix.aurasmasdk.matching;

import android.util.LruCache;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MatchingCache extends LruCache<String, Long> {

    private static final ALog LOG = new ALog("MatchingCache");
    private boolean hasChanged = false;

    // 1MB
    public MatchingCache() {
        // Capacity is measured in sizeOf units; a 36-char id costs 136, allowing about 7,700 such
        // entries.
        super(1*1024*1024);
    }

    public void insertDefaultTimeoutId(String id) {
        // 24*60*60*1000 is 86,400,000 ms, which still fits in an int.
        this.put(id, (System.currentTimeMillis() + 24*60*60*1000)); // Default to 1 day time out.
        hasChanged = true;
    }

    public Long removeEntry(String key) {
        hasChanged = true;
        return this.remove(key);
    }

    public void commit(RentatixDatabase rentatixDatabase) throws SQLException {
        if(hasChanged) {
            Map<String, Long> keyValMap = this.snapshot();
            // Clearing before reinserting means entries removed or evicted since the last commit
            // also disappear from the table.
            rentatixDatabase.clearTable(MatchingDBObject.class);
            for(Map.Entry<String, Long> entry : keyValMap.entrySet()) {
                MatchingDBObject matchingDBObject = new MatchingDBObject(entry.getKey(), entry.getValue());
                rentatixDatabase.createOrUpdate(MatchingDBObject.class, matchingDBObject);
            }
            hasChanged = false;
        }
    }

    public void restore(RentatixDatabase rentatixDatabase) throws RentatixException {
        List<MatchingDBObject> matchingDBObjectList;
        try {
            matchingDBObjectList = rentatixDatabase.queryAll(MatchingDBObject.class);
        } catch (SQLException e) {
            LOG.error("SQL error calling queryAll: ", e);
            throw new RentatixException("SQL error calling queryAll: ", e, RentatixErrorType.DB_SQL_ERROR);
        }
        for(MatchingDBObject matchingDBObject : matchingDBObjectList) {
            this.put(matchingDBObject.getUuid(), matchingDBObject.getExpiryTime());
        }
    }

    /**
     * Estimates two bytes per key char plus a flat 64 for the value and overhead.
     */
    @Override
    protected int sizeOf(String key, Long value) {
        // one char = 2 bytes
        return key.length() * 2 + 64;
    }

    /**
     * Removes from idList every id cached with an unexpired time, so only unknown or expired ids
     * remain. Expired ones are also evicted and mark the cache dirty. An expiry equal to
     * currentTime counts as live. idList must support Iterator.remove.
     */
    public void removeCachedAndExpiredFromLists(List<String> idList, long currentTime) {
        Iterator<String> stringIt = idList.iterator();
        while(stringIt.hasNext()){
            String id = stringIt.next();
            Long expiryTime = this.get(id);
            if(expiryTime != null) {
                if(currentTime > expiryTime) {
                    this.removeEntry(id);
                } else {
                    stringIt.remove();
                }
            }
        }
    }
}
