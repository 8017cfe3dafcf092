/*
 * Runs the main Flutter screen and turns incoming intents into launch-action strings that the Dart
 * side takes through consumeLaunchAction. A launch intent sets the pending action directly in
 * onCreate; a later intent is handed to deliverLaunchAction, with a callback that stores it as
 * pending. Widget dial taps are validated, then run through the call permission prompt and
 * CallbackClaims, matched against the owed callbacks cached for the widget. The WebLogin page
 * channel follows the Flutter engine's configure and cleanup, WebView cookies are flushed on
 * pause, and autofill is hidden from this activity.
 */
package in.qall.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.autofill.AutofillManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import in.qall.mobile.bridge.BridgeValidation;
import in.qall.mobile.downloads.AppDownloads;
import in.qall.mobile.login.WebLogin;
import in.qall.mobile.phone.CallbackClaims;
import in.qall.mobile.phone.PhoneManager;
import in.qall.mobile.widget.WidgetStore;
import in.qall.mobile.widget.WidgetSummary;

import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/**
 * The main screen. It turns launch intents (settings, the callbacks list, QChat links)
 * into launch actions, dials widget call taps, and hosts the web-login channel.
 */
public final class MainActivity extends QallFlutterActivity {
    public static final String ACTION_SETTINGS = "in.qall.mobile.action.SETTINGS";
    /** Opens the callbacks list. */
    public static final String ACTION_OPEN_CALLBACKS = "in.qall.mobile.action.OPEN_CALLBACKS";
    /** A tap on a widget call row: dial the number. */
    public static final String ACTION_WIDGET_DIAL = "in.qall.mobile.action.WIDGET_DIAL";
    public static final String EXTRA_NUMBER = "number";
    private static final String TAG = "QallWidget";

    private @Nullable MethodChannel loginChannel = null;

    /** The launch action waiting to be taken by {@link #consumeLaunchAction()}. */
    private @Nullable String launchAction = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the Flutter side can ask for it, so a cold start from settings, callbacks or
        // QChat opens the right page.
        launchAction = actionOf(getIntent());
        PhoneManager.INSTANCE.onAppOpened();
        // Handles the case where the widget tap is what launched the activity.
        handleWidgetDial(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWidgetDial(intent);
        // A launch action arriving while the app is open.
        @Nullable String action = actionOf(intent);
        if (action == null) return;
        // The callback stores the action as pending, where consumeLaunchAction will return it
        // once.
        deliverLaunchAction(action, () -> { launchAction = action; return Unit.INSTANCE; });
    }

    /**
     * A tap on a widget call row: validate the number, then ask for the call
     * permissions and dial.
     */
    private void handleWidgetDial(@Nullable Intent intent) {
        if (!ACTION_WIDGET_DIAL.equals(intent == null ? null : intent.getAction())) return;
        String raw = intent.getStringExtra(EXTRA_NUMBER);
        // Reset the action so the same intent can't start the call again.
        intent.setAction(Intent.ACTION_MAIN);
        String number; try {
            number = BridgeValidation.INSTANCE.dialNumber(raw);
        } catch (BridgeValidation.Invalid e) {
            // An invalid number ends here: no permission prompt and no call.
            Log.w(TAG, "widget call: not a number the phone can dial");
            return;
        }
        requestRuntimePermissions(CallActivity.Companion.callPermissions(),
                grants -> dialWidgetNumber(this, number, grants));
    }

    /**
     * Runs after the permission prompt, whatever its outcome: dials through the callback
     * claim, with the owed callback's details when the widget lists one for the number.
     */
    private static Unit dialWidgetNumber(
            MainActivity activity, String number, Map<?, ?> grants) {
        // Reads the summary cached for the widget; with no summary or no owed list, the plain
        // number is dialed with no callback details.
        @Nullable WidgetSummary cached = WidgetStore.INSTANCE.summary(activity);
        @Nullable WidgetSummary.Owed match = null;
        @Nullable List<WidgetSummary.Owed> owed = cached == null ? null : cached.getOwed();
        if (owed != null) {
            for (WidgetSummary.Owed row : owed) {
                // The first owed row whose number matches under CallbackClaims.sameNumber wins, so
                // a later duplicate row for the same number is ignored.
                if (CallbackClaims.INSTANCE.sameNumber(row.getMobileNumber(), number)) { match = row; break; } } }
        // With a match, the row's stored number, company and last-missed time are passed (for
        // example a row stored as "+91 …" matching a dialed local form sends the stored form).
        // Without one, the dialed number is passed twice and company and time are null.
        CallbackClaims.INSTANCE.claimThenDial(activity, number,
                match == null || match.getMobileNumber() == null ? number : match.getMobileNumber(),
                match == null ? null : match.getCompany(),
                match == null ? null : match.getLastMissedAt(),
                message -> showToastIfAny(activity, message));
        return Unit.INSTANCE;
    }

    private static Unit showToastIfAny(MainActivity activity, String message) {
        // A null message means no toast is shown.
        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        return Unit.INSTANCE;
    }

    /** The launch action an intent maps to, or null. */
    private @Nullable String actionOf(@Nullable Intent intent) {
        @Nullable String action = intent == null ? null : intent.getAction();
        if (action == null) return null;
        switch (action) {
            case ACTION_SETTINGS:
                return "settings";
            // Example: with a stored session path that BridgeValidation.callbacksPath accepts, the
            // result is "open:" followed by that path; a missing session, a missing path or a
            // throw gives null and no launch action.
            case ACTION_OPEN_CALLBACKS: {
                // The path comes from the stored widget session.
                @Nullable WidgetStore.Session session = WidgetStore.INSTANCE.session(this);
                @Nullable String stored = session == null ? null : session.getCallbacksPath();
                if (stored == null) return null;
                @Nullable String path;
                try {
                    path = BridgeValidation.INSTANCE.callbacksPath(stored);
                } catch (Throwable ignored) {
                    path = null;
                }
                return path == null ? null : "open:" + path;
            }
            case "in.qall.mobile.OPEN_QCHAT": {
                // An invalid url falls back to the QChat home.
                @Nullable String path = null;
                String url = intent.getStringExtra("url");
                if (url != null) {
                    try {
                        path = BridgeValidation.INSTANCE.qchatPath(url);
                    } catch (Throwable ignored) {
                    }
                }
                // So "in.qall.mobile.OPEN_QCHAT" with no url, or one that fails validation, yields
                // "open:/app/qchat".
                if (path == null) path = "/app/qchat";
                return "open:" + path;
            }
        }
        // Any other action, including ACTION_WIDGET_DIAL and ACTION_MAIN, maps to no launch
        // action.
        return null;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        loginChannel = WebLogin.INSTANCE.attachPage(this, engine.getDartExecutor().getBinaryMessenger());
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        // Detached before the superclass cleanup, then cleared so a repeated cleanup is harmless.
        if (loginChannel != null) WebLogin.INSTANCE.detachPage(loginChannel);
        loginChannel = null;
        super.cleanUpFlutterEngine(engine);
    }

    @Override
    public void onResume() {
        super.onResume();
        PhoneManager.INSTANCE.emit();
        // Called on every return to the foreground, together with PhoneManager.emit.
        AppDownloads.INSTANCE.refresh(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist the WebView cookies when the app leaves the foreground.
        CookieManager.getInstance().flush();
    }

    /**
     * Hides the AutofillManager from this activity, so the Flutter view sees autofill as
     * unavailable. Every other service is looked up as usual.
     */
    @Override
    public Object getSystemService(String name) {
        return name.equals(getSystemServiceName(AutofillManager.class)) ? null : super.getSystemService(name);
    }

    /** Returns the pending launch action once, then clears it. */
    @Override
    public @Nullable String consumeLaunchAction() {
        final @Nullable String toBeConsumed = launchAction;
        // Example: after a launch with ACTION_SETTINGS, the first call returns "settings" and
        // every later call returns null until a new action arrives.
        launchAction = null;
        return toBeConsumed;
    }
}
