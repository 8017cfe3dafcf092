/*
 * Concrete database holding the single conference table. It builds the open helper that creates,
 * validates and drops the schema, registers the table for change tracking, and lazily provides one
 * ConferenceDaoImpl. The schema is written twice, once as CREATE TABLE SQL and once as the
 * expected columns in onValidateSchema, so any change must be made in both places and in
 * ConferenceDaoImpl's column lists.
 */
package com.jaltalin.linkus.service.wcdb;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings("all")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile for the double-checked creation in getConferenceDao.
     */
    public volatile ConferenceDao _conferenceDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase database) {
                // _id is AUTOINCREMENT, so an insert with a null id gets a new row id; in_meeting
                // is the only NOT NULL column, matching its primitive int binding in the DAO.
                database.execSQL("CREATE TABLE IF NOT EXISTS `conference` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `conference_id` TEXT, `name` TEXT, `admin` TEXT, `update_time` TEXT, `in_meeting` INTEGER NOT NULL, `member` TEXT, `original_member` TEXT)");
                // Stores the schema identity hash under a fixed id; INSERT OR REPLACE keeps a
                // single row even if table creation runs again. The stored hash is the same string
                // passed to RoomOpenHelper below.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32fdb7564c77dda12bfa9e93d02b90b8')");
            }

            // Drops the table first and then tells each registered callback that a destructive
            // migration happened; the null check allows for no callbacks being set.
            public void dropAllTables(SupportSQLiteDatabase database) {
                database.execSQL("DROP TABLE IF EXISTS `conference`");
                List<? extends RoomDatabase.Callback> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onDestructiveMigration(database);
            }

            public void onCreate(SupportSQLiteDatabase database) {
                List<? extends RoomDatabase.Callback> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onCreate(database);
            }

            // The database is stored and change tracking is started before the callbacks run, so
            // callbacks see a database that is ready to use.
            public void onOpen(SupportSQLiteDatabase database) {
                mDatabase = database;
                internalInitInvalidationTracker(database);
                List<? extends RoomDatabase.Callback> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onOpen(database);
            }

            public void onPreMigrate(SupportSQLiteDatabase database) {
                DBUtil.dropFtsSyncTriggers(database);
            }

            public void onPostMigrate(SupportSQLiteDatabase database) {
            }

            // Builds the expected description of every column and compares it with the table
            // actually on disk. A mismatch returns a failing result holding both descriptions, and
            // a match returns success with no message.
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                HashMap<String, TableInfo.Column> _columnsConference = new HashMap<String, TableInfo.Column>(8);
                _columnsConference.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
                _columnsConference.put("conference_id", new TableInfo.Column("conference_id", "TEXT", false, 0, null, 1));
                _columnsConference.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsConference.put("admin", new TableInfo.Column("admin", "TEXT", false, 0, null, 1));
                _columnsConference.put("update_time", new TableInfo.Column("update_time", "TEXT", false, 0, null, 1));
                // Only in_meeting has true as the third argument, matching the one NOT NULL
                // column; only _id has 1 as the fourth argument, matching the primary key.
                _columnsConference.put("in_meeting", new TableInfo.Column("in_meeting", "INTEGER", true, 0, null, 1));
                _columnsConference.put("member", new TableInfo.Column("member", "TEXT", false, 0, null, 1));
                _columnsConference.put("original_member", new TableInfo.Column("original_member", "TEXT", false, 0, null, 1));
                // No foreign keys or indices are expected, so adding either to the CREATE TABLE
                // SQL also requires adding it here.
                HashSet _foreignKeysConference = new HashSet(0);
                HashSet _indicesConference = new HashSet(0);
                TableInfo _infoConference = new TableInfo("conference", _columnsConference, _foreignKeysConference, _indicesConference);
                TableInfo _existingConference = TableInfo.read(database, "conference");
                if (!_infoConference.equals(_existingConference)) {
                    return new RoomOpenHelper.ValidationResult(false, "conference(com.jaltalin.linkus.service.conference.vo.ConferenceVo).\n"
                            + " Expected:\n" + _infoConference + "\n"
                            + " Found:\n" + _existingConference);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "32fdb7564c77dda12bfa9e93d02b90b8", "5ac10663c68f9a5bd6bf5dd105a42e37");
        // Context and name come from the configuration; with a null context no helper is created
        // and an IllegalArgumentException is thrown instead.
        Context _context = configuration.context;
        String _name = configuration.name;
        if (_context != null) {
            SupportSQLiteOpenHelper.Configuration _sqLiteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(openHelper).build();
            return configuration.sqliteOpenHelperFactory.create(_sqLiteConfig);
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views exist, so only "conference" is tracked for changes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "conference");
    }

    /**
     * Must not run on the main thread. Rows are deleted inside a transaction, and afterwards the
     * log is checkpointed and the file vacuumed. SQLite cannot VACUUM inside a transaction, which
     * is why that step is skipped while one is still open.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            _db.execSQL("DELETE FROM `conference`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * ConferenceDao needs no type converters, so its list is empty.
     */
    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ConferenceDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * Double-checked lazy creation, so each database yields one DAO instance.
     */
    @Override
    public ConferenceDao getConferenceDao() {
        if (_conferenceDao != null) {
            return _conferenceDao;
        } else {
            synchronized(this) {
                if(_conferenceDao == null) {
                    _conferenceDao = new ConferenceDaoImpl(this);
                }
                return _conferenceDao;
            }
        }
    }
}
