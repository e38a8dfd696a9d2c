/*
 * Stand-in for ActiveAndroid (the library is not served): opens one SQLite database on Android's
 * own SQLite and creates a table for each registered Model class. Tables follow the classes'
 * @Table and @Column annotations, with an "Id" primary key and foreign keys for Model fields.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing tables. A second call before dispose() does
     * nothing.
     */
    @SafeVarargs
    public static synchronized void initialize(Context context, String databaseName, Class<? extends Model>... modelClasses) {
        if (helper != null) {
            return;
        }
        final List<Class<? extends Model>> models = new ArrayList<>(Arrays.asList(modelClasses));
        helper = new SQLiteOpenHelper(context.getApplicationContext(), databaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                for (Class<? extends Model> model : models) {
                    db.execSQL(TableInfo.of(model).createSql());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    /**
     * Closes the database; initialize() may open it again.
     */
    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }
}
