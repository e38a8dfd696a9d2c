/*
 * Stand-in for ActiveAndroid's Model (the library is not served): a row of its class's table.
 * save() inserts or updates the row from the annotated fields; load() reads one back by id.
 */
package com.activeandroid;

import android.database.Cursor;

import java.lang.reflect.Constructor;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row on first save and updates it afterwards; returns its id.
     */
    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        try {
            if (mId == null) {
                mId = ActiveAndroid.getDatabase().insertOrThrow(table.name, null, table.toValues(this));
            } else {
                ActiveAndroid.getDatabase().update(table.name, table.toValues(this), TableInfo.ID + " = ?",
                        new String[]{String.valueOf(mId)});
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).name, TableInfo.ID + " = ?",
                    new String[]{String.valueOf(mId)});
            mId = null;
        }
    }

    /**
     * The row with this id, or null when there is none.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        Cursor cursor = ActiveAndroid.getDatabase().query(TableInfo.of(type).name, null, TableInfo.ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(type, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
            TableInfo.of(type).fromCursor(model, cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saved rows are equal when they are the same row of the same table; unsaved ones only to
     * themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId) && TableInfo.of(getClass()).name.equals(TableInfo.of(other.getClass()).name);
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int hash = mId == null ? super.hashCode() : mId.hashCode();
        return 31 * hash + TableInfo.of(getClass()).name.hashCode();
    }
}
