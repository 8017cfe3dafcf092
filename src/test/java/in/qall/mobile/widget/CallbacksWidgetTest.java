/*
 * Runs WidgetRefreshWorker against a QallApi server and reads back the drawn widget views. It
 * checks the owed rows and count, the callback badge notification 1101 and its dismissal, and the
 * messages for a 403, a stale token and a stopped server. It also checks that names can be hidden.
 * Every refresh is expected to return success, including the failing ones.
 */
package in.qall.mobile.widget;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.ListenableWorker;

import in.qall.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.QallApi;

/** The widget worker draws the API's summary; 401, 403 and no server show as such; the badge and its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksWidgetTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private QallApi api;

    private static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        // Hidden views read as null, so assertNull means the worker hid the view, not that the
        // view was empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private View refreshed(ShadowAppWidgetManager widgets, int id) {
        assertEquals(ListenableWorker.Result.success(), work(WidgetRefreshWorker::new));
        return widgets.getViewFor(id);
    }

    @Test
    public void theWorkerDrawsTheSummaryOrWhyItCannot() throws Exception {
        main();
        int id = placeWidget();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        api = api(OWED);
        View view = refreshed(widgets, id);
        assertEquals("Asha Rao", text(view, R.id.w_row0_name));
        assertEquals("Ravi Kumar", text(view, R.id.w_row1_name));
        assertEquals(View.GONE, view.findViewById(R.id.w_row2).getVisibility());
        assertEquals("2", text(view, R.id.w_owed));
        assertNull(text(view, R.id.w_message));

        Notification badge = notifications.getNotification(1101);
        assertEquals("2 people need a callback", badge.extras.getString(Notification.EXTRA_TITLE));
        // The delete intent is fired and the main looper idled before the cancel, as a swipe would
        // do.
        badge.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        manager.cancel(1101); // swiped away
        refreshed(widgets, id);
        assertNull(notifications.getNotification(1101)); // dismissed at 2 owed: stays away

        api.forbid(TOKEN);
        assertEquals("Callbacks aren't available to you.", text(refreshed(widgets, id), R.id.w_message));
        // A token the server does not know gives the sign-in message.
        dataSession(api.base(), "stale-token-0123456789");
        assertEquals("Open Qall and sign in to see callbacks.", text(refreshed(widgets, id), R.id.w_message));
        api.stop();
        // With the server stopped and the good token back, the widget keeps the last rows and
        // marks its time as offline.
        dataSession(api.base(), TOKEN);
        view = refreshed(widgets, id);
        assertTrue(text(view, R.id.w_updated).endsWith("offline"));
        assertEquals("Asha Rao", text(view, R.id.w_row0_name));
        call("setShowNames", map("value", false));
        assertEquals(false, call("showNames", null).value());
        // The view is read without another refresh, because turning names off redraws the widget
        // at once.
        assertNull(text(widgets.getViewFor(id), R.id.w_row0_name));
    }
}
