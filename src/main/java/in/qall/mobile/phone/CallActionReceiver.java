/*
 * Sends notification call actions to PhoneManager, chosen by intent action and carrying the call
 * id from the extra. The Companion builds the matching intents aimed at this receiver. A missing
 * or unknown action does nothing.
 */
package in.qall.mobile.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.qall.mobile.store.AppPrefs;

/** Handles the call actions (hang up, mute, speaker, decline) and turning "always connected" off. */
public final class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_HANGUP = "in.qall.mobile.action.HANGUP";
    public static final String ACTION_MUTE = "in.qall.mobile.action.MUTE";
    public static final String ACTION_SPEAKER = "in.qall.mobile.action.SPEAKER";
    public static final String ACTION_DECLINE = "in.qall.mobile.action.DECLINE";
    /** Turns the "always connected" preference off. */
    public static final String ACTION_ALWAYS_CONNECTED_OFF = "in.qall.mobile.action.ALWAYS_CONNECTED_OFF";
    public static final String EXTRA_CALL_ID = "callId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and that value is still passed to hang up, mute and decline;
        // speaker takes no id.
        int callId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        String action = intent.getAction();
        // Null is checked before the switch because a switch on a null String throws.
        if (action == null) return;
        switch (action) {
            case ACTION_HANGUP -> PhoneManager.INSTANCE.hangup(callId);
            case ACTION_MUTE -> PhoneManager.INSTANCE.toggleMute(callId);
            case ACTION_SPEAKER -> PhoneManager.INSTANCE.toggleSpeaker();
            case ACTION_DECLINE -> PhoneManager.INSTANCE.decline(callId);
            case ACTION_ALWAYS_CONNECTED_OFF -> {
                // Turn the preference off, then emit the new state.
                AppPrefs.INSTANCE.setAlwaysConnected(context, false);
                PhoneManager.INSTANCE.emit();
            }
        }
    }

    /**
     * Holds the intent builder as an instance that callers reach through the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {}

        /** A broadcast intent for one of the actions, targeted at this receiver. */
        public Intent intent(Context context, String action, int callId) {
            // Naming this receiver's class means only it gets the broadcast. The action picks the
            // branch in onReceive, and the call id travels in EXTRA_CALL_ID.
            return new Intent(context, CallActionReceiver.class)
                    .setAction(action).putExtra(EXTRA_CALL_ID, callId);
        }
    }

    public static final Companion Companion = new Companion();
}
