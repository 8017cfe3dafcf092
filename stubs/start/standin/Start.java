/*
 * The start: runs the app as Android does, under Robolectric (the application from the manifest,
 * then the launcher activity MainActivity), with the stand-ins of stubs/ in place of the hosts
 * (AndroidBoot installs the keystore provider first), and plays the Dart side and the PBX from a
 * script, one line at a time:
 *   CHANNEL METHOD [JSON]   Dart calls METHOD on CHANNEL of the main engine; the reply is printed
 *   pbx account HOST SN EXTENSION PASSWORD   the PBX has this extension (Pbx.addAccount)
 *   pbx incoming CALLID NUMBER [NAME]        a call comes in (YlsCall.onNewCallComing)
 *   pbx answer CALLID [NUMBER]               the far end answers (YlsCall.onCallStateChange, 5)
 *   pbx hangup CALLID [NUMBER]               the far end hangs up (YlsCall.onCallStateChange, 6)
 *   pbx member CALLID                        an added member answered: the library joins the legs
 *                                            (YlsCall.onMultiPartyCallState, onMultiPartyCallUnHold)
 *   pbx missed NUMBER                        a call from NUMBER was missed (YlsBase.onMissCallStatus)
 *   pbx event CODE [JSON]                    an SDK event, e.g. 4001, a kick-out (YlsBase.onSdkEventCode)
 *   push {DATA}                              FCM delivers a push with this data (QallMessagingService.onMessageReceived)
 *   api start TOKEN [FILE]   the Qall web API stand-in (QallApi) starts on 127.0.0.1, taking TOKEN,
 *                            with the data of the JSON file; later lines have $API replaced by its address
 *   api claimed NUMBER [WHO] another phone's WHO holds the claim on NUMBER (none: nobody does)
 *   api hold SECONDS         this phone's hold in the ring order (QallApi.hold)
 *   api wrapups COUNT [CUSTOMER]        calls waiting to be wrapped up (QallApi.wrapUps)
 *   api update AT TARGET [BY]           presence answers ask for an update to TARGET (QallApi.askUpdate)
 *   api app VERSION FILE     the origin's newest app and its APK file (QallApi.app)
 *   grant PERMISSION...      the user allows these permissions (e.g. android.permission.RECORD_AUDIO;
 *                            android.permission.REQUEST_INSTALL_PACKAGES: installs from Qall, in Settings)
 *   background / foreground  the user leaves Qall for another app / comes back (MainActivity paused
 *                            and stopped / restarted and resumed)
 *   wait SECONDS             that much time passes (the main looper's clock follows the real one)
 *   network                  the phone's network comes up: the connectivity host reports it, validated,
 *                            to the registered callbacks (WorkManager's network constraint is met)
 *   installer confirm        the package installer asks the user to confirm the last install session
 *                            committed (PackageInstaller.STATUS_PENDING_USER_ACTION)
 * After each line the main looper and the stand-in's events run for a while, and every call the
 * app made to Dart meanwhile is printed, every notification shown or changed, each request the
 * API answered and each update state posted to presence. With no script it prints the launch
 * action and the state.
 * Usage: java ... standin.Start [SCRIPT] (README: mvn -q -B test-compile exec:exec@start -Dscript=FILE).
 */
package standin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;

import in.qall.mobile.MainActivity;
import in.qall.mobile.push.QallMessagingService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long SETTLE_MS = 600;

    public static void main(String[] args) {
        System.setProperty("standin.script", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> main;
    private DartExecutor dart;
    private int printed, reported;
    /** What each notification (by tag and id) showed when last printed. */
    private final Map<String, String> shown = new HashMap<>();
    private QallApi api;
    private int answered;

    @Test
    public void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dart = FlutterEngine.running("main").getDartExecutor();
        settle(SETTLE_MS);
        printed = dart.calls().size();
        String script = System.getProperty("standin.script", "");
        if (script.isEmpty()) {
            System.out.println("launch action: " + reply(dart.call("qall/phone", "consumeLaunchAction", null)));
            System.out.println("state: " + reply(dart.call("qall/phone", "state", null)));
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (api != null) line = line.replace("$API", api.base());
            System.out.println("> " + line);
            String[] part = line.split("\\s+", 3);
            if (part[0].equals("push")) {
                push(new JSONObject(line.substring(4).trim()));
                settle(SETTLE_MS);
            } else if (part[0].equals("pbx")) {
                pbx(part[1], part.length > 2 ? part[2].split("\\s+", 2) : new String[0]);
                settle(SETTLE_MS);
            } else if (part[0].equals("api")) {
                api(part[1], part.length > 2 ? part[2].split("\\s+", 2) : new String[0]);
            } else if (part[0].equals("grant")) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(line.substring(6).trim().split("\\s+"));
                if (line.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                    Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                }
            } else if (part[0].equals("background") || part[0].equals("foreground")) {
                if (part[0].equals("background")) main.pause().stop(); else main.restart().resume();
                settle(SETTLE_MS);
            } else if (part[0].equals("wait")) {
                settle(Long.parseLong(part[1]) * 1000);
            } else if (part[0].equals("network")) {
                network();
                settle(SETTLE_MS);
            } else if (part[0].equals("installer")) {
                installer(part[1]);
                settle(SETTLE_MS);
            } else {
                Object args = part.length > 2 ? plain(new JSONTokener(part[2]).nextValue()) : null;
                DartExecutor.Reply reply = dart.call(part[0], part[1], args);
                settle(SETTLE_MS);
                System.out.println("< " + reply(reply));
            }
            List<DartExecutor.Call> calls = dart.calls();
            for (; printed < calls.size(); printed++) {
                DartExecutor.Call call = calls.get(printed);
                System.out.println("to Dart: " + call.channel + " " + call.method + " " + json(call.arguments, 0));
            }
            notifications();
            List<String> requests = api == null ? List.of() : api.log();
            for (; answered < requests.size(); answered++) System.out.println("API answered: " + requests.get(answered));
            List<JSONObject> presences = api == null ? List.of() : api.presences();
            for (; reported < presences.size(); reported++) {
                JSONObject update = presences.get(reported).getJSONObject("data").optJSONObject("update");
                if (update != null) System.out.println("presence update: " + update);
            }
        }
    }

    /** The Qall web API stand-in's side. */
    private void api(String what, String[] args) throws Exception {
        String rest = args.length > 1 ? args[1] : null;
        switch (what) {
            case "start" -> api = QallApi.start(args[0], rest == null ? new JSONObject() : new JSONObject(Files.readString(Paths.get(rest))));
            case "claimed" -> api.claimedByOther(args[0], rest);
            case "hold" -> api.hold(Integer.parseInt(args[0]));
            case "wrapups" -> api.wrapUps(Integer.parseInt(args[0]), rest);
            case "update" -> {
                String[] a = rest.split("\\s+", 2);
                api.askUpdate(args[0], a[0], a.length > 1 ? a[1] : null);
            }
            case "app" -> api.app(args[0], new File(rest));
            default -> throw new IllegalArgumentException("unknown api line: " + what);
        }
    }

    /** The far end's side of the SIP library stand-in. */
    private static void pbx(String event, String[] args) throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        String rest = args.length > 1 ? args[1] : "";
        switch (event) {
            case "account": {
                String[] a = (args[0] + " " + rest).trim().split("\\s+");
                Pbx.addAccount(a[0], a[1], a[2], a[3]);
                break;
            }
            case "incoming": {
                int id = Integer.parseInt(args[0]);
                String[] a = rest.split("\\s+", 2);
                // The library's argument order: number, name, call id, conference id, ..., linked id, start time.
                YlsCall.onNewCallComing(app, a[0], a.length > 1 ? a[1] : a[0], id, null, "", "", "", 0,
                        "linked-" + id + "-" + System.nanoTime(), System.currentTimeMillis() / 1000, 0, 0, "sip-" + id);
                break;
            }
            case "answer":
            case "hangup": {
                int id = Integer.parseInt(args[0]);
                int status = event.equals("answer") ? 5 : 6;
                YlsCall.onCallStateChange(new SipStatusVo(app, id, rest, status, 200, "", "sip-" + id, 0, "", "", null));
                break;
            }
            case "member": {
                int id = Integer.parseInt(args[0]);
                YlsCall.onMultiPartyCallState(app, id);
                YlsCall.onMultiPartyCallUnHold(id);
                break;
            }
            case "missed":
                // The library's argument order: caller, linked id, record status, start time, remote name.
                YlsBase.onMissCallStatus(app, args[0], "missed-" + System.nanoTime(), "no", System.currentTimeMillis() / 1000, "");
                break;
            case "event":
                YlsBase.onSdkEventCode(app, Integer.parseInt(args[0]), 0, rest.isEmpty() ? "{}" : rest);
                break;
            default:
                throw new IllegalArgumentException("unknown pbx event: " + event);
        }
    }

    /** The connectivity host's side: the active network is validated, and the registered callbacks hear of it. */
    private static void network() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        Shadows.shadowOf(connectivity).setNetworkCapabilities(active, new NetworkCapabilities.Builder(connectivity.getNetworkCapabilities(active))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
    }

    /** The package installer's side: its answer to the last install session committed. */
    private static void installer(String answer) throws Exception {
        if (!answer.equals("confirm")) throw new IllegalArgumentException("unknown installer answer: " + answer);
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
        PackageInstaller.Session session = installer.openSession(sessions.get(sessions.size() - 1).getSessionId());
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
    }

    /** FCM's side: a push with this data reaches the app's messaging service. */
    private static void push(JSONObject data) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.get(key).toString());
        }
        Robolectric.buildService(QallMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Prints each notification shown or changed since the last line. */
    private void notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE), body = extras.getCharSequence(Notification.EXTRA_TEXT);
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            String text = title + (body == null ? "" : ": " + body)
                    + (max > 0 ? " (" + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : "");
            if (!text.equals(shown.put(n.getTag() + "/" + n.getId(), text))) System.out.println("notification: " + text);
        }
    }

    /** Runs the main looper, its clock following the real one, while the stand-ins' threads work. */
    static void settle(long ms) throws InterruptedException {
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    private static String reply(DartExecutor.Reply reply) throws JSONException {
        if (!reply.isDone()) return "(no reply yet)";
        return reply.errorCode() == null ? json(reply.value(), 1)
                : "error " + reply.errorCode() + ": " + reply.errorMessage();
    }

    /** JSON text of a channel value, indented by indent (0: on one line). */
    private static String json(Object value, int indent) throws JSONException {
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof JSONObject) return indent > 0 ? ((JSONObject) wrapped).toString(indent) : wrapped.toString();
        if (wrapped instanceof JSONArray) return indent > 0 ? ((JSONArray) wrapped).toString(indent) : wrapped.toString();
        return String.valueOf(value);
    }

    /** JSON as the plain maps, lists and values a platform channel carries. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
