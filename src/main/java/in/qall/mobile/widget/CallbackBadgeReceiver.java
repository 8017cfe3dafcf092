package in.qall.mobile.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the badge dismissed broadcast and forwards it to {@link CallbackBadge#dismissed}.
 */
public final class CallbackBadgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "in.qall.mobile.widget.BADGE_DISMISSED")) {
            CallbackBadge.INSTANCE.dismissed(context, intent.getIntExtra("count", 0));
        }
    }
}
