/*
 * Reacts to WCDB's corruption notice by restoring data with RepairKit, using the schema backup
 * that OpenCallback saved at creation. The connection, busy and SQL timing events are ignored.
 */
package com.jaltalin.linkus.service.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteTrace;
import com.tencent.wcdb.repair.RepairKit;
import com.jaltalin.linkus.service.log.LogUtil;

import java.util.List;

public class RepairTrace implements SQLiteTrace {
    public final OpenCallback openCallback;

    public RepairTrace(OpenCallback openCallback) {
        this.openCallback = openCallback;
    }

    @Override
    public void onConnectionPoolBusy(SQLiteDatabase db, String path, List<String> connections, String reason) {
    }

    @Override
    public void onConnectionObtained(SQLiteDatabase db, String path, long elapsed, boolean contentious) {
    }

    @Override
    public void onSQLExecuted(SQLiteDatabase db, String path, int tag, long elapsed) {
    }

    @Override
    public void onDatabaseCorrupted(SQLiteDatabase db) {
        // Database has been corrupted! Use WCDB.RepairKit to recover.
        LogUtil.w( "SQLiteTrace onDatabaseCorrupted");

        // The path of the file Room opened, so the backup is looked up at this path plus "-mbak".
        String dbPath = db.getPath();

        // Load master info, for it to work.
        RepairKit.MasterInfo masterInfo = RepairKit.MasterInfo.load(dbPath + "-mbak", DatabaseManager.passphrase.getBytes(), null);
        // Without a readable backup the repair cannot run, so the method only logs and returns.
        if (masterInfo == null) {
            LogUtil.w( "master备份不存在或者损坏");
            return;
        }
        // Create a repair kit.
        RepairKit repairKit = new RepairKit(dbPath, DatabaseManager.passphrase.getBytes(), DatabaseManager.cipherSpec, masterInfo);

        // Create a database object.
        SQLiteDatabase dbChecked = SQLiteDatabase.openOrCreateDatabase(dbPath, DatabaseManager.passphrase.getBytes(), DatabaseManager.cipherSpec, null, null, 0);

        // Export data to target database.
        int nerr = repairKit.output(dbChecked, 0);
        if (nerr != 0) {
            LogUtil.w( "数据库恢复失败");
        } else {
            LogUtil.w( "数据库恢复成功");
        }

        // Frees the kit's resources and the target's connection whether recovery succeeded or not.
        repairKit.release();
        dbChecked.close();

    }
}
