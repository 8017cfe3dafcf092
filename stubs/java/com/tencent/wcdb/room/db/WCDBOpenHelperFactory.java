/*
 * Stand-in for WCDB's com.tencent.wcdb.room.db.WCDBOpenHelperFactory (Room's open helper over an
 * encrypted WCDB database). It hands on to androidx.sqlite's framework open helper, without
 * encryption: the passphrase and cipher settings are taken and not applied, and android.database
 * checkpoints the write-ahead log itself. Room's callbacks receive each database as a WCDBDatabase,
 * and a corruption that the framework reports goes to the trace callback set on its inner database
 * (which repairs it) instead of the framework's default of deleting the file.
 */
package com.tencent.wcdb.room.db;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteTrace;

public class WCDBOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private boolean writeAheadLogging;

    public WCDBOpenHelperFactory passphrase(byte[] passphrase) {
        return this;
    }

    public WCDBOpenHelperFactory cipherSpec(SQLiteCipherSpec cipherSpec) {
        return this;
    }

    public WCDBOpenHelperFactory writeAheadLoggingEnabled(boolean enabled) {
        writeAheadLogging = enabled;
        return this;
    }

    public WCDBOpenHelperFactory asyncCheckpointEnabled(boolean enabled) {
        return this;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                        .name(configuration.name)
                        .callback(new Callback(configuration.callback))
                        .noBackupDirectory(configuration.useNoBackupDirectory)
                        .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
                        .build());
        helper.setWriteAheadLoggingEnabled(writeAheadLogging);
        return helper;
    }

    /**
     * Passes each framework database on to Room's callback as a WCDBDatabase (one per framework
     * database).
     */
    static final class Callback extends SupportSQLiteOpenHelper.Callback {
        private final SupportSQLiteOpenHelper.Callback delegate;
        private SupportSQLiteDatabase current;
        private WCDBDatabase database;

        Callback(SupportSQLiteOpenHelper.Callback delegate) {
            super(delegate.version);
            this.delegate = delegate;
        }

        private synchronized WCDBDatabase wrap(SupportSQLiteDatabase db) {
            if (current != db) {
                current = db;
                database = new WCDBDatabase(db);
            }
            return database;
        }

        @Override
        public void onConfigure(SupportSQLiteDatabase db) {
            delegate.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            delegate.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            delegate.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            delegate.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            delegate.onOpen(wrap(db));
        }

        @Override
        public void onCorruption(SupportSQLiteDatabase db) {
            WCDBDatabase database = wrap(db);
            SQLiteTrace trace = database.getInnerDatabase().getTraceCallback();
            if (trace != null) {
                trace.onDatabaseCorrupted(database.getInnerDatabase());
            } else {
                delegate.onCorruption(database);
            }
        }
    }
}
