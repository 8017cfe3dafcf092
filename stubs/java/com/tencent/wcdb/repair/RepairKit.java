/*
 * Stand-in for WCDB's com.tencent.wcdb.repair.RepairKit (recovery of a damaged database file),
 * without encryption. MasterInfo saves the schema of a database (its sqlite_master entries) to a
 * file and loads it back. output reads the damaged file at the kit's path table by table and copies
 * every row it can still read into the target database, creating the tables and indexes the target
 * lacks from the saved schema; it returns the number of tables it could not read to the end
 * (0 = all rows recovered, -1 = the file can't be opened).
 */
package com.tencent.wcdb.repair;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepairKit {
    private final String path;
    private final MasterInfo masterInfo;
    private android.database.sqlite.SQLiteDatabase source;

    public RepairKit(String path, byte[] key, SQLiteCipherSpec cipherSpec, MasterInfo masterInfo) {
        this.path = path;
        this.masterInfo = masterInfo;
    }

    public int output(SQLiteDatabase target, int flags) {
        try {
            source = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return -1;
        }
        int failed = 0;
        for (String[] entry : masterInfo.entries) {
            if ("table".equals(entry[0])) {
                createIfMissing(target, entry);
                if (!copyRows(target, entry[1])) {
                    failed++;
                }
            }
        }
        for (String[] entry : masterInfo.entries) {
            if (!"table".equals(entry[0])) {
                createIfMissing(target, entry);
            }
        }
        return failed;
    }

    private static void createIfMissing(SQLiteDatabase target, String[] entry) {
        try (Cursor cursor = target.rawQuery("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", new Object[]{entry[0], entry[1]})) {
            if (cursor.moveToFirst()) {
                return;
            }
        }
        target.execSQL(entry[3], null);
    }

    /**
     * Copies the rows of one table until the end or the first row that can't be read.
     */
    private boolean copyRows(SQLiteDatabase target, String table) {
        try (Cursor cursor = source.rawQuery("SELECT * FROM `" + table + "`", null)) {
            String[] columns = cursor.getColumnNames();
            String[] marks = new String[columns.length];
            Arrays.fill(marks, "?");
            String insert = "INSERT OR REPLACE INTO `" + table + "` (`" + String.join("`,`", columns) + "`) VALUES ("
                    + String.join(",", marks) + ")";
            while (cursor.moveToNext()) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values[i] = cursor.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values[i] = cursor.getBlob(i);
                            break;
                        default:
                            values[i] = null;
                    }
                }
                target.execSQL(insert, values);
            }
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public void release() {
        if (source != null) {
            source.close();
            source = null;
        }
    }

    /**
     * The schema of a database: its sqlite_master entries (type, name, table, SQL), less SQLite's
     * and Android's own tables.
     */
    public static class MasterInfo {
        final List<String[]> entries;

        MasterInfo(List<String[]> entries) {
            this.entries = entries;
        }

        public static boolean save(SQLiteDatabase db, String path, byte[] key) {
            JSONArray array = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT type, name, tbl_name, sql FROM sqlite_master WHERE sql IS NOT NULL"
                    + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
                while (cursor.moveToNext()) {
                    array.put(new JSONArray().put(cursor.getString(0)).put(cursor.getString(1))
                            .put(cursor.getString(2)).put(cursor.getString(3)));
                }
                Files.write(new File(path).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (SQLiteException | IOException e) {
                return false;
            }
        }

        /**
         * Null when the saved schema is missing or unreadable. With tables given, only those
         * tables and their indexes are kept.
         */
        public static MasterInfo load(String path, byte[] key, String[] tables) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                List<String[]> entries = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONArray item = array.getJSONArray(i);
                    String[] entry = {item.getString(0), item.getString(1), item.getString(2), item.getString(3)};
                    if (tables == null || Arrays.asList(tables).contains(entry[2])) {
                        entries.add(entry);
                    }
                }
                return new MasterInfo(entries);
            } catch (IOException | JSONException e) {
                return null;
            }
        }
    }
}
