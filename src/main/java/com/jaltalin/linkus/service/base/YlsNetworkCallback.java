/*
 * Bridges Android default-network events to the SDK: a new network schedules the manager's
 * network-change handling on the SDK pool, while a lost network only tells the call state
 * listener, if one is set, that connectivity changed, leaving registration untouched.
 */
package com.jaltalin.linkus.service.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.CallStateCallback;

public class YlsNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final YlsBaseManager manager;
    public final Context context;

    public YlsNetworkCallback(YlsBaseManager manager, Context context) {
        super();
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onAvailable(Network network) {
        manager.scheduleNetworkChange(context);
    }

    @Override
    public void onLost(Network network) {
        CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
        if (callStateCallback != null) {
            callStateCallback.onConnectChange();
        }
    }
}
