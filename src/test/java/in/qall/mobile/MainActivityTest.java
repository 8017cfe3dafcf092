/*
 * Checks how MainActivity hands launch actions to Dart. A cold start stores the intent's action,
 * which consumeLaunchAction returns once and then null. An intent to a running activity is also
 * pushed to Dart as a launchAction call. Resuming the activity sends Dart a fresh state.
 */
package in.qall.mobile;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.autofill.AutofillManager;

import in.qall.mobile.bridge.BridgeValidation;
import in.qall.mobile.widget.WidgetStore;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The main screen hosts both channels, gives launch actions to Dart once, emits on resume. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asks Dart's channel for the launch action twice: the first reply is returned, and the second
     * must be null, which shows that the first read consumed it.
     */
    private static String coldStart(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Object first = call("consumeLaunchAction", null).value();
        assertNull(call("consumeLaunchAction", null).value());
        return (String) first;
    }

    @Test
    public void launchActionsReachDartOnce() {
        freshPhone();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("settings", coldStart(new Intent(MainActivity.ACTION_SETTINGS)));
        // With no data session saved, an open-callbacks intent yields no launch action.
        assertNull(coldStart(new Intent(MainActivity.ACTION_OPEN_CALLBACKS)));
        WidgetStore.INSTANCE.saveSession(app, BridgeValidation.INSTANCE.dataSession(map("apiBase", "https://qall.example/api",
                "token", "token-0123456789abcdef", "callbacksPath", "/app/callbacks?tab=owed"), false));
        // Once a session is saved, the action is "open:" followed by that session's callbacksPath,
        // query included.
        assertEquals("open:/app/callbacks?tab=owed", coldStart(new Intent(MainActivity.ACTION_OPEN_CALLBACKS)));
        Intent qchat = new Intent("in.qall.mobile.OPEN_QCHAT");
        assertEquals("open:/app/qchat", coldStart(qchat));
        assertEquals("open:/app/qchat/room/7", coldStart(new Intent(qchat).putExtra("url", "/app/qchat/room/7")));
        // A url extra that is not an /app/qchat path falls back to the Qchat root.
        assertEquals("open:/app/qchat", coldStart(new Intent(qchat).putExtra("url", "https://elsewhere.example/")));
    }

    @Test
    public void laterIntentsAndResumesReachDart() {
        freshPhone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DartExecutor dart = dart("main");
        // A null errorCode shows that the qall/login channel is answered alongside qall/phone.
        assertNull(dart.call("qall/login", "hide", null).errorCode()); // the login page channel answers
        controller.newIntent(new Intent(MainActivity.ACTION_SETTINGS));
        List<DartExecutor.Call> calls = dart.calls();
        DartExecutor.Call last = calls.get(calls.size() - 1);
        // The new intent reaches Dart at once as the last call, and it is still held for
        // consumeLaunchAction.
        assertEquals("launchAction settings", last.method + " " + last.arguments);
        assertEquals("settings", call("consumeLaunchAction", null).value());

        // sent counts the calls made before pause and resume, so the call at that index is the
        // first one sent on resume.
        int sent = dart.calls().size();
        controller.pause().resume();
        assertEquals("state", dart.calls().get(sent).method);
        assertNull(main.getSystemService(AutofillManager.class));
    }
}
