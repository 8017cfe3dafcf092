/*
 * Maps ConferenceVo objects to rows of the conference table and back. Writes go through the
 * insertion adapter or through two reusable delete statements, each in its own transaction. Reads
 * build a one-time statement, run it, and copy each column of every row into a new ConferenceVo,
 * keeping SQL NULL as Java null for every column except in_meeting. Column order in the bound
 * statements and column names in the readers must stay in step with the table defined in
 * AppDatabase_Impl.
 */
package com.jaltalin.linkus.service.wcdb;

import android.database.Cursor;

import com.jaltalin.linkus.service.conference.vo.ConferenceVo;

import java.util.ArrayList;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("all")
public final class ConferenceDaoImpl implements ConferenceDao {
    /**
     * Database shared by every operation; it owns the transactions these methods open.
     */
    public final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insertConference call.
     */
    public final EntityInsertionAdapter<ConferenceVo> __insertionAdapterOfConferenceVo;

    /**
     * Reusable statement, acquired at the start of each call and released in its finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByConferenceId;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAllConferences;

    public ConferenceDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE with _id as the only unique column: an entity whose id already exists
        // overwrites that row, and a null id makes SQLite assign a new one.
        this.__insertionAdapterOfConferenceVo = new EntityInsertionAdapter<ConferenceVo>(__db) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `conference` (`_id`,`conference_id`,`name`,`admin`,`update_time`,`in_meeting`,`member`,`original_member`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Positions 1 to 8 follow the column list in the query. Every nullable field binds
            // NULL when unset, and in_meeting is always bound from its int value.
            public void bind(SupportSQLiteStatement statement, ConferenceVo entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
                if (entity.getConferenceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getConferenceId());
                }
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                if (entity.getAdmin() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getAdmin());
                }
                if (entity.getUpdateTime() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getUpdateTime());
                }
                statement.bindLong(6, entity.getInMeeting());
                if (entity.getMember() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getMember());
                }
                if (entity.getOriginalMember() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getOriginalMember());
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<ConferenceVo>(__db) {
            public String createQuery() {
                return "DELETE FROM `conference` WHERE `_id` = ?";
            }

            // A null id binds NULL, and "_id = NULL" is never true in SQL, so such an entity
            // matches no row.
            public void bind(SupportSQLiteStatement statement, ConferenceVo entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<ConferenceVo>(__db) {
            public String createQuery() {
                return "UPDATE OR REPLACE `conference` SET `_id` = ?,`conference_id` = ?,`name` = ?,`admin` = ?,`update_time` = ?,`in_meeting` = ?,`member` = ?,`original_member` = ? WHERE `_id` = ?";
            }

            // Nine parameters: the eight new column values, then the id again for the WHERE
            // clause, so the row is found by the entity's current id. A null id matches nothing.
            public void bind(SupportSQLiteStatement statement, ConferenceVo entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId());
                }
                if (entity.getConferenceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getConferenceId());
                }
                if (entity.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getName());
                }
                if (entity.getAdmin() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getAdmin());
                }
                if (entity.getUpdateTime() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getUpdateTime());
                }
                statement.bindLong(6, entity.getInMeeting());
                if (entity.getMember() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getMember());
                }
                if (entity.getOriginalMember() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getOriginalMember());
                }
                if (entity.getId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getId());
                }
            }
        };
        // Matches on conference_id rather than _id, so every row that shares the given
        // conference_id is removed.
        this.__preparedStmtOfDeleteByConferenceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from conference where conference_id=?";
                return _query;
            }
        };
        // Removes all rows but, unlike clearAllTables, does not checkpoint or vacuum.
        this.__preparedStmtOfDeleteAllConferences = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from conference";
                return _query;
            }
        };
    }

    /**
     * Returns the row id of the inserted or replaced row. If the insert throws,
     * setTransactionSuccessful is never reached and endTransaction rolls the insert back.
     */
    @Override
    public Long insertConference(final ConferenceVo conference) {
        // Must not be called from a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final Long _result = __insertionAdapterOfConferenceVo.insertAndReturnId(conference);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByConferenceId(final String conferenceId) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before binding and released in finally only after the
        // transaction has ended, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByConferenceId.acquire();
        int _argIndex = 1;
        // A null id binds NULL, which no row equals, so the delete removes nothing.
        if (conferenceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, conferenceId);
        }
        __db.beginTransaction();
        try {
            // The number of affected rows is discarded; deleting an id that does not exist is not
            // an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByConferenceId.release(_stmt);
        }
    }

    @Override
    public void deleteAllConferences() {
        __db.assertNotSuspendingTransaction();
        // Same acquire, transaction and release order as deleteByConferenceId, with nothing to
        // bind.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllConferences.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllConferences.release(_stmt);
        }
    }

    @Override
    public ConferenceVo getByConferenceId(final String conferenceId) {
        final String _sql = "select * from conference where conference_id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (conferenceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, conferenceId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            // Column indices are looked up by name once before reading, so the column order of
            // "select *" does not matter.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfConferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "conference_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final int _cursorIndexOfInMeeting = CursorUtil.getColumnIndexOrThrow(_cursor, "in_meeting");
            final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
            final int _cursorIndexOfOriginalMember = CursorUtil.getColumnIndexOrThrow(_cursor, "original_member");
            final ConferenceVo _result;
            // moveToFirst is false on an empty result, which makes the method return null.
            if (_cursor.moveToFirst()) {
                _result = new ConferenceVo();
                final Long _tmpId;
                // Checking isNull keeps a NULL column as Java null instead of whatever the cursor
                // getter returns for NULL.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpConferenceId;
                if (_cursor.isNull(_cursorIndexOfConferenceId)) {
                    _tmpConferenceId = null;
                } else {
                    _tmpConferenceId = _cursor.getString(_cursorIndexOfConferenceId);
                }
                _result.setConferenceId(_tmpConferenceId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result.setName(_tmpName);
                final String _tmpAdmin;
                if (_cursor.isNull(_cursorIndexOfAdmin)) {
                    _tmpAdmin = null;
                } else {
                    _tmpAdmin = _cursor.getString(_cursorIndexOfAdmin);
                }
                _result.setAdmin(_tmpAdmin);
                final String _tmpUpdateTime;
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                _result.setUpdateTime(_tmpUpdateTime);
                final int _tmpInMeeting;
                // No null check is needed because in_meeting is declared NOT NULL.
                _tmpInMeeting = _cursor.getInt(_cursorIndexOfInMeeting);
                _result.setInMeeting(_tmpInMeeting);
                final String _tmpMember;
                if (_cursor.isNull(_cursorIndexOfMember)) {
                    _tmpMember = null;
                } else {
                    _tmpMember = _cursor.getString(_cursorIndexOfMember);
                }
                _result.setMember(_tmpMember);
                final String _tmpOriginalMember;
                if (_cursor.isNull(_cursorIndexOfOriginalMember)) {
                    _tmpOriginalMember = null;
                } else {
                    _tmpOriginalMember = _cursor.getString(_cursorIndexOfOriginalMember);
                }
                _result.setOriginalMember(_tmpOriginalMember);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs even if mapping throws, so the cursor is always closed and the statement always
            // released.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ConferenceVo> getAllConferences() {
        final String _sql = "select * from conference ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfConferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "conference_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final int _cursorIndexOfInMeeting = CursorUtil.getColumnIndexOrThrow(_cursor, "in_meeting");
            final int _cursorIndexOfMember = CursorUtil.getColumnIndexOrThrow(_cursor, "member");
            final int _cursorIndexOfOriginalMember = CursorUtil.getColumnIndexOrThrow(_cursor, "original_member");
            // The list is sized from the row count, so adding rows never makes it grow.
            final List<ConferenceVo> _result = new ArrayList<ConferenceVo>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext also reads the first row and
            // stops after the last.
            while (_cursor.moveToNext()) {
                final ConferenceVo _item;
                _item = new ConferenceVo();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpConferenceId;
                if (_cursor.isNull(_cursorIndexOfConferenceId)) {
                    _tmpConferenceId = null;
                } else {
                    _tmpConferenceId = _cursor.getString(_cursorIndexOfConferenceId);
                }
                _item.setConferenceId(_tmpConferenceId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _item.setName(_tmpName);
                final String _tmpAdmin;
                if (_cursor.isNull(_cursorIndexOfAdmin)) {
                    _tmpAdmin = null;
                } else {
                    _tmpAdmin = _cursor.getString(_cursorIndexOfAdmin);
                }
                _item.setAdmin(_tmpAdmin);
                final String _tmpUpdateTime;
                if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                    _tmpUpdateTime = null;
                } else {
                    _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
                }
                _item.setUpdateTime(_tmpUpdateTime);
                final int _tmpInMeeting;
                _tmpInMeeting = _cursor.getInt(_cursorIndexOfInMeeting);
                _item.setInMeeting(_tmpInMeeting);
                final String _tmpMember;
                if (_cursor.isNull(_cursorIndexOfMember)) {
                    _tmpMember = null;
                } else {
                    _tmpMember = _cursor.getString(_cursorIndexOfMember);
                }
                _item.setMember(_tmpMember);
                final String _tmpOriginalMember;
                if (_cursor.isNull(_cursorIndexOfOriginalMember)) {
                    _tmpOriginalMember = null;
                } else {
                    _tmpOriginalMember = _cursor.getString(_cursorIndexOfOriginalMember);
                }
                _item.setOriginalMember(_tmpOriginalMember);
                // Each row produces a new ConferenceVo, so the returned objects share no state.
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closed in finally, so an exception while mapping does not leave the cursor or the
            // statement open.
            _cursor.close();
            _statement.release();
        }
    }
}
