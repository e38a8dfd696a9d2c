/*
 * Maps one cache entry to a row of the ORMLite Matching table: an indexed uuid, its expiry time in
 * milliseconds, and a generated integer id as primary key. The package-private constructor and
 * getters serve MatchingCache's commit and restore.
 */
package com.rentatix.aurasmasdk.matching;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="Matching")
@Keep
public class MatchingDBObject {
    // ormlite needs it
    protected MatchingDBObject() {}

    MatchingDBObject(String uuid, Long expiryTime) {
        this.uuid = uuid;
        this.expiryTime = expiryTime;
    }

    @DatabaseField(generatedId = true)
    @Keep
    private int id;

    @DatabaseField(index = true)
    @Keep
    private String uuid;

    @DatabaseField
    @Keep
    private long expiryTime;

    String getUuid() {
        return uuid;
    }

    long getExpiryTime() {
        return expiryTime;
    }
}
