/*
 * Abstract database type that exposes the DAO for the conference table.
 */
package com.jaltalin.linkus.service.wcdb;

import unnamed.vj0;

@SuppressWarnings("all")
public abstract class AppDatabase extends vj0 {
    public abstract ConferenceDao getConferenceDao();
}
