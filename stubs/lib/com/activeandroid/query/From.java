/*
 * Stand-in for ActiveAndroid's From (the library is not served): the table, where clauses (their
 * values bound as parameters) and order of a Select or Delete, run on the ActiveAndroid database.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * Further where calls are joined with AND.
     */
    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(argument(arg));
        }
        return this;
    }

    /**
     * Only where and orderBy shape the query in this stub. ActiveAndroid's From also offers join,
     * groupBy, having, limit and offset.
     */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * Runs the query and returns its rows; a Delete returns nothing.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().delete(tableName(), whereClause(), args());
            return null;
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(tableName(), null, whereClause(), args(), null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add((T) Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The first row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> result = execute();
        return result == null || result.isEmpty() ? null : result.get(0);
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), tableName(), whereClause(), args());
    }

    private String tableName() {
        return TableInfo.of(type).name;
    }

    private String whereClause() {
        return where.length() > 0 ? where.toString() : null;
    }

    private String[] args() {
        return arguments.isEmpty() ? null : arguments.toArray(new String[0]);
    }

    private static String argument(Object value) {
        if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) value).getTime());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value == null ? null : value.toString();
    }
}
