/*
 * Routes each incoming push by its data map. Export, check-in and Qchat messages go to their own
 * handlers and stop there, and everything else is treated as a call push. For a call push, the
 * data is turned into a JSON payload, the delivered priority is worked out for the log line, and
 * the payload is passed to PhoneManager.onPush. A new token goes to both PushRegistrar and
 * QchatPush.
 */
package in.qall.mobile.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.qall.mobile.downloads.ExportNotifications;
import in.qall.mobile.phone.DeviceStateReporter;
import in.qall.mobile.phone.PhoneManager;
import in.qall.mobile.update.ForcedUpdate;

import java.util.Map;

import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class QallMessagingService extends FirebaseMessagingService {
    private static final String TAG = "QallPush";
    public static final Companion Companion = new Companion();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The checks run in this order and the first match returns, so a message that matches
        // several is handled only by the earliest.
        if (ExportNotifications.INSTANCE.isExport(message.getData())) {
            ExportNotifications.INSTANCE.onPush(getApplicationContext(), message.getData());
            return;
        }
        if (ForcedUpdate.INSTANCE.isCheckIn(message.getData())) {
            DeviceStateReporter.INSTANCE.checkInNow(getApplicationContext(), "asked");
            return;
        }
        if (QchatPush.INSTANCE.isQchat(message.getData())) {
            QchatPush.INSTANCE.onMessage(getApplicationContext(), message);
            return;
        }
        // Only call pushes reach this point, so PushRegistrar hears only about those.
        PushRegistrar.INSTANCE.onPushReceived();
        JSONObject payload = Companion.payloadOf(message.getData());
        // payloadOf returns null only for an empty data map.
        if (payload == null) {
            Log.w(TAG, "push without a usable payload (keys: " + message.getData().keySet() + ")");
            return;
        }
        boolean hasLinkedId = !StringsKt.isBlank(payload.optString("Linkedid"));
        // delivered priority: 1 high, 2 normal, 0 unknown
        int delivered = message.getPriority();
        Log.i(TAG, "push received (priority " + delivered + ", " + (hasLinkedId ? "Linkedid set" : "no Linkedid") + ", keys: " + message.getData().keySet() + ")");
        PhoneManager.INSTANCE.onPush(getApplicationContext(), payload);
    }

    @Override
    public void onNewToken(String token) {
        PushRegistrar.INSTANCE.onNewToken(token);
        QchatPush.INSTANCE.onNewToken(getApplicationContext());
    }

    public static final class Companion {
        private Companion() {
        }

        public final JSONObject payloadOf(Map<String, String> data) {
            if (data.isEmpty()) return null;
            JSONObject flat = new JSONObject(data);
            // A top-level text, title or Type key means the data already is the payload.
            if (flat.has("text") || flat.has("title") || flat.has("Type")) return flat;
            // Otherwise it looks for a value holding nested JSON. For example, a value of
            // {"text":"hi"} is parsed and returned in place of the flat map. Values that fail to
            // parse are skipped.
            for (String value : data.values()) {
                String candidate = StringsKt.trim(value).toString();
                if (candidate.startsWith("{")) {
                    try {
                        JSONObject nested = new JSONObject(candidate);
                        if (nested.has("text")) return nested;
                        if (nested.has("title")) return nested;
                    } catch (Exception e) {
                    }
                }
            }
            return flat;
        }
    }
}
