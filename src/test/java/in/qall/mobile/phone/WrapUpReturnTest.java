/*
 * Checks that wrap-ups still pending when a call ends come back: a stub API reports two pending
 * wrap-ups, a call arrives and is hung up, and after the call screen's quiet time a wrap-up
 * notification appears and the main screen is brought forward. Dart then reports no wrap-ups left,
 * which takes the notification down.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jaltalin.linkus.nativecode.YlsCall;

import in.qall.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.QallApi;

/** After calls end, pending wrap-ups show their notification and bring Qall forward; Dart's report clears it. */
@RunWith(RobolectricTestRunner.class)
public class WrapUpReturnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QallApi api;

    @Test
    public void pendingWrapUpsComeBackAfterTheCall() {
        main();
        signIn();
        // The stub API answers with two pending wrap-ups and a customer name.
        api = api("{\"wrap_ups\":2,\"wrap_up_customer\":\"Asha Rao\"}");
        // Grants the overlay permission for the steps that bring the app forward.
        ShadowSettings.setCanDrawOverlays(true);
        // The call arrives directly through the library's new-call callback, with id 7.
        YlsCall.onNewCallComing(app, "1002", "Asha Rao", 7, null, "", "", "", 0, "linked-7", System.currentTimeMillis() / 1000, 0, 0, "sip-7");
        await("the call", () -> !((List<?>) state().get("calls")).isEmpty());
        PhoneManager.INSTANCE.hangup(7);
        await("the end", () -> !PhoneManager.INSTANCE.isInCall());
        while (shadowOf(app).peekNextStartedActivity() != null) shadowOf(app).getNextStartedActivity();

        // Moves the main looper five seconds ahead to cover the quiet time before the pending
        // wrap-ups are checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the call screen's quiet time, then a look
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        await("the wrap-up notification", () -> notifications.getNotification(1008) != null);
        // The title counts the two pending wrap-ups.
        assertEquals("2 calls to wrap up", notifications.getNotification(1008).extras.getString(Notification.EXTRA_TITLE));
        Intent forward = shadowOf(app).getNextStartedActivity();
        // The main screen is the activity brought forward.
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());

        // A count of zero from Dart cancels notification 1008 at once.
        assertNull(call("wrapUp", map("count", 0)).errorCode());
        assertNull(notifications.getNotification(1008));
    }
}
