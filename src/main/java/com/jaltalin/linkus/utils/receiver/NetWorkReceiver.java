/*
 * Moves connectivity broadcasts onto the SDK pool and, when the address really changed, resets
 * registration state and re-registers SIP. onReceive only queues a task. handleNetworkChange logs,
 * filters for CONNECTIVITY_ACTION and always pops the SDK task list, keeping that list in step
 * with the pool.
 */
package com.jaltalin.linkus.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.NetworkEventTask;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.concurrent.FutureTask;

public class NetWorkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The single-threaded SDK pool handles bursts of broadcasts one after another, off the
        // receiving thread.
        FutureTask task = new FutureTask(new NetworkEventTask(this,intentAction, context, 3));
        ThreadPoolManager.getInstance().handlerSdkEvent(task);
    }

    /**
     * Returns Void, always null. Only CONNECTIVITY_ACTION goes beyond logging, and any exception
     * is logged and swallowed.
     */
    private Void handleNetworkChange(String intentAction, Context context) {
        try{
            String localIp = NetWorkUtil.getLocalIp();
            LogUtil.w("NetWorkReceiver=="+intentAction+"  localeIp==="+localIp +" available=="+ NetWorkUtil.isNetworkConnected(context)+" connected=="+NetWorkUtil.isNetworkConnected(context));

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
                CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
                if (callStateCallback != null) {
                    callStateCallback.onConnectChange();
                }
                LogUtil.w("lastIp:"+ConnectionUtils.getLastIp());
                // network type 3 with an unchanged IP means wifi roaming
                if (NetWorkUtil.getNetWorkType(context) == 3 && localIp.equals(ConnectionUtils.getLastIp())) {
                    LogUtil.w("wifi漫游不用重新注册");
                    return null;
                }
                // Stored before the login check, so the next roaming test compares against this
                // address even when no reconnect follows.
                ConnectionUtils.setLastIp(localIp);
                if (YlsLoginManager.getInstance().isLoginEd()) {
                    reconnect(context);
                }
            }
        } catch (Exception e) {
            LogUtil.e( e,"NetWorkReceiver");
        }finally {
            // Runs on every path, the roaming early return included, so exactly one entry is
            // removed per call.
            ThreadPoolManager.getInstance().clearSdkList();
        }
        return null;
    }

    public static Void runNetworkChange(NetWorkReceiver receiver, String intentAction, Context context) {
        return receiver.handleNetworkChange(intentAction, context);
    }

    /**
     * Timers and retries are reset and login is cached before registerSip. The first network
     * change after the flag was set only clears the flag; later ones also pass the IP change to
     * native code.
     */
    public final void reconnect(Context context) {
        int netWorkType = NetWorkUtil.getNetWorkType(context);
        ConnectionUtils.setRegisterTime(0);
        YlsCallManager.getInstance().resetRegisterRetry();
        YlsLoginManager.getInstance().cacheLogin(netWorkType);
        if (YlsBaseManager.getInstance().isFirstNetworkChange()) {
            YlsBaseManager.getInstance().setFirstNetworkChange(false);
        } else {
            YlsCall.handleIpChange();
        }
        YlsCallManager.getInstance().registerSip();
    }
}
