/*
 * Sends pushes through the shared push helper and checks what each kind leads to. A call push
 * rings through the SDK's call list and sound, and a Missed Call push for the same call ends it
 * with a notification. A check_in push posts presence to a QallApi server, and a qchat push shows
 * a messaging notification whose tap gives MainActivity an open action. The last test follows
 * push-token registration state through connect, a failed registration while offline, its retry
 * and sign-out.
 */
package in.qall.mobile.push;

import static in.qall.mobile.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationCompat;

import com.jaltalin.linkus.utils.SoundManager;

import in.qall.mobile.MainActivity;
import in.qall.mobile.bridge.BridgeValidation;
import in.qall.mobile.phone.PhoneManager;
import in.qall.mobile.widget.WidgetStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.QallApi;

/** Pushes routed by QallMessagingService, the push token with the PBX, QChat. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The call push and the Missed Call push carry these same two values, which is the pair the
     * first test uses to name one call.
     */
    private static final String LINKED = "1700000000.42", STARTED = "1700000000";

    @Test
    public void aCallPushRingsThroughTheSdkAndAMissedCallPushIsReported() {
        freshPhone();
        push("text", "You have a new call!", "title", "2002", "Name", "Bob", "Linkedid", LINKED, "starttimestamp", STARTED);
        await("ringing", () -> "ringing".equals(PhoneManager.INSTANCE.snapshot().get("serviceMode")));
        Map<?, ?> call = (Map<?, ?>) ((List<?>) PhoneManager.INSTANCE.snapshot().get("calls")).get(0);
        assertEquals("2002 incoming", call.get("number") + " " + call.get("state"));
        // The test expects play type 101 while the call rings, and -1 once the missed-call push
        // has ended the call.
        assertEquals(101, SoundManager.currentPlayType);
        assertNotNull(PushRegistrar.INSTANCE.lastPushAt());

        push("text", "Missed Call", "title", "2002", "Linkedid", LINKED, "starttimestamp", STARTED);
        await("missed-call notification", () -> notification("2002") != null);
        assertEquals("Missed call", notification("2002").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(-1, SoundManager.currentPlayType);
        assertFalse(PhoneManager.INSTANCE.isInCall());
    }

    @Test
    public void aCheckInPushPostsPresence() {
        QallApi api = QallApi.start("token-0123456789abcdef", new JSONObject());
        try {
            WidgetStore.INSTANCE.saveSession(app, new BridgeValidation.DataSession(api.base(), "token-0123456789abcdef",
                    null, null, "/app/callbacks"));
            push("qall_kind", "check_in");
            // This is asserted without waiting, so the presence post has reached the server by the
            // time push returns. The saved session's base and token point the post at this server.
            assertEquals("android", api.lastPresence().optJSONObject("data").optJSONObject("app").optString("kind"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void aQchatPushShowsItsMessageAndItsTapOpensQchat() {
        freshPhone();
        push("qall_kind", "qchat", "title", "Sales", "sender", "Ann", "body", "Hello", "url", "/app/qchat/room/7");
        Notification shown = notification("/app/qchat/room/7");
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown);
        NotificationCompat.MessagingStyle.Message message = style.getMessages().get(0);
        assertEquals("Sales: Ann: Hello", style.getConversationTitle() + ": " + message.getPerson().getName() + ": " + message.getText());

        // Building MainActivity from the notification's saved content intent plays the tap, and
        // consumeLaunchAction then gives back the action the tap left.
        Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        assertEquals("open:/app/qchat/room/7", call("consumeLaunchAction", null).value());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pushState() {
        return (Map<String, Object>) state().get("push");
    }

    @Test
    public void theTokenIsRegisteredOnConnectAndWhenNewAFailureIsRetriedAndSignOutForgetsIt() {
        main();
        signIn();
        await("registered on connect", () -> pushState().get("registered") == Boolean.TRUE);

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the registration for the new token fails with code -1000 and is
        // marked for retry.
        shadowOf(network).setActiveNetworkInfo(null);
        messaging().onNewToken("fresh-token-1");
        await("failure", () -> pushState().get("error") != null);
        assertEquals("The phone system did not accept the push registration (code -1000); retrying.", pushState().get("error"));
        assertEquals(Boolean.TRUE, pushState().get("retrying"));
        assertEquals(Boolean.FALSE, pushState().get("registered"));

        shadowOf(network).setActiveNetworkInfo(online);
        // Advancing the main looper by 30 seconds lets the scheduled retry run, now that the
        // network is back.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await("registered after the retry", () -> pushState().get("registered") == Boolean.TRUE && pushState().get("error") == null);
        call("signOut", null);
        await("forgotten on sign-out", () -> pushState().get("registered") == Boolean.FALSE);
    }
}
