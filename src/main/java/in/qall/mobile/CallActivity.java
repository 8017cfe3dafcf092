/*
 * Runs the call screen, a Flutter activity on the "callMain" entrypoint, and keeps one weak static
 * handle to the live instance so that Companion.finishIfOpen can close it from elsewhere. Intents
 * built by the Companion open it: an answer intent cancels the incoming notification, requests the
 * call permissions and answers the call. Every PhoneManager listener callback re-decides the
 * proximity wake lock, which is held only while the first call is past ringing and the audio route
 * is the earpiece. The volume keys stop the ringer while that call is incoming.
 */
package in.qall.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.utils.SoundManager;

import in.qall.mobile.phone.CallFeatures;
import in.qall.mobile.phone.CallNotifications;
import in.qall.mobile.phone.PhoneManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * The call screen: a Flutter activity running the "callMain" entrypoint. It shows over
 * the lock screen, holds the proximity wake lock while a call that is not ringing plays
 * through the earpiece, silences the ringer on the volume keys, and answers a call when
 * opened with {@link #ACTION_ANSWER}.
 */
public final class CallActivity extends QallFlutterActivity {
    public static final String ACTION_SHOW = "in.qall.mobile.action.SHOW_CALL";
    public static final String ACTION_ANSWER = "in.qall.mobile.action.ANSWER";
    public static final String EXTRA_CALL_ID = "callId";
    public static final Companion Companion = new Companion();

    /**
     * Weak so that the static handle does not keep a destroyed activity alive.
     */
    private static WeakReference<CallActivity> current = null;

    /**
     * Null whenever no lock is held, because releaseProximityLock always clears it and
     * acquireProximityLock builds a fresh lock.
     */
    private @Nullable PowerManager.WakeLock proximityLock = null;
    @SuppressWarnings("NullAway")
    private final PhoneManager.Listener phoneListener = snapshot -> updateProximityLock();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The lock-screen and screen-on flags are set before the superclass builds the screen.
        showOverLockScreen();
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        // Paired with removeListener in onDestroy, so the listener lives exactly as long as this
        // instance.
        PhoneManager.INSTANCE.addListener(phoneListener);
        handle(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        PhoneManager.INSTANCE.emit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override
    public void onDestroy() {
        PhoneManager.INSTANCE.removeListener(phoneListener);
        releaseProximityLock();
        // Cleared only if the handle still points here, so a newer instance registered before this
        // one is destroyed keeps its handle.
        if ((current == null ? null : current.get()) == this) current = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys silence the ringer while a call is incoming.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            InCallVo call = PhoneManager.INSTANCE.firstCall();
            if (call != null && "incoming".equals(PhoneManager.INSTANCE.callState(call))) {
                try { SoundManager.getInstance().stopPlay(); }
                catch (Throwable ignored) {
                    // Non-fatal: at worst the ring continues.
                }
            }
        }
        // The key is always passed on, so the normal volume handling still happens.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public @Nullable String getDartEntrypointFunctionName() { return "callMain"; }

    private void showOverLockScreen() {
        // From API 27 the activity-level calls take the place of the window flags used below.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Added on every API level, so the screen stays on while the call screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void handle(@Nullable Intent intent) {
        if (!ACTION_ANSWER.equals(intent == null ? null : intent.getAction())) return;
        int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        // The rewrite happens before the prompt, so handling the same intent object again returns
        // at the action check above.
        intent.setAction(ACTION_SHOW); // answer at most once per intent
        CallNotifications.INSTANCE.cancelIncoming(this);
        requestRuntimePermissions(Companion.callPermissions(), grants -> {
            // A denied BLUETOOTH_CONNECT does not block answering: only the RECORD_AUDIO grant or
            // PhoneManager.hasMicrophone decides.
            if (Boolean.TRUE.equals(grants.get(Manifest.permission.RECORD_AUDIO))
                    || PhoneManager.INSTANCE.hasMicrophone()) {
                PhoneManager.INSTANCE.answer(callId);
            }
            return Unit.INSTANCE;
        });
    }

    private void updateProximityLock() {
        @Nullable InCallVo call = PhoneManager.INSTANCE.firstCall();
        boolean hold = false;
        // No lock while ringing or with no call, so the screen is not blanked while the user has
        // to tap answer.
        if (call != null && !"incoming".equals(PhoneManager.INSTANCE.callState(call))) {
            try {
                hold = "earpiece".equals(CallFeatures.INSTANCE.currentRoute());
            } catch (Throwable ignored) {
                // If the route cannot be read, the lock is released rather than risk a dark
                // screen.
                hold = false;
            }
        }
        if (hold) acquireProximityLock(); else releaseProximityLock();
    }

    private void acquireProximityLock() {
        // Already held: nothing to do, so repeated snapshots do not stack new locks.
        if (proximityLock != null && proximityLock.isHeld()) return;
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Devices without proximity support simply get no lock.
        if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        proximityLock = power.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "qall:proximity");
        // Not reference counted, so a single release drops the lock however often acquire ran.
        proximityLock.setReferenceCounted(false);
        // Timed acquire: 4 × 60 × 60 × 1000 = 14,400,000 ms, after which the system releases it
        // even if no release call comes.
        proximityLock.acquire(4 * 60 * 60 * 1000L); // hard cap: 4 hours
    }

    private void releaseProximityLock() {
        if (proximityLock != null && proximityLock.isHeld()) proximityLock.release();
        proximityLock = null;
    }

    public static final class Companion {
        private Companion() {}

        /** The permissions a call needs: microphone, plus bluetooth on Android 12+. */
        public List<String> callPermissions() {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.RECORD_AUDIO);
            // BLUETOOTH_CONNECT is a runtime permission only from API 31, so on API 30 the list is
            // just [RECORD_AUDIO].
            if (Build.VERSION.SDK_INT >= 31) permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            return Collections.unmodifiableList(permissions);
        }

        /** Close the call screen if it is open. */
        public void finishIfOpen() {
            if (current != null) { @Nullable CallActivity activity = current.get();
                if (activity != null && !activity.isFinishing()) activity.finish(); }
        }

        /** Opens the call screen. */
        public Intent showIntent(Context context) {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service or
            // receiver, start the screen.
            return new Intent(context, CallActivity.class).setAction(ACTION_SHOW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /** Opens the call screen and answers the given call. */
        public Intent answerIntent(Context context, int callId) {
            Intent intent = new Intent(context, CallActivity.class).setAction(ACTION_ANSWER);
            return intent.putExtra(EXTRA_CALL_ID, callId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
