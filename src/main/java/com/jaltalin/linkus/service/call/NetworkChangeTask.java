/*
 * A Callable that dispatches on mode to a static task routine: 1 handles a network change on a
 * YlsBaseManager, 2 confirms an attended transfer on a YlsCallManager.
 */
package com.jaltalin.linkus.service.call;

import android.content.Context;

import com.jaltalin.linkus.service.base.YlsBaseManager;

import java.util.concurrent.Callable;

public final class NetworkChangeTask implements Callable {
    public final Context context;
    public final int mode;
    public final Object target;

    public NetworkChangeTask(Context context, int mode, Object target) {
        this.context = context;
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object call() {
        if (mode == 1) {
            return YlsBaseManager.runNetworkChange((YlsBaseManager) target, context);
        }
        return YlsCallManager.confirmTransferTask((YlsCallManager) target, context);
    }
}
