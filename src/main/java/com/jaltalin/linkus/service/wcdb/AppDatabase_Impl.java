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

import unnamed.d10;
import unnamed.ds0;
import unnamed.n0;
import unnamed.pk;
import unnamed.qq0;
import unnamed.sq0;
import unnamed.u10;
import unnamed.uj0;
import unnamed.uq0;
import unnamed.wj0;
import unnamed.xj0;
import unnamed.yj0;
import unnamed.zr0;

@SuppressWarnings("all")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile for the double-checked creation in getConferenceDao.
     */
    public volatile ConferenceDao _conferenceDao;

    @Override
    public uq0 createOpenHelper(pk configuration) {
        yj0 openHelper = new yj0(configuration, new wj0(1) {
            public void createAllTables(qq0 database) {
                // _id is AUTOINCREMENT, so an insert with a null id gets a new row id; in_meeting
                // is the only NOT NULL column, matching its primitive int binding in the DAO.
                database.execSQL("CREATE TABLE IF NOT EXISTS `conference` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `conference_id` TEXT, `name` TEXT, `admin` TEXT, `update_time` TEXT, `in_meeting` INTEGER NOT NULL, `member` TEXT, `original_member` TEXT)");
                // Stores the schema identity hash under a fixed id; INSERT OR REPLACE keeps a
                // single row even if table creation runs again. The stored hash is the same string
                // passed to yj0 below.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32fdb7564c77dda12bfa9e93d02b90b8')");
            }

            // Drops the table first and then tells each registered callback that a destructive
            // migration happened; the null check allows for no callbacks being set.
            public void dropAllTables(qq0 database) {
                database.execSQL("DROP TABLE IF EXISTS `conference`");
                List<uj0> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onDestructiveMigration(database);
            }

            public void onCreate(qq0 database) {
                List<uj0> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onCreate(database);
            }

            // The database is stored and change tracking is started before the callbacks run, so
            // callbacks see a database that is ready to use.
            public void onOpen(qq0 database) {
                mDatabase = database;
                internalInitInvalidationTracker(database);
                List<uj0> _db = mCallbacks;
                if (_db != null)
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++)
                        mCallbacks.get(_i).onOpen(database);
            }

            public void onPreMigrate(qq0 database) {
                d10.f(database);
            }

            public void onPostMigrate(qq0 database) {
            }

            // Builds the expected description of every column and compares it with the table
            // actually on disk. A mismatch returns a failing result holding both descriptions, and
            // a match returns success with no message.
            public xj0 onValidateSchema(qq0 database) {
                HashMap<String, zr0> _columnsConference = new HashMap<String, zr0>(8);
                _columnsConference.put("_id", new zr0("_id", "INTEGER", false, 1, null, 1));
                _columnsConference.put("conference_id", new zr0("conference_id", "TEXT", false, 0, null, 1));
                _columnsConference.put("name", new zr0("name", "TEXT", false, 0, null, 1));
                _columnsConference.put("admin", new zr0("admin", "TEXT", false, 0, null, 1));
                _columnsConference.put("update_time", new zr0("update_time", "TEXT", false, 0, null, 1));
                // Only in_meeting has true as the third argument, matching the one NOT NULL
                // column; only _id has 1 as the fourth argument, matching the primary key.
                _columnsConference.put("in_meeting", new zr0("in_meeting", "INTEGER", true, 0, null, 1));
                _columnsConference.put("member", new zr0("member", "TEXT", false, 0, null, 1));
                _columnsConference.put("original_member", new zr0("original_member", "TEXT", false, 0, null, 1));
                // No foreign keys or indices are expected, so adding either to the CREATE TABLE
                // SQL also requires adding it here.
                HashSet _foreignKeysConference = new HashSet(0);
                HashSet _indicesConference = new HashSet(0);
                ds0 _infoConference = new ds0("conference", _columnsConference, _foreignKeysConference, _indicesConference);
                ds0 _existingConference = ds0.a(database, "conference");
                if (!_infoConference.equals(_existingConference)) {
                    return new xj0("conference(com.jaltalin.linkus.service.conference.vo.ConferenceVo).\n"
                            + " Expected:\n" + _infoConference + "\n"
                            + " Found:\n" + _existingConference, false);
                }
                return new xj0(null, true);
            }
        }, "32fdb7564c77dda12bfa9e93d02b90b8", "5ac10663c68f9a5bd6bf5dd105a42e37");
        // Context and name come from the configuration; with a null context no helper is created
        // and n0.f is called instead.
        Context _context = configuration.b;
        String _name = configuration.c;
        if (_context != null) {
            sq0 _sqLiteConfig = new sq0(_context, _name, openHelper, false);
            return configuration.a.create(_sqLiteConfig);
        }
        n0.f("Must set a non-null context to create the configuration.");
        return null;
    }

    @Override
    public u10 createInvalidationTracker() {
        // No shadow tables or views exist, so only "conference" is tracked for changes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new u10(this, _shadowTablesMap, _viewTables, "conference");
    }

    /**
     * Must not run on the main thread. Rows are deleted inside a transaction, and afterwards the
     * log is checkpointed and the file vacuumed. SQLite cannot VACUUM inside a transaction, which
     * is why that step is skipped while one is still open.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        final qq0 _db = getOpenHelper().getWritableDatabase();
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
