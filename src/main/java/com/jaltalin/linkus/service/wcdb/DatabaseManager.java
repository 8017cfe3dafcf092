/*
 * Lazily builds one encrypted Room database for the logged-in account, using WCDB for the
 * encryption. It keeps that database, the passphrase, the cipher settings and the raw opened
 * database in static fields, which OpenCallback and RepairTrace also read. appContext and
 * passphrase must be set before getDatabase first builds the database. After that, every call
 * returns the same instance.
 */
package com.jaltalin.linkus.service.wcdb;

import android.content.Context;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.room.db.WCDBOpenHelperFactory;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;

public class DatabaseManager {
    public static volatile DatabaseManager instance;
    public static AppDatabase database;
    public static Context appContext;

    //数据库加密密码
    public static String passphrase;
    /**
     * Shared by the Room open helper and by the repair code, so both read the file with the same
     * page size and SQLCipher format.
     */
    public static final SQLiteCipherSpec cipherSpec = new SQLiteCipherSpec().setPageSize(1024)
            .setSQLCipherVersion(3);

    /**
     * Set by OpenCallback.onOpen to the inner WCDB database each time Room opens the file.
     */
    public static SQLiteDatabase openDatabase;

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Provide room database instance api
     *
     * @return room database instance
     */
    public synchronized AppDatabase getDatabase() {
        // Builds only once, and only after login with a context already set; otherwise it returns
        // whatever is stored, which may still be null.
        if (database == null && YlsLoginManager.getInstance().isLoginEd() && appContext != null) {
            String sn = YlsLoginManager.getInstance().getLoginResultVo().getSn();
            String myExtension = YlsLoginManager.getInstance().getMyExtension();
            LogUtil.w( "getDbName sncode=%s", sn);
            // One file per server serial and extension, e.g. sn "ABC" and extension "1001" give
            // "ABC-1001-yls-linkus"; an empty sn yields no name.
            String db = TextUtils.isEmpty(sn) ? null : sn + "-" + myExtension + "-yls-linkus";
            LogUtil.w( "DBManager DbName=%s", db);
            // Without a name the session is ended through logoutEnd and the still-unset database,
            // null, is returned.
            if (TextUtils.isEmpty(db)) {
                LogUtil.w( "dbName or context is NULL!!!!");
                if (null != appContext) {
                    YlsLoginManager.getInstance().logoutEnd(appContext);
                }
                return database;
            }
            // WAL is enabled both on Room and on the WCDB factory. The callback saves the repair
            // backup under the file's path plus "-mbak", where RepairTrace later loads it.
            database = Room.databaseBuilder(appContext, AppDatabase.class , db)
                    .allowMainThreadQueries()
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .openHelperFactory(
                            new WCDBOpenHelperFactory()
                                    .passphrase(passphrase.getBytes())
                                    .cipherSpec(cipherSpec)
                                    .writeAheadLoggingEnabled(true)
                                    .asyncCheckpointEnabled(true))
                    .addCallback(new OpenCallback(this, db))
                    .build();
        }
        return database;
    }

}
