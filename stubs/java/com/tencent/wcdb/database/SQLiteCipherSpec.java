/*
 * Stand-in for WCDB's com.tencent.wcdb.database.SQLiteCipherSpec (the SQLCipher settings of an
 * encrypted database). The stand-in encrypts nothing, so the settings are taken and have no effect.
 */
package com.tencent.wcdb.database;

public class SQLiteCipherSpec {

    public SQLiteCipherSpec setPageSize(int pageSize) {
        return this;
    }

    public SQLiteCipherSpec setSQLCipherVersion(int version) {
        return this;
    }
}
