/*
 * Stand-in for WCDB's com.tencent.wcdb.room.db.WCDBDatabase: the SupportSQLiteDatabase Room works
 * on, handing every call on to androidx.sqlite's framework database, plus the inner
 * com.tencent.wcdb.database.SQLiteDatabase over the same database.
 */
package com.tencent.wcdb.room.db

import androidx.sqlite.db.SupportSQLiteDatabase
import com.tencent.wcdb.database.SQLiteDatabase

class WCDBDatabase(delegate: SupportSQLiteDatabase) : SupportSQLiteDatabase by delegate {
    val innerDatabase: SQLiteDatabase = SQLiteDatabase(delegate)
}
