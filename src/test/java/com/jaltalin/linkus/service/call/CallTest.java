/*
 * Drives YlsCallManager through whole calls under Robolectric, with the test playing the PBX and
 * the far end. Each test starts from SdkTestSupport.start with fresh recording callbacks, logs in
 * where it needs to, then feeds in the events the native library would send: YlsCall and YlsBase
 * callbacks and push JSON. It waits on the strings Calls records, such as state 5 7 200 for
 * status, call id and code. In these tests status 5 with 200 follows an answer and status 6
 * follows the end of a call, its code telling how it ended.
 */
package com.jaltalin.linkus.service.call;

import static com.jaltalin.linkus.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.service.cdr.YlsCallLogManager;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SoundManager;
import com.jaltalin.linkus.yls.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Calls and the call log through YlsCallManager, the call-state handlers and the native stand-in; the test plays the far end. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Context ctx;
    private YlsCallManager sdk;
    private Calls calls;
    /**
     * JUnit makes a new instance for each test, so each test's answered calls get ids 21, 22 and
     * so on, clear of the literal ids used elsewhere.
     */
    private int lastId = 20;

    @Before
    public void setUp() {
        ctx = start();
        listen(); // the app's SdkCallback, if any, stays out of these calls
        sdk = YlsCallManager.getInstance();
        calls = calls();
    }

    /**
     * Matches a whole recorded string, so the status, call id and code must all agree.
     */
    private void awaitSeen(String event) {
        await(event, () -> calls.seen.contains(event));
    }

    /** The far end changes the state of a call (the library's onCallStateChange). */
    private void far(InCallVo call, int status, int code) {
        // The call's id, number and SIP call id go into the SipStatusVo so the SDK can match the
        // change to that call.
        YlsCall.onCallStateChange(new SipStatusVo(ctx, call.getCallId(), call.getCallNumber(), status, code, "", call.getSipCallId(), 0, "", "", null));
    }

    /** Dials as the app does (its outgoing entry first) and waits until the far end rings. */
    private InCallVo dial(String number) {
        InCallVo call = new InCallVo("", number, "");
        call.setCallOut(true);
        sdk.getCallList().add(call);
        sdk.makeNewCall(number, false);
        // The call id is read from the entry added above, so the wait also expects the SDK to give
        // that same object its id before the far end's 180 arrives.
        await("ringing " + number, () -> call.getCallId() > 0 && calls.seen.contains("state 3 " + call.getCallId() + " 180"));
        return call;
    }

    /** A call from number, rung by the PBX and answered here. */
    private InCallVo answered(String number) {
        int id = ++lastId;
        // The linked id is L plus the call id and the timestamp is the id itself, so every call
        // rung here is distinct.
        ring(ctx, id, number, "L" + id, id);
        // Answering is held back until the SDK has an entry for the id.
        await("ringing " + id, () -> sdk.findInCallVoByCallId(id) != null);
        sdk.answerCall(id);
        awaitSeen("state 5 " + id + " 200");
        return sdk.findInCallVoByCallId(id);
    }

    /** The leg this phone just dialled beside its calls, once the far end rings. */
    private InCallVo newLeg(int legs) {
        // Expects getFirstCall to return the newest leg, and waits until both the leg count and
        // that leg's 180 are seen.
        await("leg " + legs, () -> sdk.getCallListCount() == legs && calls.seen.contains("state 3 " + sdk.getFirstCall().getCallId() + " 180"));
        return sdk.getFirstCall();
    }

    private static JSONObject push(String text, String title, String linkedId, long timestamp) throws JSONException {
        return new JSONObject().put("text", text).put("title", title).put("Linkedid", linkedId).put("starttimestamp", timestamp);
    }

    /** The device's default ringtone, its ring volume up. */
    private Uri defaultRingtone() {
        // The incoming-call test makes this same URI fail to open, so it must match the one
        // registered here.
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        Settings.System.putString(ctx.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return tone;
    }

    private String log() {
        // Up to ten records, newest first, each as caller or else callee plus status, e.g. 1003
        // callout.
        return YlsCallLogManager.getInstance().getCdrList(10).stream()
                .map(c -> (c.getCaller() != null ? c.getCaller() : c.getCallee()) + " " + c.getStatus()).collect(Collectors.joining(", "));
    }

    @Test
    public void dialRingsTheFarEndWhenRegisteredElseGivesUpWith503AfterTheRetries() {
        login(ctx);
        InCallVo call = dial("1002");
        assertTrue(calls.seen.contains("state 1 " + call.getCallId() + " 100"));
        far(call, 6, 486); // the far end is busy: the busy tone, then onFinishCall when it ends
        SoundManager sound = SoundManager.getInstance();
        // The busy tone is known to be playing once its player has a completion listener.
        await("busy tone", () -> sound.mediaPlayer != null && shadowOf(sound.mediaPlayer).getOnCompletionListener() != null);
        assertEquals(R.raw.busy, shadowOf(sound.mediaPlayer).getSourceResId());
        // The call isn't reported finished while the busy tone is still playing.
        assertFalse(calls.seen.contains("finish"));
        await("finish", () -> {
            // Each poll moves the main looper's clock 50 ms, enough for the 100 ms sounds set up
            // by start to complete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return calls.seen.contains("finish");
        });
        sdk.unRegisterSip();
        long t0 = SystemClock.uptimeMillis();
        sdk.makeNewCall("1003", false);
        await("503", () -> {
            // Polls move the clock 500 ms at a time so the retries' delays pass on the looper's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return calls.seen.contains("state 6 -1 503");
        });
        assertTrue(SystemClock.uptimeMillis() - t0 >= 6000); // three retries 2 s apart
        assertEquals("1003 callout, 1002 callout", log()); // one record per dial, newest first
    }

    @Test
    public void incomingCallsRingWaitOrAreAnsweredBusy() {
        // Before login, call waiting can't be set and gives -2000.
        assertEquals(-2000, sdk.setSupportCallWaiting(ctx, true));
        login(ctx);
        ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, defaultRingtone()), new IOException("gone")); // it can't be opened
        ring(ctx, 7, "1005", "L7", 7);
        awaitSeen("new");
        // The phone goes into ringtone mode even though the ringtone can't be opened.
        assertEquals(AudioManager.MODE_RINGTONE, ctx.getSystemService(AudioManager.class).getMode());
        sdk.answerCall(7);
        awaitSeen("state 5 7 200");
        // Answering stops the ring, leaving no sound type playing.
        assertEquals(-1, SoundManager.currentPlayType);
        assertEquals(0, sdk.setSupportCallWaiting(ctx, true));
        ring(ctx, 8, "1006", "L8", 8);
        awaitSeen("waiting");
        assertEquals(R.raw.call_waiting, shadowOf(SoundManager.getInstance().mediaPlayer).getSourceResId());
        ring(ctx, 9, "1007", "L9", 9); // a third call can't wait
        awaitSeen("state 6 9 486");
        // Rejecting the waiting call as busy ends it with 486.
        sdk.answerBusy(ctx, 8);
        awaitSeen("state 6 8 486");
        sdk.hangUpCall(ctx, 7);
        awaitSeen("state 6 7 200");
        assertFalse(sdk.isInCall());
        // Only two records: the third call, refused with 486, leaves none.
        assertEquals("1006 noanswer, 1005 answer", log());
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without a network, setting call waiting gives -1000.
        assertEquals(-1000, sdk.setSupportCallWaiting(ctx, false));
    }

    @Test
    public void aPushAnnouncedCallAnsweredEarlyIsAnsweredWhenItsInviteArrives() throws JSONException {
        login(ctx);
        defaultRingtone();
        // The push announces the call before any SIP invite; video and doorpreview are expected on
        // the placeholder entry it creates.
        sdk.handlerPushMessage(ctx, push("You have a new call!", "1008", "1700000000.8", 1700000000L)
                .put("video", 1).put("doorpreview", "rtsp://door/1"));
        awaitSeen("new");
        assertTrue(SoundManager.getInstance().ringtone.isPlaying());
        SoundManager.getInstance().startPlay(ctx, 101); // asked to ring again, it rings on
        assertTrue(SoundManager.getInstance().ringtone.isPlaying());
        InCallVo placeholder = sdk.getFirstCall();
        assertEquals(-1, placeholder.getCallId());
        assertEquals(Arrays.asList(1, "rtsp://door/1"), Arrays.asList(placeholder.getVideoStatus(), placeholder.getPreviewStatus()));
        // The placeholder has no SIP call yet, so answering it early is reported as state 0 with
        // id -1.
        sdk.answerCall(-1);
        awaitSeen("state 0 -1 200");
        // The invite carries the push's linked id and timestamp, so the SDK is expected to fold it
        // into the placeholder and answer it, not add a second call.
        ring(ctx, 12, "1008", "1700000000.8", 1700000000L);
        awaitSeen("state 5 12 200");
        assertEquals(Arrays.asList(placeholder), sdk.getCallList());
        assertEquals(12, placeholder.getCallId());
        sdk.hangUpCall(ctx, 12);
        awaitSeen("state 6 12 200");
        assertEquals("1008 answer", log()); // one record for the call
    }

    @Test
    public void theLinkedIdListDropsItsOldestEntryWhenFull() {
        // Inserts MAX_LINKED + 1 entries; L0, the oldest, is dropped and an unknown id reads 0.
        // L99 is checked as kept, so this relies on MAX_LINKED being at least 99.
        for (int i = 0; i <= YlsCallManager.MAX_LINKED; i++) sdk.updateLinkedState("L" + i, i, 3);
        assertEquals(YlsCallManager.MAX_LINKED, sdk.linkedIdList.size());
        assertEquals(0, sdk.getLinkedState("L0"));
        assertEquals(3, sdk.getLinkedState("L99"));
    }

    @Test
    public void missedCallsEndTheirRingAndMarkTheLogByLinkedId() throws JSONException {
        login(ctx);
        sdk.handlerPushMessage(ctx, push("You have a new call!", "1009", "1700000001.9", 1700000001L));
        awaitSeen("new");
        // A Missed Call push with the same linked id ends the ringing placeholder, reported as
        // both missed and finish.
        sdk.handlerPushMessage(ctx, push("Missed Call", "1009", "1700000001.9", 1700000001L));
        awaitSeen("missed 1009");
        assertTrue(calls.seen.contains("finish"));
        assertFalse(sdk.isInCall());
        // Cleared so the next waits can only see new events.
        calls.seen.clear();
        ring(ctx, 13, "1010", "L13", 13);
        awaitSeen("new");
        far(sdk.getFirstCall(), 6, 487); // the caller gives up
        awaitSeen("finish");
        // Until the missed-call status arrives, the record's status is empty.
        assertEquals("1010 ", log().split(", ")[0]);
        // The status names the call by its linked id L13, and the test expects it to mark that
        // record noanswer and report the missed call.
        YlsBase.onMissCallStatus(ctx, "1010", "L13", "no", 13, "");
        assertTrue(calls.seen.contains("missed 1010"));
        assertEquals("1010 noanswer", log().split(", ")[0]);
        calls.seen.clear();
        sdk.handlerPushMessage(ctx, push("You have a new call!", "1012", "1700000002.1", 1700000002L));
        awaitSeen("new");
        List<InCallVo> others = Arrays.asList(new InCallVo(30, "1013"), new InCallVo(31, "1014"));
        sdk.getCallList().addAll(others); // the placeholder isn't the list's only entry
        sdk.handlerPushMessage(ctx, push("Missed Call", "1012", "1700000002.1", 1700000002L));
        awaitSeen("missed 1012");
        // Only the placeholder is removed; the other entries stay in order.
        assertEquals(others, sdk.getCallList());
    }

    @Test
    public void aConnectedCallHoldsMutesRecordsCarriesDtmfAndReportsItsQuality() {
        login(ctx);
        InCallVo call = answered("1011");
        sdk.holdCall(call);
        assertEquals("0", sdk.getCallQuality().getRxLevel()); // nothing heard on hold
        // Recording a held call gives 2; below, a null call gives 1, a connected call 0 and any
        // call after logout 3.
        assertEquals(2, sdk.record(call));
        sdk.unHoldCall(ctx, call);
        assertNotEquals("0", sdk.getCallQuality().getRxLevel());
        sdk.mute(call);
        assertTrue(call.isMute());
        assertEquals("0", sdk.getCallQuality().getTxLevel());
        sdk.mute(call);
        assertNotEquals("0", sdk.getCallQuality().getTxLevel());
        assertEquals(1, sdk.record(null));
        assertEquals(0, sdk.record(call));
        // Event code 20048 with the call's SIP call id in callee_sip_callid is expected to set
        // that call's recording flag.
        YlsBase.onSdkEventCode(ctx, 20048, 0, "{\"record_status\":\"recording\",\"callee_sip_callid\":\"" + call.getSipCallId() + "\"}");
        await("recording", call::isRecord);
        assertEquals(0, sdk.sendDtmf(call.getCallId(), "5"));
        YlsCall.onDtmfChange(ctx, call.getCallId(), "*");
        assertTrue(calls.seen.contains("dtmf *"));
        assertEquals(R.raw.dtmf_star, shadowOf(SoundManager.getInstance().mediaPlayer).getSourceResId());
        // Kept so the check after the next key can see this player released.
        MediaPlayer star = SoundManager.getInstance().mediaPlayer;
        YlsCall.onDtmfChange(ctx, call.getCallId(), "#");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(star).getState()); // the last key's player is released
        YlsCall.onNetWorkLevelChange(2, 1);
        assertTrue(calls.seen.contains("net 2 1"));
        // The reinvite's number and name are expected to replace the call's caller id.
        YlsCall.onCallReInvite(call.getCallId(), "2001", "Reception", 0, 0);
        await("caller id", () -> "2001".equals(call.getCallNumber()) && "Reception".equals(call.getCallName()));
        YlsLoginManager.getInstance().logoutEnd(ctx);
        assertEquals(3, sdk.record(call));
    }

    @Test
    public void blindAndAttendedTransfersHandTheCallOver() {
        login(ctx);
        InCallVo blind = answered("1013");
        sdk.blindTransferCall(ctx, "1014");
        // A blind transfer ends the call here with 200.
        awaitSeen("state 6 " + blind.getCallId() + " 200");
        assertFalse(sdk.isInCall());
        InCallVo original = answered("1015");
        sdk.holdCall(original); // as the app's startTransfer
        sdk.setInTransfer(true);
        // The consult leg is dialled beside the held original and is expected to be flagged as a
        // transfer leg.
        sdk.makeTransferCall(ctx, "", "1016", "", "", null);
        InCallVo consult = newLeg(2);
        assertTrue(consult.isTransfer());
        far(consult, 6, 486); // a busy consult leg gives the original back
        await("original resumed", () -> sdk.getCallListCount() == 1 && !original.isHold() && !sdk.isInTransfer());
        // The same start as before, for a second consult leg that will answer.
        sdk.holdCall(original);
        sdk.setInTransfer(true);
        sdk.makeTransferCall(ctx, "", "1017", "", "", null);
        InCallVo second = newLeg(2);
        far(second, 5, 200);
        awaitSeen("state 5 " + second.getCallId() + " 200");
        // Confirming hands the original to the answered consult leg, after which this phone has no
        // call.
        sdk.confirmTransfer(ctx);
        await("transferred", () -> !sdk.isInCall());
        assertNull(YlsCall.reportCallQuality(original.getCallId())); // both legs left this phone
    }

    @Test
    public void addedPartiesJoinOneCallOfAtMostFourLegs() {
        login(ctx);
        // makeMultipartyCall takes an Activity, so a live one is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InCallVo first = answered("1018");
        sdk.holdAllMember(); // as the app's startAddCall
        sdk.setInMultipartyCall(true);
        assertEquals("0", sdk.getCallQualityByCallId(first.getCallId()).getRxLevel()); // held while a party is added
        sdk.makeMultipartyCall("1019", "", "", activity, null);
        InCallVo added = newLeg(2);
        far(added, 5, 200);
        awaitSeen("state 5 " + added.getCallId() + " 200");
        // These library events join the answered leg to the call and take the first call off hold.
        YlsCall.onMultiPartyCallState(ctx, added.getCallId());
        YlsCall.onMultiPartyCallUnHold(added.getCallId());
        assertTrue(calls.seen.contains("waiting") && added.isRealAnswer() && first.isMultiparty());
        assertNotEquals("0", sdk.getCallQualityByCallId(first.getCallId()).getRxLevel()); // back in the joined call
        sdk.mute(first);
        // Muting one member of a joined call is expected to mute the whole call.
        assertTrue(sdk.isMultipartyMute());
        assertEquals("0", sdk.getCallQualityByCallId(first.getCallId()).getTxLevel());
        sdk.muteSingleMember(added);
        assertTrue(added.isMute());
        sdk.makeMultipartyCall("1020", "", "", activity, null);
        newLeg(3);
        // Three legs are under the limit; the fourth reaches it.
        assertFalse(sdk.reachMultiPartyCallsLimit());
        sdk.makeMultipartyCall("1021", "", "", activity, null);
        InCallVo ringing = newLeg(4);
        assertTrue(sdk.reachMultiPartyCallsLimit());
        sdk.hangUpCall(ctx, ringing.getCallId()); // a leg not yet answered goes alone
        awaitSeen("state 6 " + ringing.getCallId() + " 200");
        assertEquals(3, sdk.getCallListCount());
        sdk.hangUpCall(ctx, added.getCallId()); // an answered leg ends them all
        await("all legs gone", () -> !sdk.isInCall());
        assertFalse(sdk.isInMultipartyCall());
    }
}
