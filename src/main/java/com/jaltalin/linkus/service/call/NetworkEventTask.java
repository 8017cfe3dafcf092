/*
 * A Callable that dispatches on mode to a static task routine, casting its target and argument to
 * the types that routine takes: 1 handles a push message, 2 a blind transfer (both on a
 * YlsCallManager), 3 a network broadcast on a NetWorkReceiver.
 */
package com.jaltalin.linkus.service.call;

import android.content.Context;

import com.jaltalin.linkus.utils.receiver.NetWorkReceiver;

import org.json.JSONObject;

import java.util.concurrent.Callable;

public final class NetworkEventTask implements Callable {
    public final Object target;
    public final Object arg;
    public final Context context;
    public final int mode;

    public NetworkEventTask(Object target, Object arg, Context context, int mode) {
        this.target = target;
        this.arg = arg;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 1:
                return YlsCallManager.handlerPushMessageTask((YlsCallManager) target, (JSONObject) arg, context);
            case 2:
                return YlsCallManager.blindTransferTask((YlsCallManager) target, (String) arg, context);
            default:
                return NetWorkReceiver.runNetworkChange((NetWorkReceiver) target, (String) arg, context);
        }
    }
}
