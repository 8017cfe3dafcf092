/*
 * Simulates a phone that was signed in before a restart and checks what the boot and update
 * broadcasts do. After boot completed, notice 1007 asks the user to open the app and the phone
 * logs in, but no call service is started. After the package is replaced, the call service starts
 * in the foreground with notification 1005. Its Turn off action switches always-connected off and
 * stops the service.
 */
package in.qall.mobile.phone;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import in.qall.mobile.bridge.BridgeValidation;
import in.qall.mobile.store.AppPrefs;
import in.qall.mobile.store.SecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** BootReceiver after a restart (Android 15: the boot notice) and an update; the always-connected notification. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void bootAndUpdateStartThePhoneAndTheReadyNotificationTurnsAlwaysConnectedOff() throws Exception {
        freshPhone();
        // Signed in on an earlier run; nothing has opened Qall since the restart.
        AppPrefs.INSTANCE.setSession(app, BridgeValidation.INSTANCE.session(session("https://" + HOST, SECRET)).getMeta());
        SecureStore.INSTANCE.put(app, SecureStore.SIGNATURE, SECRET);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the receiver's work run before the assertions.
        ShadowLooper.idleMainLooper();
        assertEquals("Open Qall to get calls", shadowOf(notifications).getNotification(1007).extras.getString(Notification.EXTRA_TITLE));
        await("logged in", () -> "ready".equals(PhoneManager.INSTANCE.snapshot().get("phone")));
        assertNull(shadowOf(app).getNextStartedService()); // no phone service from BOOT_COMPLETED on Android 15

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent is given to a service built by the test, so its start command runs
        // here.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        assertEquals(1005, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification ready = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Ready for calls", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turn off", ready.actions[0].title.toString());
        // Sending the action's PendingIntent and then idling runs the turn-off handling.
        ready.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(AppPrefs.INSTANCE.alwaysConnected(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
