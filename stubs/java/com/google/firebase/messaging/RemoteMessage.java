/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push, held as the bundle FCM delivers.
 * Its data is every string entry except FCM's own keys (google.*, gcm.*, from, message_type,
 * collapse_key); its priority comes from the google.* priority keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                    || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) continue;
            data.put(key, (String) value);
        }
        return Collections.unmodifiableMap(data);
    }

    /**
     * The priority the push was delivered with: the delivered priority, else normal when FCM
     * reduced it, else the priority it was sent with. "high" is PRIORITY_HIGH, "normal"
     * PRIORITY_NORMAL, anything else PRIORITY_UNKNOWN.
     */
    public int getPriority() {
        String priority = bundle.getString("google.delivered_priority");
        if (priority == null) {
            if ("1".equals(bundle.getString("google.priority_reduced"))) return PRIORITY_NORMAL;
            priority = bundle.getString("google.priority");
        }
        if ("high".equals(priority)) return PRIORITY_HIGH;
        if ("normal".equals(priority)) return PRIORITY_NORMAL;
        return PRIORITY_UNKNOWN;
    }
}
