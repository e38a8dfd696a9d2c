package com.rentatix.aurasmasdk.localcontent;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table for each LocalContent Entry.
 */
@DatabaseTable(tableName = "LocalContent")
@Keep
public class LocalContentDBObject {

    /**
     * This is the row key, not the uuid. Since commit clears the table first, these ids change on
     * every commit.
     */
    @DatabaseField(generatedId = true)
    @Keep
    private int id;

    /**
     * The index is not unique; commit avoids duplicates because snapshot keys are unique.
     */
    @DatabaseField(index = true)
    @Keep
    private String uuid;

    @DatabaseField
    @Keep
    private long expiryTime;

    /**
     * No-argument constructor, needed by ORMLite.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected LocalContentDBObject() {
    }

    /**
     * Constructor to used by DB wrapper.
     * @param uuid UUID of Rentatix asset.
     * @param expiryTime Time after which this value should be dropped.
     */
    LocalContentDBObject(final String uuid, final Long expiryTime) {
        this.uuid = uuid;
        // Unboxing a null expiry would throw. Values from LruCache are never null.
        this.expiryTime = expiryTime;
    }

    String getUuid() {
        return uuid;
    }

    long getExpiryTime() {
        return expiryTime;
    }
}
