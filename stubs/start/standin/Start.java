/*
 * The start: runs the app as Android does, under Robolectric (the application from the manifest,
 * then the launcher activity MainActivity), with the stand-ins of stubs/ in place of the hosts
 * (AndroidBoot installs the keystore provider first), and plays the Dart side and the PBX from a
 * script, one line at a time:
 *   CHANNEL METHOD [JSON]   Dart calls METHOD on CHANNEL of the main engine; the reply is printed
 *   @ENTRYPOINT CHANNEL METHOD [JSON]        the same on that engine (loginMain, callMain)
 *   answer CHANNEL METHOD JSON               the main page answers the app's later calls of METHOD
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
 *   background / foreground  the user leaves Qall for another app / comes back (its open screens
 *                            paused and stopped / restarted and resumed)
 *   wait SECONDS             that much time passes (the main looper's clock follows the real one)
 *   network                  the phone's network comes up: the connectivity host reports it, validated,
 *                            to the registered callbacks (WorkManager's network constraint is met)
 *   installer confirm        the package installer asks the user to confirm the last install session
 *                            committed (PackageInstaller.STATUS_PENDING_USER_ACTION)
 *   open URI                 the user follows a link (ACTION_VIEW), e.g. open tel:+91 98765 43210
 *   tap TITLE [BUTTON]       the user taps the notification titled TITLE, or its button (its PendingIntent)
 *   dismiss TITLE            the user swipes the notification away (its delete intent)
 *   press BUTTON             the user presses that button of the dialog shown last
 *   boot / updated           the system sends BOOT_COMPLETED / MY_PACKAGE_REPLACED
 *   widget WIDTH HEIGHT      the user places the callbacks widget at that size in dp
 *   widget tap TEXT          the user taps the widget's view showing TEXT (or its row's call button)
 *   permission allow|deny    the user answers the open permission prompt
 * While a line plays, the main looper and the stand-ins' events run for a while, and Android's part
 * is done as it goes: the services and screens the app asks for are started and, once stopped or
 * finished, destroyed; a full-screen intent is sent while Qall isn't in front. Every call the app
 * makes to Dart is printed, every notification shown, changed or closed, each screen, dialog, toast
 * and permission prompt, the widget's texts, each request the API answered and each update state
 * posted to presence. With no script it prints the launch action and the state.
 * Usage: java ... standin.Start [SCRIPT] (README: mvn -q -B test-compile exec:exec@start -Dscript=FILE).
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;

import in.qall.mobile.MainActivity;
import in.qall.mobile.phone.PhoneManager;
import in.qall.mobile.push.QallMessagingService;
import in.qall.mobile.widget.CallbacksWidget;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long SETTLE_MS = 600;

    public static void main(String[] args) {
        System.setProperty("standin.script", args.length > 0 ? args[0] : "");
        // Robolectric reports each broadcast's receivers on stderr; the start leaves that out.
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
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
    /** What the line being played called on Dart, while its reply is printed without a label. */
    private String current;
    private int answered;
    /** The app's running services by class name, and its open screens by class. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    private int started, dialogsShown, toastsShown, widgetId;
    /** The screens stopped while the user is away from Qall (the background line). */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private String widgetShown = "";
    /** The main page's answers by "CHANNEL METHOD", and the replies still to come by what was called. */
    private final Map<String, Object> answers = new HashMap<>();
    private final Map<String, DartExecutor.Reply> pending = new LinkedHashMap<>();
    private final Set<ShadowActivity.PermissionsRequest> prompts = new HashSet<>(), answeredPrompts = new HashSet<>();

    @Test
    public void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.put(MainActivity.class, main);
        Application app = RuntimeEnvironment.getApplication();
        dart = FlutterEngine.running("main").getDartExecutor();
        printed = Integer.MAX_VALUE; // the page's calls while it starts are left out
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
            } else if (part[0].equals("pbx")) {
                pbx(part[1], part.length > 2 ? part[2].split("\\s+", 2) : new String[0]);
            } else if (part[0].equals("api")) {
                api(part[1], part.length > 2 ? part[2].split("\\s+", 2) : new String[0]);
            } else if (part[0].equals("grant")) {
                Shadows.shadowOf(app).grantPermissions(line.substring(6).trim().split("\\s+"));
                if (line.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                }
            } else if (part[0].equals("background") || part[0].equals("foreground")) {
                if (part[0].equals("foreground")) for (ActivityController<? extends Activity> screen : stopped) screen.restart().resume();
                else for (ActivityController<? extends Activity> screen : screens.values()) if (!stopped.contains(screen)) screen.pause().stop();
                if (part[0].equals("foreground")) stopped.clear(); else stopped.addAll(screens.values());
            } else if (part[0].equals("network")) {
                network();
            } else if (part[0].equals("installer")) {
                installer(part[1]);
            } else if (part[0].equals("answer")) {
                String[] answer = part[2].split("\\s+", 2);
                answers.put(part[1] + " " + answer[0], plain(new JSONTokener(answer[1]).nextValue()));
            } else if (part[0].equals("open")) {
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim()))
                        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (part[0].equals("tap") || part[0].equals("dismiss")) {
                tap(part[0], line.substring(part[0].length()).trim());
            } else if (part[0].equals("press")) {
                press(line.substring(6).trim());
            } else if (part[0].equals("boot") || part[0].equals("updated")) {
                app.sendBroadcast(new Intent(part[0].equals("boot") ? Intent.ACTION_BOOT_COMPLETED : Intent.ACTION_MY_PACKAGE_REPLACED));
            } else if (part[0].equals("widget")) {
                widget(line.substring(7).trim());
            } else if (part[0].equals("permission")) {
                permission(part[1].equals("allow"));
            } else if (!part[0].equals("wait")) {
                // Dart's call: "CHANNEL METHOD [JSON]" on the main page, "@ENTRYPOINT CHANNEL METHOD [JSON]" on that engine.
                int at = part[0].startsWith("@") ? 1 : 0;
                String[] call = line.split("\\s+", 3 + at);
                FlutterEngine engine = FlutterEngine.running(at == 1 ? part[0].substring(1) : "main");
                if (engine == null) throw new IllegalArgumentException("no engine runs " + part[0]);
                Object args = call.length > at + 2 ? plain(new JSONTokener(call[at + 2]).nextValue()) : null;
                current = call[at] + " " + call[at + 1];
                pending.put(current, engine.getDartExecutor().call(call[at], call[at + 1], args));
            }
            settle(part[0].equals("wait") ? Long.parseLong(part[1]) * 1000 : SETTLE_MS);
            if (pending.containsKey(current)) System.out.println("< (no reply yet)");
            current = null;
        }
    }

    /**
     * Android's and Dart's part after each step of the main looper: the services and screens the app
     * asked for are started, the stopped and finished ones destroyed; the calls to Dart (answered where
     * the page has an answer), the notifications, dialogs, toasts, permission prompts, the widget's
     * texts, late replies and the API's requests are printed. True while something was handed on.
     */
    private boolean android() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = Shadows.shadowOf(app);
        PackageManager packages = app.getPackageManager();
        boolean acted = false;
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) stopped(intent.getComponent().getClassName());
        for (String type : new ArrayList<>(services.keySet())) {
            if (Shadows.shadowOf(services.get(type).get()).isStoppedBySelf()) stopped(type);
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; acted = true) {
            ResolveInfo info = packages.resolveService(intent, 0);
            if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) continue;
            ServiceController<? extends Service> service = services.get(info.serviceInfo.name);
            if (service == null) services.put(info.serviceInfo.name, service = Robolectric.buildService(
                    Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create());
            service.withIntent(intent).startCommand(0, ++started);
        }
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; acted = true) {
            ResolveInfo info = packages.resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) continue;
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> open = screens.get(type);
            if (open != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                open.newIntent(intent);
                if (stopped.remove(open)) open.restart().resume();
            } else {
                screens.put(type, Robolectric.buildActivity(type, intent).setup());
            }
            System.out.println("screen: " + type.getSimpleName());
        }
        for (Iterator<ActivityController<? extends Activity>> it = screens.values().iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (!screen.get().isFinishing()) continue;
            (stopped.remove(screen) ? screen : screen.pause().stop()).destroy();
            it.remove();
            acted = true;
            System.out.println("screen closed: " + screen.get().getClass().getSimpleName());
        }
        List<DartExecutor.Call> calls = dart.calls();
        for (; printed < calls.size(); printed++) {
            DartExecutor.Call call = calls.get(printed);
            System.out.println("to Dart: " + call.channel + " " + call.method + " " + json(call.arguments, 0));
            if (answers.containsKey(call.channel + " " + call.method)) {
                call.reply(answers.get(call.channel + " " + call.method));
                acted = true;
            }
        }
        acted |= notifications();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            ShadowDialog shadow = Shadow.extract(dialog);
            StringBuilder text = new StringBuilder("dialog: " + shadow.getTitle());
            if (shadow instanceof ShadowAlertDialog) text.append(": ").append(((ShadowAlertDialog) shadow).getMessage()).append(" ").append(buttons(dialog));
            System.out.println(text);
        }
        List<Toast> toasts = system.getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        for (ActivityController<? extends Activity> screen : screens.values()) {
            ShadowActivity.PermissionsRequest prompt = Shadows.shadowOf(screen.get()).getLastRequestedPermission();
            if (prompt != null && prompts.add(prompt)) System.out.println("permission prompt: " + String.join(", ", prompt.requestedPermissions));
        }
        if (widgetId != 0) {
            String text = String.join(" | ", texts(Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)));
            if (!text.equals(widgetShown)) System.out.println("widget: " + (widgetShown = text));
        }
        for (Iterator<Map.Entry<String, DartExecutor.Reply>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DartExecutor.Reply> reply = it.next();
            if (!reply.getValue().isDone()) continue;
            System.out.println("< " + (reply.getKey().equals(current) ? "" : reply.getKey() + ": ") + reply(reply.getValue()));
            it.remove();
        }
        List<String> requests = api == null ? List.of() : api.log();
        for (; answered < requests.size(); answered++) System.out.println("API answered: " + requests.get(answered));
        List<JSONObject> presences = api == null ? List.of() : api.presences();
        for (; reported < presences.size(); reported++) {
            JSONObject update = presences.get(reported).getJSONObject("data").optJSONObject("update");
            if (update != null) System.out.println("presence update: " + update);
        }
        return acted;
    }

    /** A service that stopped itself or was stopped is destroyed. */
    private void stopped(String type) {
        ServiceController<? extends Service> service = services.remove(type);
        if (service != null) service.destroy();
    }

    /** The user taps the notification titled TITLE [or its button BUTTON], or swipes it away. */
    private void tap(String how, String what) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            Notification notification = n.getNotification();
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title == null || !what.startsWith(title.toString())) continue;
            String button = what.substring(title.length()).trim();
            PendingIntent intent = how.equals("dismiss") ? notification.deleteIntent : notification.contentIntent;
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (!button.isEmpty() && action.title.toString().equals(button)) intent = action.actionIntent;
            }
            if (how.equals("dismiss") || button.isEmpty() && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(n.getTag(), n.getId());
            }
            if (intent != null) intent.send();
            return;
        }
        throw new IllegalArgumentException("no notification shown: " + what);
    }

    /** The user presses a button of the dialog shown last. */
    private void press(String label) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        for (int which : BUTTONS) {
            Button button = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(which) : null;
            if (button != null && button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no dialog with the button " + label);
    }

    private static final int[] BUTTONS = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};

    private static String buttons(Dialog dialog) {
        List<String> labels = new ArrayList<>();
        for (int which : BUTTONS) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) labels.add(button.getText().toString());
        }
        return labels.toString();
    }

    /** The user answers the permission prompt open last, as Android hands a prompt's result to its activity. */
    private void permission(boolean allow) {
        for (ActivityController<? extends Activity> screen : screens.values()) {
            ShadowActivity shadow = Shadows.shadowOf(screen.get());
            ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
            if (prompt == null || !prompts.contains(prompt) || !answeredPrompts.add(prompt)) continue;
            int[] results = new int[prompt.requestedPermissions.length];
            if (allow) Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
            else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK,
                    new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            return;
        }
        throw new IllegalArgumentException("no permission prompt open");
    }

    /**
     * The home screen's side: "WIDTH HEIGHT" places the callbacks widget at that size in dp (bound to
     * CallbacksWidget with those options, then the broadcasts the system sends); "tap TEXT" taps the
     * view showing TEXT, or the row holding it where the row's view takes the tap.
     */
    private void widget(String what) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        if (what.startsWith("tap ")) {
            String text = what.substring(4).trim();
            for (View view : shown(Shadows.shadowOf(widgets).getViewFor(widgetId))) {
                if (!(view instanceof TextView) || !((TextView) view).getText().toString().equals(text)) continue;
                // The view, or the nearest view holding it with a shown view that takes the tap.
                for (View holder = view; holder != null; holder = holder.getParent() instanceof View ? (View) holder.getParent() : null) {
                    for (View tapped : shown(holder)) if (tapped.hasOnClickListeners()) {
                        tapped.performClick();
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("the widget shows no " + text + " that takes a tap");
        }
        String[] size = what.split("\\s+");
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(size[0]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Integer.parseInt(size[0]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Integer.parseInt(size[1]));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Integer.parseInt(size[1]));
        ComponentName provider = new ComponentName(app, CallbacksWidget.class);
        Shadows.shadowOf(widgets).setAllowedToBindAppWidgets(true);
        widgets.bindAppWidgetIdIfAllowed(++widgetId, provider, options);
        if (widgetId == 1) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /** The shown views under view (view first), in order; hidden ones and what they hold are left out. */
    private static List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return views;
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return views;
    }

    /** The texts the shown views under view show, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View v : shown(view)) if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        return texts;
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

    /**
     * Prints each notification shown or changed since the last line, with its buttons; while Qall
     * isn't in the foreground, a new one's full-screen intent is sent, as the system does. True if one was.
     */
    private boolean notifications() throws PendingIntent.CanceledException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<String, String> now = new HashMap<>();
        boolean sent = false;
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            Notification notification = n.getNotification();
            Bundle extras = notification.extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE), body = extras.getCharSequence(Notification.EXTRA_TEXT);
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            List<String> buttons = new ArrayList<>();
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) buttons.add(action.title.toString());
            String text = title + (body == null ? "" : ": " + body)
                    + (max > 0 ? " (" + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : "")
                    + (buttons.isEmpty() ? "" : " " + buttons);
            now.put(n.getTag() + "/" + n.getId(), text);
            if (text.equals(shown.get(n.getTag() + "/" + n.getId()))) continue;
            System.out.println("notification: " + text);
            if (notification.fullScreenIntent != null && !PhoneManager.INSTANCE.isAppInForeground()) {
                notification.fullScreenIntent.send();
                sent = true;
            }
        }
        for (String key : shown.keySet()) if (!now.containsKey(key)) System.out.println("notification closed: " + shown.get(key));
        shown.clear();
        shown.putAll(now);
        return sent;
    }

    /**
     * Runs the main looper, its clock following the real one, while the stand-ins' threads work, and
     * does Android's part after each step.
     */
    private void settle(long ms) throws Exception {
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            android();
            Thread.sleep(10);
        }
        do ShadowLooper.shadowMainLooper().idle(); while (android());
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
