/*
 * Stand-in for WCDB's com.tencent.wcdb.database.SQLiteDatabase. It hands on to an androidx
 * SupportSQLiteDatabase over android.database.sqlite, without encryption: the password and cipher
 * settings are taken and not applied. It keeps the trace callback that is told of corruption.
 */
package com.tencent.wcdb.database;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.io.IOException;

public class SQLiteDatabase {
    private final SupportSQLiteDatabase db;
    private volatile SQLiteTrace traceCallback;

    public SQLiteDatabase(SupportSQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password, SQLiteCipherSpec cipher,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler, int poolSize) {
        // poolSize is ignored here, unlike WCDB, which sizes its connection pool from it.
        return new SQLiteDatabase(new FrameworkSQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, errorHandler)));
    }

    /**
     * This stub only stores the callback and never calls it, whereas WCDB reports executed SQL and
     * corruption to it.
     */
    public void setTraceCallback(SQLiteTrace callback) {
        traceCallback = callback;
    }

    public SQLiteTrace getTraceCallback() {
        return traceCallback;
    }

    public String getPath() {
        return db.getPath();
    }

    public Cursor rawQuery(String sql, Object[] bindArgs) {
        return db.query(sql, bindArgs == null ? new Object[0] : bindArgs);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
    }

    public void close() {
        try {
            db.close();
        } catch (IOException e) {
            throw new SQLiteException(e.getMessage());
        }
    }
}
