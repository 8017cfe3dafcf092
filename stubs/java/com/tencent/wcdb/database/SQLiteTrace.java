/*
 * Stand-in for WCDB's com.tencent.wcdb.database.SQLiteTrace: the tracer a database reports to.
 * The stand-in reports only corruption (see WCDBOpenHelperFactory).
 */
package com.tencent.wcdb.database;

import java.util.List;

public interface SQLiteTrace {
    void onSQLExecuted(SQLiteDatabase db, String path, int tag, long elapsed);

    void onConnectionObtained(SQLiteDatabase db, String path, long elapsed, boolean contentious);

    void onConnectionPoolBusy(SQLiteDatabase db, String path, List<String> connections, String reason);

    void onDatabaseCorrupted(SQLiteDatabase db);
}
