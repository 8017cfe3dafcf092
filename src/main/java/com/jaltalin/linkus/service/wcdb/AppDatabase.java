/*
 * Abstract database type that exposes the DAO for the conference table.
 */
package com.jaltalin.linkus.service.wcdb;

import androidx.room.RoomDatabase;

@SuppressWarnings("all")
public abstract class AppDatabase extends RoomDatabase {
    public abstract ConferenceDao getConferenceDao();
}
