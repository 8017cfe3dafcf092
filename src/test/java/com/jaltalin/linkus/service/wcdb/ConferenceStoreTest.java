/*
 * Checks the per-account conference database: after login the manager opens a database named after
 * the SN and extension, and its DAO inserts, reads and deletes rooms. Rooms keep their members as
 * a JSON string, built by members2JsonStr before insert and turned back into a list by string2List
 * after a read. A corruption notice then restores a dropped table.
 */
package com.jaltalin.linkus.service.wcdb;

import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.jaltalin.linkus.service.conference.vo.ConferenceMemberVo;
import com.jaltalin.linkus.service.conference.vo.ConferenceVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** One conference database per account, its DAO, and the repair on a corruption notice. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceStoreTest {
    private static ConferenceVo room(String id, String name) {
        ConferenceVo vo = new ConferenceVo();
        vo.setConferenceId(id);
        vo.setName(name);
        vo.setMemberList(Arrays.asList(new ConferenceMemberVo("1002", "1002"), new ConferenceMemberVo("1003", "1003")));
        vo.members2JsonStr();
        return vo;
    }

    @Test
    public void storesRoomsOfTheAccountAndRepairs() {
        Context ctx = start();
        login(ctx);
        AppDatabase db = DatabaseManager.getInstance().getDatabase();
        // One database for each SN and extension pair.
        String name = SN + "-" + EXT + "-yls-linkus";
        assertEquals(name, db.getOpenHelper().getDatabaseName());
        ConferenceDao dao = db.getConferenceDao();
        assertNotNull(dao.insertConference(room("7", "Weekly")));
        dao.insertConference(room("8", "Sales"));
        assertTrue(ctx.getDatabasePath(name).exists());

        ConferenceVo got = dao.getByConferenceId("7");
        assertEquals("Weekly", got.getName());
        got.string2List();
        // string2List rebuilds the members from the stored string in their original order.
        assertEquals("1003", got.getMemberList().get(1).getNumber());
        assertEquals(2, dao.getAllConferences().size());
        dao.deleteByConferenceId("7");
        assertNull(dao.getByConferenceId("7"));
        dao.deleteAllConferences();
        assertTrue(dao.getAllConferences().isEmpty());

        // damage: the table is gone; the notice rebuilds it from the schema saved at creation
        assertTrue(new File(ctx.getDatabasePath(name) + "-mbak").exists());
        // Dropping the table stands in for damage; the corruption callback is called directly, and
        // the insert after it proves the table was rebuilt.
        DatabaseManager.openDatabase.execSQL("DROP TABLE conference", null);
        DatabaseManager.openDatabase.getTraceCallback().onDatabaseCorrupted(DatabaseManager.openDatabase);
        dao.insertConference(room("9", "After"));
        assertEquals("After", dao.getByConferenceId("9").getName());
    }
}
