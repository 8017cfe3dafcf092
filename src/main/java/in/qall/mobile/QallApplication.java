/*
 * Starts PhoneManager when the app's main process is created, and skips it in any other process of
 * the app.
 */
package in.qall.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import in.qall.mobile.phone.PhoneManager;

import java.util.List;

/**
 * The application: starts the phone manager in the app's main process only.
 */
public final class QallApplication extends Application {
    private boolean isMainProcess() {
        @Nullable String name;
        // From API 28 the process name comes directly from Application.getProcessName; older
        // versions search the running processes for this pid.
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            @Nullable List<ActivityManager.RunningAppProcessInfo> processes =
                    manager.getRunningAppProcesses();
            name = null;
            if (processes != null) {
                // The entry of this process, if it is listed.
                ActivityManager.RunningAppProcessInfo processInfo = null;
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) { processInfo = info; break; } }
                if (processInfo != null) {
                    name = processInfo.processName;
                }
            }
        }
        // The main process is named after the package, so a process with a suffixed name returns
        // false. If the name cannot be found, the process is treated as main, so initialisation is
        // not skipped.
        return name == null || name.equals(getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isMainProcess()) {
            PhoneManager.INSTANCE.init(this);
        }
    }
}
