/*
 * Room lifecycle hooks that connect WCDB's repair support. When the file is first created, a
 * schema backup is saved. On every open, the raw database is published to DatabaseManager and a
 * corruption tracer is attached.
 */
package com.jaltalin.linkus.service.wcdb;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.repair.RepairKit;
import com.tencent.wcdb.room.db.WCDBDatabase;
import com.jaltalin.linkus.service.log.LogUtil;

/**
 * 数据库回调
 */
public class OpenCallback extends RoomDatabase.Callback {

    public final String dbName;

    public OpenCallback(DatabaseManager databaseManager, String dbName) {
        this.dbName = dbName;
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db0) {
        // The cast holds because DatabaseManager builds Room with WCDBOpenHelperFactory.
        WCDBDatabase db = (WCDBDatabase) db0;
        SQLiteDatabase dbChecked = db.getInnerDatabase();
        DatabaseManager.openDatabase = dbChecked;

        // Register a trace handler. It will be called if there is database corruption.
        dbChecked.setTraceCallback(new RepairTrace(this));
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db0) {
        LogUtil.w( "DBManager onCreate");
        // Database created. Save master info for future repair.
        WCDBDatabase db = (WCDBDatabase) db0;
        // Runs only when the file is first created; the backup path (the database file's path +
        // "-mbak") and the passphrase bytes must match what RepairTrace loads later.
        RepairKit.MasterInfo.save(db.getInnerDatabase(), db.getInnerDatabase().getPath() + "-mbak", DatabaseManager.passphrase.getBytes());
    }

    @Override
    public void onDestructiveMigration(SupportSQLiteDatabase db) {
        LogUtil.w( "DBManager onDestructiveMigration");
    }
}
