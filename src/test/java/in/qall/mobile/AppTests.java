package in.qall.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SoundManager;

import in.qall.mobile.phone.CallService;
import in.qall.mobile.push.QallMessagingService;
import in.qall.mobile.widget.CallbacksWidget;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import standin.Pbx;
import standin.QallApi;

/** What the app tests share: a fresh SDK and PBX, MainActivity, Dart calls, waiting for the phone. */
public final class AppTests {
    public static final String HOST = "127.0.0.1", EXT = "1001", SECRET = "c2lnbmF0dXJlLTEwMDE";
    public static final String TOKEN = "data-token-0123456789";
    /** The API's data: a widget summary of two people owed a callback. */
    public static final String OWED = "{\"summary\":{\"data\":{\"callbacks\":{\"owed\":2,\"tried\":1,\"owed_yesterday\":3,"
            + "\"missed\":4,\"longest_wait_hours\":5},\"calls\":{\"total\":12},\"team\":{\"on_call\":1},\"owed\":["
            + "{\"mobile_number\":\"+91 98765 43210\",\"name\":\"Asha Rao\",\"waiting_hours\":5,\"company\":\"Acme1\"},"
            + "{\"mobile_number\":\"+91 90000 00002\",\"name\":\"Ravi Kumar\",\"waiting_hours\":2}]}}}";

    private AppTests() {}

    /** The SDK as a new process has it (the last test's login and calls forgotten), the PBX holding EXT. */
    public static void freshPhone() {
        Pbx.reset();
        YlsLoginManager login = YlsLoginManager.getInstance();
        login.loginTask = null;
        login.logoutTask = null;
        login.logoutEnd(RuntimeEnvironment.getApplication());
        login.setConnected(false);
        YlsCallManager.getInstance().getCallList().clear();
        Pbx.addAccount(HOST, "TSN0001", EXT, SECRET);
        // No call service left running or on its way, no sound route or ring kept from the last test.
        Robolectric.buildService(CallService.class).create().destroy();
        SoundManager.getInstance().stopPlay();
        SoundManager.getInstance().setAudioRoute(-1);
    }

    /** The user granted the call permissions (microphone, bluetooth). */
    public static void grantCallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The PBX: a call comes in, as the library reports it. */
    public static void incoming(int id, String number, String name) {
        YlsCall.onNewCallComing(RuntimeEnvironment.getApplication(), number, name, id, null, "", "", "", 0,
                "linked-" + id + "-" + System.nanoTime(), System.currentTimeMillis() / 1000, 0, 0, "sip-" + id);
    }

    /** The PBX: the far end of an outgoing call answers. */
    public static void farEndAnswers(int id) {
        Application app = RuntimeEnvironment.getApplication();
        YlsCall.onCallStateChange(new SipStatusVo(app, id, "", 5, 200, "", "sip-" + id, 0, "", "", null));
    }

    /** The button titled title on the notification with this id. */
    public static PendingIntent action(int id, String title) {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification.Action action : shadowOf(notifications).getNotification(id).actions) {
            if (action.title.toString().equals(title)) return action.actionIntent;
        }
        throw new AssertionError("no " + title + " on notification " + id);
    }

    /** The state word ("incoming", "talking", ...) of call id in the last state Dart was sent, or null. */
    @SuppressWarnings("unchecked")
    public static String callState(int id) {
        for (Map<String, Object> call : (List<Map<String, Object>>) state().getOrDefault("calls", List.of())) {
            if (call.get("id").equals(id)) return (String) call.get("state");
        }
        return null;
    }

    /** A fresh phone and the main screen started as the launcher starts it. */
    public static MainActivity main() {
        freshPhone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static DartExecutor dart(String entrypoint) {
        return FlutterEngine.running(entrypoint).getDartExecutor();
    }

    /** Dart calls method on "qall/phone" of the main engine; waits for the reply. */
    public static DartExecutor.Reply call(String method, Object arguments) {
        DartExecutor.Reply reply = dart("main").call("qall/phone", method, arguments);
        await(method, reply::isDone);
        return reply;
    }

    /** Runs the main looper until done holds (at most 5 s). */
    public static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last state Dart was sent, or an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        List<DartExecutor.Call> calls = dart("main").calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals("state")) return (Map<String, Object>) calls.get(i).arguments;
        }
        return new HashMap<>();
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The Qall web API stand-in last started; the next start stops it. */
    private static QallApi running;

    /** The Qall web API stand-in with data (JSON), and Dart's data session pointing at it. */
    public static QallApi api(String data) {
        try {
            if (running != null) running.stop();
            QallApi api = running = QallApi.start(TOKEN, new JSONObject(data));
            dataSession(api.base(), TOKEN);
            return api;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static void dataSession(String apiBase, String token) {
        DartExecutor.Reply reply = call("setDataSession", map("apiBase", apiBase, "token", token, "callbacksPath", "/app/callbacks"));
        if (reply.errorCode() != null) throw new AssertionError(reply.errorMessage());
        awaitWork("qall-widget-now");
    }

    /** A callbacks widget placed on the home screen, tall enough for its rows; its id. */
    public static int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager widgets = Shadows.shadowOf(manager);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(CallbacksWidget.class, R.layout.widget_medium);
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 260);
        manager.updateAppWidgetOptions(id, tall);
        return id;
    }

    /** Runs a worker on this thread, as WorkManager would. */
    public static ListenableWorker.Result work(BiFunction<Context, WorkerParameters, ? extends Worker> worker) {
        return worker.apply(RuntimeEnvironment.getApplication(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null)).doWork();
    }

    /** Waits until the unique work name has run (WorkManager runs it on its own threads). */
    public static void awaitWork(String name) {
        await(name, () -> {
            try {
                return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()
                        .stream().allMatch(info -> info.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A sign-in as the web page hands it over. */
    public static Map<String, Object> session(String pbxUrl, String secret) {
        return map("extension", EXT, "secret", secret, "pbxUrl", pbxUrl, "integrationDocumentId", "doc-1");
    }

    /** Signs EXT in from Dart and waits until the phone is ready. */
    public static void signIn() {
        call("signIn", session("https://" + HOST, SECRET));
        await("ready", () -> "ready".equals(state().get("phone")));
    }

    /** The app's messaging service, as FCM starts it. */
    public static QallMessagingService messaging() {
        return Robolectric.buildService(QallMessagingService.class).create().get();
    }

    /** A push with this data, delivered as FCM does. */
    public static void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        messaging().onMessageReceived(new RemoteMessage(data));
    }

    /** The notification shown under tag, or null. */
    public static Notification notification(String tag) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (tag.equals(shown.getTag())) return shown.getNotification();
        }
        return null;
    }
}
