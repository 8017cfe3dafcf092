/*
 * Drives the app end to end through the AppTests helpers: it starts the main screen, grants call
 * permissions, signs in, places or receives calls, then works the in-call controls two ways,
 * through the ongoing notification's actions and through Dart method calls. Results are read back
 * from PhoneManager.INSTANCE's call list and from the state map sent to Dart, waiting with await
 * because the call events arrive asynchronously. Each scenario hangs up every call at its end so
 * the shared manager is left with an empty call list.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.InCallVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

/** The in-call controls, from the ongoing notification's actions and from Dart; the audio levels. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * A singleton shared by every test in the process, which is why each test ends with the call
     * list empty.
     */
    private final PhoneManager phone = PhoneManager.INSTANCE;

    /** Waits until the first call rings at the far end (status 3); returns its id. */
    private int ringingOut() {
        await("far end ringing", () -> phone.firstCall() != null && phone.firstCall().getCallState() == 3);
        return phone.firstCall().getCallId();
    }

    /** Dials number from Dart and has the far end answer; returns the call's id. */
    private int talkingTo(String number) {
        // A null error code means Dart's dial request was accepted.
        assertNull(call("dial", map("number", number)).errorCode());
        int id = ringingOut();
        farEndAnswers(id);
        // The far end answering moves the call from ringing to the talking state seen from Dart.
        await("talking to " + number, () -> "talking".equals(callState(id)));
        return id;
    }

    @SuppressWarnings("unchecked")
    private static Object ofState(String map, String key) {
        // Returns null when that part of the state is absent, so a waiting predicate reads false
        // instead of throwing.
        Map<String, Object> inner = (Map<String, Object>) state().get(map);
        return inner == null ? null : inner.get(key);
    }

    @Test
    public void theOngoingNotificationMutesSwitchesToTheSpeakerAndHangsUp() throws Exception {
        main();
        grantCallPermissions();
        signIn();
        talkingTo("2002");
        // The sign-in only recorded the service start, so the test builds the service from that
        // intent and runs onCreate and onStartCommand itself.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        action(1002, "Mute").send();
        // 1002 is the ongoing-call notification; muting changes its text rather than posting
        // another.
        await("muted", () -> "On a call \u00b7 muted".equals(shadowOf(notifications).getNotification(1002).extras.getString(Notification.EXTRA_TEXT)));
        // Only looked up, not sent, so the call stays muted while the speaker is tried.
        action(1002, "Unmute");
        action(1002, "Speaker").send();
        await("speaker", () -> "speaker".equals(ofState("audio", "route")));
        action(1002, "Earpiece");
        action(1002, "Hang up").send();
        await("hung up", () -> phone.callList().isEmpty());
        service.destroy();
    }

    @Test
    public void levelsRoutesDtmfRecordingHoldAndSwapFromDart() {
        main();
        grantCallPermissions();
        signIn();
        // With no call in progress there are no audio levels to report.
        assertNull(call("audioLevels", null).value());
        // The call id is chosen by the test and passed to incoming, so later steps can refer to it
        // before the call exists.
        int first = 7;
        incoming(first, "2002", "Ravi");
        await("ringing", () -> "incoming".equals(callState(first)));
        call("answer", map("callId", first));
        await("talking", () -> "talking".equals(callState(first)));
        @SuppressWarnings("unchecked")
        Map<String, Double> levels = (Map<String, Double>) call("audioLevels", null).value();
        // Both sides of a live call are expected to give a level above zero.
        assertTrue(levels.get("you") > 0 && levels.get("them") > 0);

        assertNull(call("setRoute", map("route", "speaker")).errorCode());
        await("speaker", () -> "speaker".equals(ofState("audio", "route")));
        // Routing to Bluetooth fails with a message when no headset is connected, and the route
        // stays as it was.
        assertEquals("No Bluetooth headset is connected.", call("setRoute", map("route", "bluetooth")).errorMessage());
        assertNull(call("setRoute", map("route", "earpiece")).errorCode());
        await("earpiece", () -> "earpiece".equals(ofState("audio", "route")));
        // The offered routes list only the earpiece and the speaker, in that order, because no
        // headset is present.
        assertEquals(List.of("earpiece", "speaker"), ((Map<?, ?>) call("audioState", null).value()).get("routes"));

        // A single valid tone gives the value 0; the two-character "12" is rejected with a
        // message.
        assertEquals(0, call("sendDtmf", map("callId", first, "digit", "5")).value());
        assertEquals("The tone must be one of 0-9, * or #.", call("sendDtmf", map("callId", first, "digit", "12")).errorMessage());

        // The PBX tells the phone the call's recording status: it may be recorded, and then that it is.
        String record = "{\"record_status\":\"%s\",\"caller_sip_callid\":\"" + phone.firstCall().getSipCallId() + "\"}";
        YlsBase.onSdkEventCode(app, 20048, 0, String.format(record, "pause"));
        // A "pause" status marks the call as recordable but not yet recording.
        await("recordable", () -> Boolean.FALSE.equals(ofState("record", "recording")));
        assertNull(call("toggleRecord", null).errorCode());
        YlsBase.onSdkEventCode(app, 20048, 0, String.format(record, "recording"));
        await("recording", () -> Boolean.TRUE.equals(ofState("record", "recording")));

        incoming(9, "2004", "Arun");
        await("waiting", () -> Integer.valueOf(9).equals(state().get("waiting")));
        // endCurrent false answers the second call and puts the first on hold rather than ending
        // it.
        assertNull(call("answerWaiting", map("endCurrent", false)).errorCode());
        await("two calls", () -> "talking".equals(callState(9)) && "twoCalls".equals(state().get("situation")));
        assertNull(call("swap", null).errorCode());
        // Swapping brings the first call back to the front of the list and holds the other one.
        await("swapped", () -> phone.firstCall().getCallId() == first);
        List<InCallVo> calls = phone.callList();
        assertFalse(calls.get(0).isHold());
        assertTrue(calls.get(1).isHold());
        // Both calls are hung up by id so the shared call list is empty for the next test.
        call("hangup", map("callId", 9));
        call("hangup", map("callId", first));
        await("hung up", () -> phone.callList().isEmpty());
    }

    @Test
    public void transfersAddedCallsAndMembersFromDart() {
        main();
        grantCallPermissions();
        signIn();
        int a = talkingTo("2002");
        // An attended transfer dials the target as a second call while the original call waits.
        assertNull(call("transfer", map("number", "2010", "attended", true)).errorCode());
        int t = ringingOut();
        farEndAnswers(t);
        await("transfer", () -> "transfer".equals(state().get("situation")));
        // The original call sits second in the list, on hold, while the transfer target talks.
        assertTrue(phone.callList().get(1).getCallId() == a && phone.callList().get(1).isHold());
        assertNull(call("completeTransfer", null).errorCode());
        // Completing the transfer hands both legs over and leaves this phone with no calls.
        await("transferred", () -> phone.callList().isEmpty() && "none".equals(state().get("situation")));

        talkingTo("2011");
        assertEquals(false, ofState("transfer", "active")); // the transfer has ended
        // A blind transfer needs no answer from the target, so the call list just empties.
        assertNull(call("transfer", map("number", "2012", "attended", false)).errorCode());
        await("blind transfer", () -> phone.callList().isEmpty());

        int c = talkingTo("2013");
        assertEquals(false, ofState("transfer", "active"));
        // Adding a party dials the member as a new call; the conference only forms once the
        // library reports it.
        assertNull(call("addToCall", map("number", "2014")).errorCode());
        int m = ringingOut();
        farEndAnswers(m);
        // The library tells of the member that answered, then joins the legs.
        YlsCall.onMultiPartyCallState(app, m);
        YlsCall.onMultiPartyCallUnHold(m);
        await("conference", () -> "conference".equals(state().get("situation")));
        // The conference counts the two calls joined in it as its members.
        assertEquals(2, ofState("conference", "members"));
        assertNull(call("muteMember", map("callId", c)).errorCode());
        // Muting a member sets the mute flag on that member's call only.
        await("member muted", () -> phone.callList().stream().anyMatch(x -> x.getCallId() == c && x.isMute()));
        assertNull(call("hangupMember", map("callId", m)).errorCode());
        // Hanging up one member leaves the other call in the list.
        await("member gone", () -> phone.callList().size() == 1);
        call("hangup", map("callId", c));
        await("hung up", () -> phone.callList().isEmpty());
    }
}
