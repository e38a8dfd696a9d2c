/*
 * Holds an owner's id, revision and name as an ORMLite row of the owners table, built from JSON
 * through Jackson. Its expiry starts one hour after creation, and callers can renew it or set it
 * to an exact date.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.annotations.Keep;
import com.rentatix.aurasmasdk.annotations.KeepFullSDK;
import com.rentatix.aurasmasdk.util.JacksonConstructable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "owners")
@KeepFullSDK
public class Owner extends  JacksonConstructable {
    /**
     * Column names are constants so queries use the same id and expiry column names as the
     * annotations.
     */
    public static final String ID_COLUMN_NAME = "id";
    public static final String EXPIRE_TIME_COLUMN_NAME = "expireTime";

    @DatabaseField(columnName = ID_COLUMN_NAME, id = true)
    @Keep
    private String id;

    @DatabaseField(dataType = DataType.STRING, index = true)
    @Keep
    private String rev;

    @DatabaseField(dataType = DataType.STRING)
    @Keep
    private String name;

    @DatabaseField(columnName = EXPIRE_TIME_COLUMN_NAME, dataType = DataType.DATE_LONG)
    @Keep
    private Date expireTime;

    /**
     * No-argument constructor for ORMLite.
     */
    protected Owner() {
    }

    /**
     * Jackson builds owners from the id, rev and name properties; expireTime is set to now plus
     * 3,600,000 ms, which is one hour.
     */
    @JsonCreator
    @KeepFullSDK
    public Owner(@JsonProperty("id") final String id,
                 @JsonProperty("rev") final String rev,
                 @JsonProperty("name") final String name) {
        this.id = id;
        this.rev = rev;
        this.name = name;

        final long hr = 1000 * 60 * 60;
        expireTime = new Date(System.currentTimeMillis() + hr);
    }

    @KeepFullSDK
    public String getId(){
        return id;
    }

    @KeepFullSDK
    public String getRev(){
        return rev;
    }

    @KeepFullSDK
    public String getName(){
        return name;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Renews expiry to one hour from now; setExpireTime instead sets an exact date.
     */
    public void refreshExpireTime() {
        final long hr = 1000 * 60 * 60;
        expireTime = new Date(System.currentTimeMillis() + hr);
    }

    @Override
    public String toString(){
        // Prints every stored field, expiry included.
        return getClass().toString() + " {" +
                "\n id: " + id +
                "\n rev: " + rev +
                "\n expireTime: " + expireTime +
                 "\n name: " + name +
                "\n}";
    }
}
