/*
 * Reacts to two system broadcasts. After the app is replaced, it restarts the phone side, runs the
 * update follow-up and checks in on a worker thread. After a phone restart, it restarts the phone
 * side; from API 35 on, it does so only when always connected applies. Any other action is
 * ignored.
 */
package in.qall.mobile.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import in.qall.mobile.update.AppUpdates;

/** Starts the phone side again after a phone restart or an app update. */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            PhoneManager.INSTANCE.onSystemStart("app updated", true);
            AppUpdates.INSTANCE.afterReplaced(context);
            // Check in off the main thread; the broadcast is kept alive until that is done.
            final Context appCtx = context.getApplicationContext();
            // goAsync keeps the broadcast alive past onReceive. The finally block calls finish
            // even when the check-in throws, so the broadcast is always released.
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    DeviceStateReporter.INSTANCE.checkInNow(appCtx, "app updated");
                } finally {
                    pendingResult.finish();
                }
            }).start();
            return;
        }
        // Only boot completed gets past this line; every other action stops here.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        if (Build.VERSION.SDK_INT >= 35) {
            // From API 35 on: only when always connected applies, show a notice and start with false.
            boolean applies = PhoneManager.INSTANCE.alwaysConnectedApplies();
            android.util.Log.i(
                    "AcmePhone",
                    "phone restarted (Android " + Build.VERSION.SDK_INT + "): always connected applies=" + applies);
            if (applies) {
                CallNotifications.INSTANCE.showBootNotice(context);
                PhoneManager.INSTANCE.onSystemStart("phone restarted", false);
            }
        } else {
            // Below API 35, every restart starts the phone side and passes true, the same as after
            // an app update.
            PhoneManager.INSTANCE.onSystemStart("phone restarted", true);
        }
    }
}
