/*
 * Drives conference rooms end to end as an SDK caller would: each test logs in, clears any room,
 * call or linked id left over, then starts rooms through YlsConferenceManager and feeds native
 * callbacks (incoming calls, code 3001 status events, a reconnect) back in as the native library
 * would. Results are read two ways: from the native room's member string returned by info, and
 * from the manager's current and saved ConferenceVo objects. The seen list collects, in arrival
 * order, each conference notice with the member list it could read at that moment, plus the name
 * of each ActionCallback method called. Assertions can therefore check both the order of notices
 * and the state each one saw.
 */
package com.jaltalin.linkus.service.conference;

import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.nativecode.YlsConference;
import com.jaltalin.linkus.nativecode.YlsLogin;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.ConferenceCallback;
import com.jaltalin.linkus.service.conference.vo.ConferenceMemberVo;
import com.jaltalin.linkus.service.conference.vo.ConferenceVo;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.SoundManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Conference rooms through YlsConferenceManager, the native rooms and the conference store; the test is the SDK's caller. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceRoomTest {
    /**
     * A singleton shared by every test, so reset clears its current room and task before each use.
     */
    private final YlsConferenceManager conf = YlsConferenceManager.getInstance();
    private YlsCallManager calls;
    /**
     * JUnit makes a new instance of the class for each test, so this list starts empty; reset
     * never clears it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** No room, call or linked id left from another test; the caller's callbacks record what they are told. */
    private void reset(Context ctx) {
        drain();
        calls = YlsCallManager.getInstance(); // SdkTestSupport.start() makes a new one
        // With no current room, member actions answer -5000, as the member test checks first.
        conf.setConferenceVo(null);
        conf.conferenceTask = null;
        calls.setCallList(new LinkedList<>());
        calls.linkedIdList = new ArrayList<>();
        SoundManager.getInstance().stopPlay();
        // Each status notice is recorded with the current room's members as they are when the
        // callback runs, so the expected strings show the list after the manager applied the
        // event.
        conf.setConferenceCallback(ctx, new ConferenceCallback() {
            @Override public void onConferenceStatusChange(String id, String number, int status) {
                seen.add(id + " " + number + " " + status + " " + members(conf.getConferenceVo()));
            }
            @Override public void onConferenceException(ConferenceVo vo) {
                seen.add("exception " + (vo == null ? null : vo.getConferenceId()));
            }
        });
        // A dynamic proxy answers every ActionCallback method and records only its name, so tests
        // can wait for names such as onNewCall without building the arguments.
        calls.setActionCallback((ActionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActionCallback.class}, (p, m, a) -> { seen.add(m.getName()); return null; }));
    }

    /**
     * Tests that must run without a login call start and reset themselves instead of this.
     */
    private Context begin() {
        Context ctx = start();
        login(ctx);
        reset(ctx);
        return ctx;
    }

    /** The caller sets the room it is about to start (host EXT, unnamed), then starts it. */
    private Outcome<Object> startRoom(Context ctx, String name, String... members) {
        // The room is made current before the start, so it carries the host EXT while the start
        // runs; the third case of the host test ends this same current room before its start has
        // finished.
        ConferenceVo vo = new ConferenceVo();
        vo.setAdmin(EXT);
        List<ConferenceMemberVo> list = new ArrayList<>();
        for (String m : members) list.add(new ConferenceMemberVo(m, m));
        vo.setMemberList(list);
        conf.setConferenceVo(vo);
        Outcome<Object> out = new Outcome<>();
        // The Outcome records a value or a failure code when the callback fires; await returns
        // once it has, whether the start succeeded or not.
        conf.startConference(ctx, name, members, out);
        await("start", () -> out.done);
        return out;
    }

    private static String info(String id) {
        // Returns the native room's member string, entries such as 1002:0:4 joined by '-'; the
        // tests read number and status first, and see the third field drop from 4 to 3 when a
        // member is muted.
        return (String) YlsConference.getConferenceInfoBlock(id, "yes").getObject();
    }

    /** "number:status" of each member, "m" when muted, placeholders left out. */
    private static String members(ConferenceVo vo) {
        StringBuilder s = new StringBuilder();
        // Entries with an empty number are skipped, and a null room gives an empty string, so the
        // callback can record a notice even when no room is current.
        for (ConferenceMemberVo m : vo == null ? new ArrayList<ConferenceMemberVo>() : vo.getMemberList())
            if (!m.getNumber().isEmpty()) s.append(s.length() > 0 ? " " : "").append(m.getNumber()).append(':').append(m.getStatus()).append(m.isMute() ? "m" : "");
        return s.toString();
    }

    /** The PBX calls this phone into a room, as the native library announces it. */
    private static void invite(Context ctx, int callId, String confId, String linkedId, String confinfo, String memberStr) {
        // The caller is always 1002 "Alice"; confinfo's k0 and k2 become the saved room's admin
        // and name, so k0=1002&k1=x&k2=Sales gives admin 1002 and name Sales in the invite test.
        YlsCall.onNewCallComing(ctx, "1002", "Alice", callId, confId, confinfo, memberStr, "trunk", 0, linkedId, 0L, 30, 0, "");
    }

    private static void event(Context ctx, String id, String number, int status) {
        // Raises native event 3001, whose JSON carries the room id, the member number and the
        // status; the manager applies it and calls onConferenceStatusChange.
        YlsBase.onSdkEventCode(ctx, 3001, 0, "{\"conferenceId\":\"" + id + "\",\"number\":\"" + number + "\",\"status\":" + status + "}");
    }

    @Test
    public void startChecksNameMembersAndConnectionThenSavesTheRoom() {
        // No login here, only reset, so each refusal below that is not -2000 comes from a check
        // made before the login check.
        Context ctx = start();
        reset(ctx);
        String[] two = {"1002", "1003"};
        // Refused with -3000 although logged out, so the name is checked before the connection and
        // the login.
        assertEquals(Integer.valueOf(-3000), startRoom(ctx, "\u4f1a".repeat(22), two).failed); // 66 UTF-8 bytes
        assertEquals(Integer.valueOf(-4000), startRoom(ctx, "a&b", two).failed);
        assertEquals(Integer.valueOf(-8000), startRoom(ctx, "Weekly").failed);
        // Ten members, all of them null, already fail on the count before any member is read; nine
        // members plus one invite hit the same -7000 in the member test.
        assertEquals(Integer.valueOf(-7000), startRoom(ctx, "Weekly", new String[10]).failed);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the answer is -1000, ahead of the login check; the network is put
        // back so the next case reaches that check and, still logged out, gets -2000.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(-1000), startRoom(ctx, "Weekly", two).failed);
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(Integer.valueOf(-2000), startRoom(ctx, "Weekly", two).failed);

        login(ctx);
        Outcome<Object> out = startRoom(ctx, "Weekly", two);
        assertEquals("1", out.value);
        // The host 1001 (EXT) is in the native room with status 1, and the two invited members
        // with status 0.
        assertEquals("1001:1:4-1002:0:4-1003:0:4", info("1"));
        assertEquals("1", conf.getConferenceVo().getConferenceId());
        // Unlike the native string, the stored record lists only the invited members 1002 and
        // 1003, without the host.
        ConferenceVo saved = conf.getConferenceVoById("1");
        assertEquals("Conference", saved.getName()); // the room was set unnamed
        assertEquals("1002:0 1003:0", members(saved));
    }

    @Test
    public void hostEndsTheRoomAndHangsUpAMemberOnlyHangsUp() {
        Context ctx = begin();
        // The start makes this room current with EXT as admin, which marks this user as host when
        // the room is ended.
        String id = (String) startRoom(ctx, "Weekly", "1002").value;
        // The host's own call leg is announced as call 7, so endConferenceBlock has a call to hang
        // up.
        invite(ctx, 7, id, "L7", "k0=1001&k1=x&k2=Weekly", info(id)); // the host's own leg
        await("host's call", () -> seen.contains("onNewCall"));
        Outcome<Object> ended = new Outcome<>();
        conf.endConferenceBlock(ctx, 7, conf.getConferenceVo(), ended);
        // Waiting for an empty call list as well as the outcome checks that the hang-up itself
        // finished.
        await("ended", () -> ended.done && calls.getCallList().isEmpty());
        assertNull(ended.failed);
        // -1 from the native lookup means the room no longer exists; a running room answers 0, as
        // the member case shows.
        assertEquals(-1, YlsConference.getConferenceInfoBlock(id, "yes").getCode());
        assertNull(conf.getConferenceVo());

        // A second room is started straight through the native layer, then described to the
        // manager with admin 1002, so this user is only a member of it.
        String other = (String) YlsConference.startConferenceBlock("Sales", new String[]{"1003"}).getObject();
        ConferenceVo theirs = new ConferenceVo();
        theirs.setConferenceId(other);
        theirs.setAdmin("1002");
        invite(ctx, 8, other, "L8", "k0=1002&k1=x&k2=Sales", info(other));
        await("member's call", () -> calls.findInCallVoByCallId(8) != null);
        Outcome<Object> left = new Outcome<>();
        // Ending with a room whose admin is someone else only hangs up call 8.
        conf.endConferenceBlock(ctx, 8, theirs, left);
        await("left", () -> left.done && calls.getCallList().isEmpty());
        assertNull(left.failed);
        assertEquals(0, YlsConference.getConferenceInfoBlock(other, "yes").getCode()); // still running

        ConferenceVo room = new ConferenceVo();
        room.setAdmin(EXT);
        // This room has no members and no name; it is made current so the end below targets the
        // room the start is creating.
        conf.setConferenceVo(room);
        Outcome<Object> started = new Outcome<>(), stopped = new Outcome<>();
        // startConference returns before its callback, so the end that follows is issued while the
        // start is still in flight; no call has id 9.
        conf.startConference(ctx, "Daily", new String[]{"1004"}, started);
        conf.endConferenceBlock(ctx, 9, conf.getConferenceVo(), stopped); // while the start still runs
        await("started and ended", () -> started.done && stopped.done);
        assertNull(stopped.failed);
        // The end still removed the room that the start went on to create.
        assertEquals(-1, YlsConference.getConferenceInfoBlock((String) started.value, "yes").getCode());
    }

    @Test
    public void memberActionsCheckTheHostAndReachTheRoom() {
        Context ctx = begin();
        // reset left no current room, so kick and invite answer -5000.
        assertEquals(-5000, conf.kickConferenceMemberBlock("1", "1002").getCode());
        assertEquals(-5000, conf.inviteConferenceMemberBlock("1", "1002").getCode());
        ConferenceVo theirs = new ConferenceVo();
        theirs.setAdmin("1002");
        conf.setConferenceVo(theirs);
        // With a current room hosted by 1002, mute and mute-all answer -6000 for this user.
        assertEquals(-6000, conf.muteConferenceMemberBlock("1", "1003", true).getCode());
        assertEquals(-6000, conf.muteAllConferenceMemberBlock("1", "1003", true).getCode());
        // Nine members plus the one being invited make ten, the count that failed a start with
        // -7000; invite returns that same code here even though this user is not the host.
        for (int i = 0; i < 9; i++) theirs.getMemberList().add(new ConferenceMemberVo("20" + i, "20" + i));
        conf.setConferenceVo(theirs);
        assertEquals(-7000, conf.inviteConferenceMemberBlock("1", "1004").getCode()); // full

        String id = (String) startRoom(ctx, "Weekly", "1002", "1003").value;
        // Each action returns 0 at once and the native room changes afterwards, so every action is
        // followed by a wait on the member string.
        assertEquals(0, conf.inviteConferenceMemberBlock(id, "1004").getCode());
        await("invited", () -> info(id).contains("1004:0:4"));
        assertEquals(0, conf.kickConferenceMemberBlock(id, "1002").getCode());
        // A kicked member stays in the room with status 2, and re-inviting sets it back to 0.
        await("kicked", () -> info(id).contains("1002:2:4"));
        assertEquals(0, conf.reInviteConferenceMemberBlock(id, "1002").getCode());
        await("re-invited", () -> info(id).contains("1002:0:4"));
        assertEquals(0, conf.muteConferenceMemberBlock(id, "1003", true).getCode());
        await("muted", () -> info(id).contains("1003:0:3"));
        assertEquals(0, conf.muteAllConferenceMemberBlock(id, EXT, true).getCode());
        // Mute-all by the host turns every other member's third field to 3 and leaves the host's
        // at 4.
        await("all muted", () -> info(id).equals("1001:1:4-1002:0:3-1003:0:3-1004:0:3"));
        assertEquals(0, conf.returnConferenceBlock(id, EXT).getCode());
        // An id with no room gives -1, like the native lookup for a missing room.
        assertEquals(-1, conf.returnConferenceBlock("99", EXT).getCode());
    }

    @Test
    public void memberStatusEventsUpdateTheRoomAndReachTheCaller() {
        Context ctx = begin();
        String id = (String) startRoom(ctx, "Weekly", "1002", "1003").value;
        // Pairs of number and status: 1004 joins with 0 then 1, 1002 goes to 3 then 4, 1003 to 5
        // then 6, and 1004 leaves with 2.
        int[][] events = {{1004, 0}, {1004, 1}, {1002, 3}, {1002, 4}, {1003, 5}, {1003, 6}, {1004, 2}};
        for (int[] e : events) event(ctx, id, "" + e[0], e[1]);
        event(ctx, "99", EXT, 1); // this user in a room that isn't current
        // Seven notices for the current room, then two for room 99 (an exception notice with no
        // room, then the status notice itself), make nine.
        await("events", () -> seen.size() == 9);
        // Status 3 marks the member muted and 4 clears it again; status 2 drops 1004 from the
        // current list; the room 99 notice still shows the current room's members, since it does
        // not replace the current room.
        assertEquals(Arrays.asList(
                id + " 1004 0 1002:0 1003:0 1004:0",
                id + " 1004 1 1002:0 1003:0 1004:1",
                id + " 1002 3 1002:3m 1003:0 1004:1",
                id + " 1002 4 1002:4 1003:0 1004:1",
                id + " 1003 5 1002:4 1003:5 1004:1",
                id + " 1003 6 1002:4 1003:6 1004:1",
                id + " 1004 2 1002:4 1003:6",
                "exception null", "99 1001 1 1002:4 1003:6"), seen);
        assertEquals("1004:1 1002:4 1003:6", members(conf.getConferenceVoById(id))); // the history keeps who left, first
    }

    @Test
    public void reconnectRebuildsTheMembersFromTheRoom() {
        Context ctx = begin();
        String id = (String) startRoom(ctx, "Weekly", "1002", "1003").value;
        conf.getConferenceVo().setInMeeting(1); // joined, as answering the room's call marks it
        // Changed only on the native side, so the manager's copy is out of date until the
        // reconnect refreshes it.
        YlsConference.kickConferenceMemberBlock(id, "1002"); // the room moves on while the phone is away
        YlsConference.muteConferenceMemberBlock(id, "1003", true);
        YlsLogin.asyncLoginWithCacheInfo(NetWorkUtil.getNetWorkType(ctx)); // reconnect: event 1002
        await("refresh", () -> seen.size() == 2);
        // The refresh first reports an exception for the current room, then a status notice for
        // the host; the rebuilt list now holds the host 1001 and takes 1002's status 2 and 1003's
        // mute from the room.
        assertEquals(Arrays.asList("exception " + id, id + " 1001 1 1001:1 1002:2 1003:0m"), seen);
        // The joined flag set earlier is still 1 in the saved record after the rebuild.
        assertEquals(1, conf.getConferenceVoById(id).getInMeeting());
    }

    @Test
    public void conferenceInviteRingsAndMergesWithItsPush() throws Exception {
        Context ctx = begin();
        // Room 3, hosted by 1002, with the native string listing this phone before the host.
        invite(ctx, 5, "3", "L1", "k0=1002&k1=x&k2=Sales", "1001:0:4-1002:1:3");
        await("ringing", () -> seen.contains("onNewCall"));
        InCallVo call = calls.getCallList().getFirst();
        // Call id, room id, and call state 3 while the call rings.
        assertEquals(Arrays.asList(5, "3", 3), Arrays.asList(call.getCallId(), call.getConfId(), call.getCallState()));
        assertEquals(101, SoundManager.currentPlayType);
        ConferenceVo room = conf.getConferenceVoById("3");
        // From 1001:0:4-1002:1:3 the saved room puts the admin 1002 first, marks it muted from its
        // third field 3, and records this phone, 1001, with status 1.
        assertEquals(Arrays.asList("Sales", "1002", "1002:1m 1001:1"), Arrays.asList(room.getName(), room.getAdmin(), members(room)));

        // The ringing call is cleared so the push below makes the only call.
        calls.setCallList(new LinkedList<>());
        seen.clear();
        // A push for a conference creates a placeholder call with id -1 and room id PushConference
        // before any native invite arrives.
        calls.handlerPushMessage(ctx, new JSONObject().put("text", "You have a new call!").put("title", "Conference")
                .put("Name", "1003").put("Linkedid", "L2"));
        await("push", () -> seen.contains("onNewCall"));
        assertEquals(Arrays.asList(-1, "PushConference"), Arrays.asList(calls.getFirstCall().getCallId(), calls.getFirstCall().getConfId()));
        seen.clear();
        // An invite with the push's linked id L2 takes over that placeholder: the list keeps one
        // call, now call 6 in room 4.
        invite(ctx, 6, "4", "L2", "k0=1003&k1=x&k2=Ops", "1003:1:4-1001:0:4");
        await("late invite", () -> seen.contains("onNewCall"));
        assertEquals(1, calls.getCallList().size());
        assertEquals(Arrays.asList(6, "4", 3), Arrays.asList(calls.getFirstCall().getCallId(), calls.getFirstCall().getConfId(), calls.getFirstCall().getCallState()));
        assertEquals("Ops", conf.getConferenceVoById("4").getName());
        calls.setCallList(new LinkedList<>());
        seen.clear();
        invite(ctx, 9, "5", "L3", "k0=&k1=x&k2=HR", "1004:1:4-1001:0:4"); // no admin named
        await("no admin", () -> seen.contains("onNewCall"));
        // An empty k0 still saves the room under its name.
        assertEquals("HR", conf.getConferenceVoById("5").getName());
    }

    @Test
    public void historyListsAndDeletesRooms() throws Exception {
        Context ctx = begin();
        String first = (String) startRoom(ctx, "Weekly", "1002").value;
        Thread.sleep(5); // a later update time
        String second = (String) startRoom(ctx, "Sales", "1003").value;
        List<ConferenceVo> list = conf.getConferenceList();
        // The list is ordered newest first, which is why the second room needs a later update
        // time.
        assertEquals(Arrays.asList(second, first), Arrays.asList(list.get(0).getConferenceId(), list.get(1).getConferenceId()));
        assertEquals("1002:0", members(conf.getConferenceVoById(first)));
        // Deleting one log removes it from the store and from the manager's in-memory
        // conferenceList, which keeps the other room.
        conf.deleteConferenceLog(first);
        assertNull(conf.getConferenceVoById(first));
        assertEquals(1, conf.conferenceList.size());
        conf.deleteAllConferenceLog();
        assertTrue(conf.getConferenceList().isEmpty());
    }
}
