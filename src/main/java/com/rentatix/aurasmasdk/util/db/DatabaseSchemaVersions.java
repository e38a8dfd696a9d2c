package com.rentatix.aurasmasdk.util.db;

import android.content.Context;

import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.localcontent.LocalContentDBObject;
import com.rentatix.aurasmasdk.matching.MatchingDBObject;
import com.rentatix.aurasmasdk.usage.Usage;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;

/**
 * A class added to DB_CLASSES gets its table only in newly created databases. Existing databases
 * also need a matching onUpgrade case and a higher VERSION.
 */
public class DatabaseSchemaVersions {


    /**
     * The database version. Upgrades from older versions are handled in
     * {@link RentatixDatabase#onUpgrade}.
     */
    public static final int VERSION = 7;

    /**
     * All of the tables for the Rentatix SDK. Each class listed here gets a table on the creation
     * of the database.
     */
    public static final Class[] DB_CLASSES = new Class[]{Usage.class,
            MatchingDBObject.class,
            Aura.class,
            Trigger.class,
            Channel.class,
            Overlay.class,
            Owner.class,
            ThumbnailCacheObject.class,
            LocalContentDBObject.class};
    public static final String DATABASE_NAME_PREFIX = "aurasmasdk-";
    public static final String DATABASE_NAME_SUFFIX = ".db";

    /**
     * For example, user agent "demo" and package "com.example.app" give
     * "aurasmasdk-demo-com.example.app.db". Changing this format would leave existing database
     * files unused.
     */
    public static String getDatabaseName(final Context androidContext, final String userAgentName) {
        return DATABASE_NAME_PREFIX + userAgentName + "-"
                + androidContext.getPackageName() + DATABASE_NAME_SUFFIX;
    }

}
