/*
 * Covers incoming calls with the app in the background: it signs in, sends the main screen to the
 * background and runs the call service built from its recorded start. Ringing, declining,
 * answering from a notification action or a headset press, and call waiting are then checked
 * through the service's foreground notification, the posted notifications and the state sent to
 * Dart. After each last call ends, assertAudioHandedBack checks that the audio mode, speaker,
 * focus, media session and headset receiver are all released. A stub contacts provider supplies a
 * display name for the missed-call notification.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.utils.AudioTest;
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil;

import in.qall.mobile.CallActivity;
import in.qall.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Incoming calls from the PBX: ring, decline, answer, call waiting, the audio handed back when the last call ends; the missed-call notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Signs in with the main screen opened and then sent to the background; returns the running call service. */
    private ServiceController<CallService> signedInInBackground() {
        // Starts from a fresh phone before the main screen opens.
        freshPhone();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        grantCallPermissions();
        signIn();
        // Pausing and stopping the main screen is what puts the app in the background for these
        // calls.
        main.pause().stop();
        // Robolectric only records the start request, so the service is built from that intent and
        // driven through onCreate and onStartCommand.
        return Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void callsRingAreDeclinedOrAnsweredAndASecondCallWaits() throws Exception {
        ServiceController<CallService> service = signedInInBackground();
        incoming(7, "2002", "Ravi");
        await("ringing", () -> "incoming".equals(callState(7)));
        Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        // While ringing, the service runs under notification 1001, whose title is the caller's
        // name and which carries a full-screen intent.
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Ravi", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ringing.fullScreenIntent);
        // Sending the Decline action removes the call without answering it.
        action(1001, "Decline").send();
        await("declined", () -> PhoneManager.INSTANCE.callList().isEmpty());

        incoming(8, "2003", "Mira");
        await("ringing", () -> "incoming".equals(callState(8)));
        // The Answer action's saved intent opens CallActivity, and setting it up is what answers
        // the call.
        Robolectric.buildActivity(CallActivity.class, shadowOf(action(1001, "Answer")).getSavedIntent()).setup();
        await("answered", () -> "talking".equals(callState(8)));
        // Once talking, the foreground notification moves to 1002 and the ringing one, 1001, is
        // taken down.
        assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNull(shadowOf(notifications).getNotification(1001));

        incoming(9, "2004", "Arun");
        await("waiting", () -> Integer.valueOf(9).equals(state().get("waiting")));
        // A second call while talking posts notification 1004 instead of ringing through the
        // foreground notification.
        assertEquals("Call waiting", shadowOf(notifications).getNotification(1004).extras.getString(Notification.EXTRA_TEXT));
        assertNull(call("answerWaiting", map("endCurrent", false)).errorCode());
        await("waiting call answered", () -> "talking".equals(callState(9)) && state().get("waiting") == null);
        assertEquals(9, PhoneManager.INSTANCE.firstCall().getCallId());
        // The earlier call is held and moved to second place in the list.
        assertTrue(PhoneManager.INSTANCE.callList().get(1).isHold());
        assertNull(shadowOf(notifications).getNotification(1004));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // During a call the audio is in communication mode, with transient audio focus taken.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Without this the shadow's listener would already be null and the later null check would
        // prove nothing.
        markFocusHeld(audio);
        call("hangup", map("callId", 9));
        call("hangup", map("callId", 8));
        await("hung up", () -> PhoneManager.INSTANCE.callList().isEmpty());
        assertAudioHandedBack(audio);

        incoming(10, "2005", "Meera");
        // The media session is waited for because the headset press below is delivered through it.
        await("ringing again", () -> "incoming".equals(callState(10)) && RemoteControlUtil.INSTANCE.mediaSession != null);
        // A headset-plug receiver is registered while a call rings.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_HEADSET_PLUG)));
        AudioTest.press();
        await("answered with the headset button", () -> "talking".equals(callState(10)));
        markFocusHeld(audio);
        // The far end ending the last call must release the audio just as a local hang-up does.
        YlsCall.onCallStateChange(new SipStatusVo(app, 10, "", 6, 200, "", "sip-10", 0, "", "", null)); // the far end hangs up
        await("far end hung up", () -> PhoneManager.INSTANCE.callList().isEmpty());
        assertAudioHandedBack(audio);
        service.destroy();
    }

    /** Marks the audio focus as not given back yet (it is taken and given back with a null listener). */
    private static void markFocusHeld(AudioManager audio) {
        // Focus is abandoned with a null listener, so setting any non-null listener here lets a
        // later null show that the abandon really happened.
        ReflectionHelpers.setField(shadowOf(audio), "lastAbandonedAudioFocusListener", (AudioManager.OnAudioFocusChangeListener) change -> { });
    }

    /** Once the last call has ended: normal audio mode, no speaker, the audio focus given back, no media session, no device receiver. */
    private void assertAudioHandedBack(AudioManager audio) {
        // Waits for the media session to go first; the remaining checks then run without waiting.
        await("audio handed back", () -> RemoteControlUtil.INSTANCE.mediaSession == null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_HEADSET_PLUG)));
    }

    /** The contacts provider's phone lookup, knowing one contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the number 2005 is known; the row gives three values, so the lookup's
            // projection must name three columns.
            if (uri.getLastPathSegment().equals("2005")) cursor.addRow(new Object[]{"Meera Iyer", null, "2005"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aCallMissedInTheBackgroundIsNotifiedWithTheContactsName() {
        ServiceController<CallService> service = signedInInBackground();
        // Registered under the contacts authority so the app's phone lookup reaches this stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The lookup needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The library's argument order: caller, linked id, record status, start time, remote name.
        YlsBase.onMissCallStatus(app, "2005", "linked-m1", "no", System.currentTimeMillis() / 1000, "");
        // The missed-call notification is posted with the caller's number as its tag and id 1006.
        await("missed-call notification", () -> shadowOf(notifications).getNotification("2005", 1006) != null);
        Notification missed = shadowOf(notifications).getNotification("2005", 1006);
        assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
        // The contact's name and number are joined with a middle dot.
        assertEquals("Meera Iyer \u00b7 2005", missed.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
    }
}
