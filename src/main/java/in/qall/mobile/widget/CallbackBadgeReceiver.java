package in.qall.mobile.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the badge dismissed broadcast and forwards it to {@link CallbackBadge#dismissed}.
 */
public final class CallbackBadgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("in.qall.mobile.widget.BADGE_DISMISSED".equals(intent.getAction())) {
            CallbackBadge.INSTANCE.dismissed(context, intent.getIntExtra("count", 0));
        }
    }
}
