/*
 * Follows one forced update from the presence answer to the installer. The QallApi server answers
 * presence with an update for 1.0.0 and an app file, and the qall-forced-update work is then
 * enqueued. The test runs each ForcedUpdateWorker pass by hand through work and reads its progress
 * back from the update state posted in later presences. A call in the SDK's list defers the
 * update, a missing install permission raises notice 1401, and once permission is granted the
 * update is downloaded and committed.
 */
package in.qall.mobile.update;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;

import in.qall.mobile.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.QallApi;

/** An update asked for in the presence answer waits out a call, asks for permission, then is downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private QallApi api;

    /** The update states reported in presence so far. */
    private List<String> reported() {
        // Presences without an update object are skipped, so the list holds only update states, in
        // the order they were posted.
        return api.presences().stream().map(p -> p.optJSONObject("data").optJSONObject("update"))
                .filter(u -> u != null).map(u -> u.optString("state")).collect(Collectors.toList());
    }

    private WorkInfo.State queued(String name) throws Exception {
        // Gives the state of the first WorkInfo under a unique work name; get blocks until
        // WorkManager answers.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getState();
    }

    @Test
    public void anAskedUpdateWaitsOutACallThenIsDownloadedAndInstalled() throws Exception {
        freshPhone();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop(); // Qall is not on screen
        File apk = File.createTempFile("qall", ".apk");
        // Four bytes are enough here, because the file is only served for download and the commit
        // is expected to fail.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        api = api(new JSONObject().put("update", new JSONObject().put("at", "2026-05-01T10:00:00Z").put("target", "1.0.0").put("by", "Priya"))
                .put("app", new JSONObject().put("version", "1.0.0").put("file", apk.getPath())).toString());
        call("setOrigin", map("url", api.base() + "/app"));
        await("the ask", () -> api.presences().size() == 1);
        assertEquals(WorkInfo.State.ENQUEUED, queued("qall-forced-update"));

        YlsCallManager.getInstance().getCallList().add(new InCallVo("1002", "1002", ""));
        // With a call in the list, this pass defers instead of installing and queues the later
        // work.
        work(ForcedUpdateWorker::new);
        await("waiting", () -> reported().equals(List.of("waiting")));
        assertEquals(WorkInfo.State.ENQUEUED, queued("qall-forced-update-later"));
        YlsCallManager.getInstance().getCallList().clear();

        work(ForcedUpdateWorker::new);
        await("permission", () -> reported().equals(List.of("waiting", "permission")));
        // The package manager has not yet allowed installs, so this pass stops at the permission
        // notice.
        assertEquals("Allow Qall to update itself", notifications.getNotification(1401).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Thread worker = new Thread(() -> work(ForcedUpdateWorker::new));
        worker.start();
        // The installer's answer waits on the main looper: Robolectric's installer answers a commit
        // at once, and without a status, which the app takes as a failure.
        for (int i = 0; i < 100 && !reported().contains("installing"); i++) Thread.sleep(50);
        // The download request names version 1.0.0, which both the update target and the app entry
        // give.
        assertTrue(api.log().contains("GET /app/android/qall-1.0.0.apk 200"));
        await("the installer's answer", () -> reported().contains("failed"));
        worker.join();
        assertEquals(List.of("waiting", "permission", "downloading", "installing", "failed"), reported());
        assertEquals("The update didn't install.", api.lastPresence().getJSONObject("data").getJSONObject("update").getString("message"));

        // An installer that asks the user to confirm: the confirm notice.
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The committed session is reopened and its shadow's statusReceiver is read by reflection,
        // so the test can send a status of its own.
        PackageInstaller.Session session = installer.openSession(installer.getMySessions().get(0).getSessionId());
        IntentSender answer = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        answer.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm notice reuses id 1401 and replaces the permission notice.
        assertEquals("Update Qall", notifications.getNotification(1401).extras.getString(Notification.EXTRA_TITLE));
    }
}
