/*
 * Drives one incoming call through the call screen. After sign-in a call rings, and the screen
 * opens from its answer intent over the lock screen. A volume key changes the ring's play type.
 * Answering waits for the microphone grant. Once the call is talking, a proximity wake lock is
 * held on the earpiece and released when Dart moves audio to the speaker.
 */
package in.qall.mobile;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.jaltalin.linkus.utils.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** The call screen over the lock screen; answering once the microphone is granted; proximity lock; volume keys. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCallScreenAnswersWithTheMicrophoneAndHoldsTheProximityLockOnTheEarpiece() {
        main();
        signIn();
        // Proximity wake locks are marked supported before the call arrives, so the screen can
        // take one after answering.
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        incoming(7, "2002", "Ravi");
        await("ringing", () -> "incoming".equals(callState(7)));
        assertEquals(101, SoundManager.currentPlayType);

        // answerIntent targets call 7; setup runs the activity through create, start and resume,
        // and by then it has asked for permissions.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.Companion.answerIntent(app, 7)).setup().get();
        assertTrue(shadowOf(screen).getShowWhenLocked() && shadowOf(screen).getTurnScreenOn());
        // A volume-down press while ringing must change the play type from the ringing value to
        // -1.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(-1, SoundManager.currentPlayType);

        // Not answered until the microphone is granted.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        // No wake lock exists yet, because the call has not been answered.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        grantCallPermissions();
        // Replays the last request's code with an all-PERMISSION_GRANTED result
        // (PERMISSION_GRANTED is 0), as the system would after the user allows.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        await("answered", () -> "talking".equals(callState(7)));
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        assertEquals("qall:proximity", shadowOf(proximity).getTag());

        // await idles the main looper until the speaker route has released the proximity lock.
        call("setRoute", map("route", "speaker"));
        await("off the earpiece", () -> !proximity.isHeld());
        call("hangup", map("callId", 7));
        // A hung-up call drops out of the calls list Dart was sent, so callState gives null.
        await("hung up", () -> callState(7) == null);
    }
}
