/*
 * Covers calls this phone places: from Dart, with the call run by CallService under its ongoing
 * notification, and from tel: links given to PhoneLinkActivity, which either dial at once, ask
 * first or refuse the number. Each call is hung up from Dart and waited on until the call list is
 * empty.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import in.qall.mobile.PhoneLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Calls out from Dart and from tel: links; the ongoing-call notification of CallService. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the outgoing call to number rings at the far end; returns its id. */
    private static int placed(String number) {
        // Call state 3 marks the far end ringing; the number is then checked against the one
        // dialled.
        await("call to " + number, () -> PhoneManager.INSTANCE.firstCall() != null && PhoneManager.INSTANCE.firstCall().getCallState() == 3);
        assertEquals(number, PhoneManager.INSTANCE.firstCall().getCallNumber());
        return PhoneManager.INSTANCE.firstCall().getCallId();
    }

    private static void hangUp(int id) {
        call("hangup", map("callId", id));
        // Waits for the list to empty so the next call starts with no call in progress.
        await("hung up", () -> PhoneManager.INSTANCE.callList().isEmpty());
    }

    @Test
    public void aCallFromDartRunsUnderTheOngoingNotification() {
        main();
        grantCallPermissions();
        signIn();
        // A number with a letter is refused with a message that quotes it, and no call starts.
        assertEquals("\"20x2\" is not a number the phone can dial.", call("dial", map("number", "20x2")).errorMessage());
        assertNull(call("dial", map("number", "2002")).errorCode());
        int id = placed("2002");
        await("calling", () -> "calling".equals(callState(id)));

        // startForegroundService only recorded the start: Android runs the service it asked for.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());
        // The service runs in the foreground with both the phone-call and microphone types.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                service.get().getForegroundServiceType());
        assertEquals("2002", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // Before the far end answers, the notification's title is the number and its text reads as
        // calling.
        assertEquals("Calling\u2026", ongoing.extras.getString(Notification.EXTRA_TEXT));

        farEndAnswers(id);
        await("talking", () -> "talking".equals(callState(id)));
        // After answering, the same notification id is read from the notification manager to see
        // its updated text.
        ongoing = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1002);
        assertEquals("On a call", ongoing.extras.getString(Notification.EXTRA_TEXT));
        // Once talking, the notification shows a running call timer.
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        hangUp(id);
        service.destroy();
    }

    @Test
    public void telLinksCallAtOnceOrAskFirst() {
        main();
        grantCallPermissions();
        signIn();
        // ACTION_CALL dials at once, with no question asked.
        Robolectric.buildActivity(PhoneLinkActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:2003"))).setup();
        hangUp(placed("2003"));

        PhoneLinkActivity link = Robolectric.buildActivity(PhoneLinkActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 (555) 010-0000"))).setup().get();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // ACTION_DIAL asks first, with the spaces, brackets and dashes stripped from the number.
        assertEquals("Call +15550100000?", shadowOf(ask).getTitle().toString());
        // Nothing is dialled until the question is confirmed.
        assertTrue(PhoneManager.INSTANCE.callList().isEmpty());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before checking the result.
        ShadowLooper.idleMainLooper();
        assertTrue(link.isFinishing());
        hangUp(placed("+15550100000"));

        // A tel: link that is not a number shows a toast, closes the screen and starts no call.
        link = Robolectric.buildActivity(PhoneLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:call-me"))).setup().get();
        assertEquals("\"call-me\" is not a number the phone can dial.", ShadowToast.getTextOfLatestToast());
        assertTrue(link.isFinishing());
        assertTrue(PhoneManager.INSTANCE.callList().isEmpty());
    }
}
