/*
 * Tests downloads made for the page through the phone channel, and export notifications with their
 * Download action. Robolectric's shadow DownloadManager lets the test read back queued requests
 * and set their status by hand. mainOnSite sets the page origin to SITE, so cookies and relative
 * export URLs resolve against it. sent() reads the last downloads list pushed to Dart, which is
 * how the tests watch the list change.
 */
package in.qall.mobile.downloads;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;

import in.qall.mobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads for the page (AppDownloads through qall/phone), export notifications and their download action. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String SITE = "https://qall.example";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This shadow of the system DownloadManager exposes the requests the app queued and lets the
     * test set their bytes and status.
     */
    private final ShadowDownloadManager system = Shadow.extract(app.getSystemService(DownloadManager.class));

    private MainActivity mainOnSite() {
        MainActivity main = main();
        call("setOrigin", map("url", SITE + "/app"));
        return main;
    }

    /** The last downloads list Dart was sent. */
    private static List<?> sent() {
        List<DartExecutor.Call> calls = dart("main").calls();
        // The loop walks backwards so the newest list wins. It returns null when no list has been
        // sent yet, which is why the waits check for null first.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals("downloads")) return (List<?>) calls.get(i).arguments;
        }
        return null;
    }

    @Test
    public void anHttpsDownloadIsQueuedWithTheSiteCookiesListedOpenedAndRemoved() throws Exception {
        MainActivity main = mainOnSite();
        CookieManager.getInstance().setCookie(SITE, "session=s1");
        // A plain http URL is refused before anything is queued.
        assertEquals("downloadUrl must use https.", call("enqueueDownload", map("url", "http://qall.example/f.csv")).errorMessage());
        String id = (String) call("enqueueDownload", map("url", SITE + "/files/calls.csv", "fileName", "calls.csv")).value();
        // The reply value is the DownloadManager id as a string, so it parses back to look up the
        // request.
        ShadowDownloadManager.ShadowRequest transfer = Shadow.extract(system.getRequest(Long.parseLong(id)));
        // The site's cookie must travel with the request, and it can only be found because the
        // origin was set to SITE.
        assertTrue(transfer.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
        await("listed", () -> sent() != null && sent().size() == 1);
        Map<?, ?> entry = (Map<?, ?>) sent().get(0);
        assertEquals(id + " calls.csv downloading", entry.get("id") + " " + entry.get("name") + " " + entry.get("state"));

        // The file is written at the request's own destination before the request is marked
        // successful, so listing and opening see a real finished file.
        File file = new File(transfer.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "a,b\n");
        transfer.setBytesSoFar(4);
        transfer.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("done", ((Map<?, ?>) ((List<?>) call("listDownloads", null).value()).get(0)).get("state"));
        assertEquals(true, call("openDownload", map("id", id)).value());
        Intent view = shadowOf(main).getNextStartedActivity();
        // Opening starts a view intent whose data ends with the download id.
        assertEquals(Intent.ACTION_VIEW + " " + id, view.getAction() + " " + view.getData().getLastPathSegment());
        assertEquals(true, call("showDownload", map("id", id)).value());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(main).getNextStartedActivity().getAction());

        assertEquals(true, call("removeDownload", map("id", id)).value());
        await("removed", () -> sent().isEmpty());
        // After removal, opening the same id answers false instead of an error.
        assertEquals(false, call("openDownload", map("id", id)).value());
    }

    @Test
    public void exportsShowTheirProgressAndTheDownloadActionStartsTheFile() {
        mainOnSite();
        // A running export shows as a notification keyed by its export id. With done 3 of total
        // 10, the progress extra is 3.
        call("setExportProgress", map("exports", List.of(map("id", "e1", "status", "running", "title", "Calls",
                "done", 3, "total", 10))));
        assertEquals(3, notification("e1").extras.getInt(Notification.EXTRA_PROGRESS));

        // A push for a finished export turns its notification into one with a Download action. A
        // failed export shows its error as the text.
        push("qall_kind", "export", "export", "e1", "status", "done", "title", "Calls", "url", "/exports/e1", "file_name", "calls.csv");
        Notification done = notification("e1");
        assertEquals("Download", done.actions[0].title);
        push("qall_kind", "export", "export", "e2", "status", "failed", "error", "Too many rows.");
        assertEquals("Too many rows.", notification("e2").extras.getString(Notification.EXTRA_TEXT));

        // Firing the action's saved broadcast queues the file: the relative url /exports/e1 is
        // joined to SITE, file_name becomes the name, and the export's notification is cleared.
        app.sendBroadcast(shadowOf(done.actions[0].actionIntent).getSavedIntent());
        await("download listed", () -> sent() != null && sent().size() == 1);
        Map<?, ?> entry = (Map<?, ?>) sent().get(0);
        assertEquals(SITE + "/exports/e1 calls.csv", entry.get("url") + " " + entry.get("name"));
        assertNotNull(system.getRequest(Long.parseLong((String) entry.get("id"))));
        assertNull(notification("e1"));
    }
}
