/*
 * Receives the package installer's status broadcast, pulls out the confirmation intent, the status
 * code and the status message, and passes all three with the context to AppUpdates.installResult.
 */
package in.qall.mobile.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.core.content.IntentCompat;

/**
 * Forwards the package installer session result, with its confirm intent, to AppUpdates.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent confirm;
        // API 33 and later use the class-typed IntentCompat lookup, and older releases use the
        // untyped getParcelableExtra.
        if (Build.VERSION.SDK_INT >= 33) {
            confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class);
        } else {
            confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // A broadcast with no status is reported as STATUS_FAILURE, and confirm is null when no
        // intent extra was sent.
        AppUpdates.INSTANCE.installResult(
                context,
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                confirm);
    }
}
