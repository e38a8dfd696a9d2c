package com.rentatix.aurasmasdk.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rentatix.aurasmasdk.Owner;
import com.rentatix.aurasmasdk.Trigger;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.localcontent.LocalContentDBObject;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Database Helper for the Rentatix SDK, built on ORMLite.
 */
public class RentatixDatabase extends OrmLiteSqliteOpenHelper {

    private static final ALog LOG = new ALog("Database");

    // the DAO objects for each database class.
    private final Map<Class, Dao> daoMap;

    /**
     * The file name depends on the user agent and package, so each pair gets its own database.
     * Every DB_CLASSES entry must get a DAO here or later lookups throw.
     */
    public RentatixDatabase(final Context androidContext, final String userAgentName) throws RentatixException {
        super(androidContext, DatabaseSchemaVersions.getDatabaseName(androidContext, userAgentName), null, DatabaseSchemaVersions.VERSION);
        this.daoMap = new HashMap<Class, Dao>();
        for (Class clz : DatabaseSchemaVersions.DB_CLASSES) {
            try {
                this.daoMap.put(clz, this.getDao(clz));
            } catch (SQLException e) {
                LOG.error("SQL error: ", e);
                // A single DAO failure aborts construction, so a helper is never left with a
                // partial DAO map.
                throw new RentatixException(null, e, RentatixErrorType.DAO_MAP_EXCEPTION);
            }
        }
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {

        // Every DB_CLASSES entry gets a table. The HashMap gives no fixed order, so table creation
        // must not depend on order.
        for (Class clz : this.daoMap.keySet()) {
            try {
                TableUtils.createTable(connectionSource, clz);
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                // onCreate cannot throw checked exceptions, so SQL failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {


        // The cases deliberately fall through. Each one migrates from its version to the next and
        // then runs every later step, so a version 1 database is brought fully up to date. A new
        // schema change needs a new case at the end and a higher VERSION. For an oldVersion with
        // no case, nothing runs.
        switch (oldVersion) {
        case 1:
            try {
                // The Trigger DAO only runs the raw SQL here. The statement itself names the table
                // it alters.
                this.checkClassHasDao(Trigger.class).executeRaw("ALTER TABLE `triggers` ADD COLUMN geographicRange DOUBLE;");
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
            // note that there is no "break" so that the next block will be call, then the next
        case 2:
            try {
                // These tables first appear in version 3, so older databases create them here
                // rather than in onCreate.
                TableUtils.createTable(connectionSource, ThumbnailCacheObject.class);
                TableUtils.createTable(connectionSource, Owner.class);
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
        case 3:
            try {
                this.checkClassHasDao(Trigger.class).executeRaw("ALTER TABLE `channels` ADD COLUMN isDefault BOOLEAN;");
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
        case 4:
            try {
                // SQLite can only add a NOT NULL column to a table with existing rows if it has a
                // default, so the DEFAULT TRUE is required.
                this.checkClassHasDao(Trigger.class).executeRaw("ALTER TABLE `auras` ADD COLUMN allowScreenshot BOOLEAN NOT NULL DEFAULT TRUE;");
                this.checkClassHasDao(Trigger.class).executeRaw("ALTER TABLE `auras` ADD COLUMN allowVideo BOOLEAN NOT NULL DEFAULT TRUE;");
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
        case 5:
            try {
                this.checkClassHasDao(Trigger.class).executeRaw("ALTER TABLE `auras` ADD COLUMN allowSocialSharing BOOLEAN NOT NULL DEFAULT TRUE;");
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
        case 6:
            try {
                TableUtils.createTable(connectionSource, LocalContentDBObject.class);
            } catch (SQLException e) {
                LOG.error("Unable to create database for class. ", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Close any open connections.
     */
    @Override
    public void close() {
        super.close();
        // After close the map is empty, so any further DAO lookup throws until a new helper is
        // built.
        this.daoMap.clear();
    }

    /**
     * Returns the dao set up for a class. Daos are set up in the constructor for every class listed in
     * {@link DatabaseSchemaVersions#DB_CLASSES}.
     *
     * @param clz The data object class.
     * @param <DATABASEOBJECT> The class to check.
     * @return The dao for the class.
     * @throws RuntimeException If a Dao hasn't been set up.
     */
    public <DATABASEOBJECT> Dao<DATABASEOBJECT, String> checkClassHasDao(final Class<DATABASEOBJECT> clz)
            throws RuntimeException {
        // The lookup uses the exact class, so a subclass of a registered class finds no DAO.
        Dao<DATABASEOBJECT, String> objectDao = this.daoMap.get(clz);
        if (objectDao == null) {
            throw new RuntimeException("You need to set the class on the database versions " +
                    "class first to get dao.");
        }
        return objectDao;
    }

    /**
     * The dao has a createIfNotExist method that we need to access. We have a specific dao for each class type. Use this method to check if the class has a dao and then return the created or found object.
     *
     * @param databaseObject The database object to use.
     * @param clz The data object class.
     * @param <DATABASEOBJECT> The data object.
     * @return The database object created or found.
     * @throws SQLException SQL Exception
     */
    public <DATABASEOBJECT> DATABASEOBJECT createIfNotExists(final Class<DATABASEOBJECT>
                                                                     clz, final DATABASEOBJECT databaseObject)
            throws SQLException {
        // If a row with the object's id already exists, that stored row is returned and the
        // argument is not written.
        return this.checkClassHasDao(clz).createIfNotExists(databaseObject);
    }

    /**
     * Use this create or update a database object.
     *
     * @param clz The data object class.
     * @param databaseObject The database object created or found.
     * @param <DATABASEOBJECT> The database object.
     * @return Dao.CreateOrUpdateStatus, which can be used to see if anything changed or not.
     * @throws SQLException Database error!
     */
    public <DATABASEOBJECT> Dao.CreateOrUpdateStatus createOrUpdate(final Class<DATABASEOBJECT>
                                                                            clz, final DATABASEOBJECT databaseObject) throws SQLException {
        // Inserts when no row has the object's id, otherwise updates that row.
        return this.checkClassHasDao(clz).createOrUpdate(databaseObject);
    }

    /**
     * Updates a database object or throws an exception.
     *
     * @param clz The data object class.
     * @param databaseObject The database object created or found.
     * @param <DATABASEOBJECT> The database object.
     * @throws SQLException SQL error.
     */
    public <DATABASEOBJECT> int update(final Class<DATABASEOBJECT> clz, DATABASEOBJECT databaseObject) throws SQLException {
        return this.checkClassHasDao(clz).update(databaseObject);
    }

    /**
     * We need to use the dao to query with an id.
     *
     * @param clz The data object class.
     * @param id The id that you want to look by
     * @param <DATABASEOBJECT> The database object
     * @return The found object or null.
     * @throws SQLException SQL Error
     */
    public <DATABASEOBJECT> DATABASEOBJECT queryForId(final Class<DATABASEOBJECT> clz,
                                                      final String id)
            throws SQLException {
        // Returns null when no row has this id.
        return this.checkClassHasDao(clz).queryForId(id);
    }

    public <DATABASEOBJECT> QueryBuilder<DATABASEOBJECT,String> getQueryBuilder(Class<DATABASEOBJECT> clz) throws SQLException {
        return this.checkClassHasDao(clz).queryBuilder();
    }

    public <DATABASEOBJECT> int refresh(final Class<DATABASEOBJECT> clz, final DATABASEOBJECT databaseobject) throws SQLException {
        return this.checkClassHasDao(clz).refresh(databaseobject);
    }

    public <DATABASEOBJECT> List<DATABASEOBJECT> queryAll(final Class<DATABASEOBJECT> clz) throws SQLException {
        return this.checkClassHasDao(clz).queryForAll();
    }

    /**
     * All work in the callable is committed together when it returns normally. If it throws, the
     * work is rolled back and the exception propagates.
     */
    public <T> T callInTransaction(final Callable<T> callable) throws SQLException {
        return TransactionManager.callInTransaction(this.getConnectionSource(), callable);
    }

    public <DATABASEOBJECT> int delete(final Class<DATABASEOBJECT> clz, final DATABASEOBJECT databaseobject) throws SQLException {
        return this.checkClassHasDao(clz).delete(databaseobject);
    }

    public <DATABASEOBJECT> int deleteById(final Class<DATABASEOBJECT> clz, final String id) throws SQLException {
        return this.checkClassHasDao(clz).deleteById(id);
    }

    public <DATABASEOBJECT> int delete(final Class<DATABASEOBJECT> clz, List<DATABASEOBJECT> databaseObjects) throws SQLException {
        return this.checkClassHasDao(clz).delete(databaseObjects);
    }

    /**
     * This deletes every row directly through the connection source, without using the DAO map.
     */
    public int clearTable(final Class clz) throws SQLException {
        return TableUtils.clearTable(this.getConnectionSource(), clz);
    }
}
