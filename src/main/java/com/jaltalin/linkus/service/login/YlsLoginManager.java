/*
 * Drives the login lifecycle from one shared instance: a blocking native login run on the SDK
 * thread pool, logout, forced logout, and the cached login result. A successful login is encrypted
 * and saved under the "login_info" preference. When the in-memory loginResult is empty, isLoginEd
 * reads that preference back and decrypts it, so getLoginResultVo, the recording checks and
 * getMyExtension still answer after a restart. The static firstLogin flag decides whether
 * cacheLogin starts a login from cached info or only reports a network change, and a successful
 * loginBlock clears it. loginTask and logoutTask act as busy markers: each is non-null while its
 * task runs and is reset when the task finishes or is cancelled.
 */
package com.jaltalin.linkus.service.login;

import android.content.Context;
import android.text.TextUtils;

import com.jaltalin.linkus.constant.OperateResult;
import com.jaltalin.linkus.nativecode.YlsBase;
import com.jaltalin.linkus.nativecode.YlsLogin;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.BetterAsyncTask;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.SPUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.Objects;

import org.json.JSONException;

@SuppressWarnings("all")
public class YlsLoginManager {

    /**
     * Volatile so that a thread which skips the lock in getInstance still sees a fully built
     * object.
     */
    public static volatile YlsLoginManager instance;
    /**
     * Static and shared by every caller; it starts true so that the first cacheLogin in a process
     * logs in from cached info.
     */
    public static boolean firstLogin = true;

    /**
     * Read and written only through the synchronized accessors below.
     */
    public boolean connected;

    /**
     * Double-checked locking: the outer check avoids the lock once the instance exists, and the
     * inner check stops two threads that raced past the outer one from each creating an instance.
     */
    public static YlsLoginManager getInstance() {
        if (null == instance) {
            synchronized (YlsLoginManager.class) {
                if (null == instance) {
                    instance = new YlsLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * For example, calls with 1 and then 2 produce asyncLoginWithCacheInfo(1) and then
     * networkChanged(2); after setFirstLogin(true), the next call goes back to the cached-info
     * path.
     */
    public void cacheLogin(int netType) {
        if (firstLogin) {
            LogUtil.w("asyncLoginWithCacheInfo networkType=%d", netType);
            YlsLogin.asyncLoginWithCacheInfo(netType);
            // Cleared after the native call, so every later network event is only reported as a
            // change.
            firstLogin = false;
            return;
        }
        LogUtil.w("networkChanged networkType=%d", netType);
        YlsLogin.networkChanged(netType);
    }


    /**
     * In-memory copy of the last successful login. isLoginEd and handlerLoginResult fill it, and
     * logoutEnd clears it; loginBlock saves only the preference, so this field is filled on the
     * next isLoginEd.
     */
    public LoginResultVo loginResult;
    public BetterAsyncTask<Void, Void, LoginResultVo> loginTask;
    public BetterAsyncTask<Void, Void, Void> logoutTask;

    /**
     * While a previous loginTask is still set, the call returns at once and this callback is never
     * invoked.
     */
    public void loginBlock(Context context, String ip, String userName, String pwd, int port, String udpports, int tcpport, RequestCallback<Boolean> callback) {
        if (loginTask != null) {
            return;
        }
        loginTask = new BetterAsyncTask<Void, Void, LoginResultVo>() {
            @Override
            public LoginResultVo doInBackground(Void... voids) {
                return doLogin();
            }

            private LoginResultVo doLogin() {
                LoginResultVo loginResultVo;
                try {
                    int netWorkType = NetWorkUtil.getNetWorkType(context);
                    // Blocking native call, which is why it runs inside doInBackground on the SDK
                    // pool; it returns JSON text that LoginResultVo parses.
                    String cJsonStr = YlsLogin.loginBySdkBlock(ip, userName, pwd, port, udpports, tcpport, "", netWorkType, "custom");
                    if (!TextUtils.isEmpty(cJsonStr)) {
                        loginResultVo = new LoginResultVo(cJsonStr);
                        // Only a successful result is saved, clears firstLogin so a later
                        // cacheLogin reports a network change instead of logging in again, and
                        // starts SIP registration from the same result.
                        if (loginResultVo.getRet() == OperateResult.OPERATE_SUCCESS.getValue()) {
                            String loginJson = YlsBase.encrypt(loginResultVo.toJson());
                            SPUtil.setParam(context, "login_info", loginJson);
                            YlsLoginManager.setFirstLogin(false);
                            YlsCallManager.getInstance().registerSip(true, new RegisterSipVo(loginResultVo));
                        }
                    } else {
                        // An empty reply becomes a result with ret -10086, the value onPostExecute
                        // uses to route to onException with this message.
                        loginResultVo = new LoginResultVo();
                        loginResultVo.setErrmsg("loginBlock return empty string");
                        loginResultVo.setRet(-10086);
                    }
                } catch (Exception e) {
                    // Any exception, including a JSON parse failure, is turned into the same
                    // -10086 result, so doLogin always returns a result and never throws.
                    loginResultVo = new LoginResultVo();
                    loginResultVo.setErrmsg(e.toString());
                    loginResultVo.setRet(-10086);
                    LogUtil.e(e, "loginBlock");
                }
                return loginResultVo;
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                callback.onException(new Throwable("task cancelled!"));
                loginTask = null;
            }

            @Override
            public void onPostExecute(LoginResultVo loginResultVo) {
                // Three outcomes: success calls onSuccess(true); -10086 calls onException with the
                // stored message; any other code is passed on, so ret 3 gives onFailed(3).
                if (loginResultVo.getRet() == OperateResult.OPERATE_SUCCESS.getValue()) {
                    callback.onSuccess(true);
                } else {
                    if (loginResultVo.getRet() == -10086) {
                        callback.onException(new Throwable(loginResultVo.getErrmsg()));
                    } else {
                        callback.onFailed(loginResultVo.getRet());
                    }
                }
                super.onPostExecute(loginResultVo);
                // Reset only after the callbacks have run, so a loginBlock call made from inside a
                // callback is still ignored.
                loginTask = null;
            }

        };
        loginTask.executeOnExecutor2(ThreadPoolManager.getInstance().getSdkPool());
    }

    /**
     * Same busy-marker rule as loginBlock; callback may be null, as it is when called from
     * kickOut.
     */
    public void logout(Context context, RequestCallback callback) {
        if (logoutTask != null) {
            return;
        }
        logoutTask = new BetterAsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                return doLogout();
            }

            private Void doLogout() {
                YlsLogin.logoutByResult(2, 1);
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                // The local state is torn down only after the native logout has returned, and the
                // marker is freed before logoutEnd and the callback run.
                super.onPostExecute(unused);
                logoutTask = null;
                logoutEnd(context);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                logoutTask = null;
                if (callback != null) {
                    callback.onFailed(-1);
                }
            }

        };
        logoutTask.executeOnExecutor2(ThreadPoolManager.getInstance().getSdkPool());
    }

    /**
     * Local teardown. Removing the "login_info" preference as well as loginResult is what makes
     * isLoginEd return false afterwards, because the preference would otherwise reload the cache.
     */
    public void logoutEnd(Context context) {
        YlsCallManager.getInstance().unRegisterSip();
        loginResult = null;
        SPUtil.clear(context, "login_info");
        ThreadPoolManager.getInstance().clearCallList();
        ThreadPoolManager.getInstance().clearSdkList();
    }

    /**
     * The logout is only started asynchronously, so onLogout is delivered before the native logout
     * finishes; nothing is notified when no SdkCallback is registered.
     */
    public void kickOut(Context context, int type) {
        LogUtil.w("kickOut type:%d", type);
        logout(context, null);
        SdkCallback callback = YlsBaseManager.getInstance().getSdkCallback();
        if (callback != null) {
            callback.onLogout(type);
        }
    }

    /**
     * Returns true as soon as a cached result exists; otherwise it decrypts and parses the saved
     * preference and caches the result. It returns false when the preference is empty, and also
     * when parsing fails, in which case the cache stays null.
     */
    public boolean isLoginEd() {
        if (loginResult != null) {
            return true;
        }
        String loginJson = SPUtil.getParam(YlsBaseManager.getInstance().getContext(), "login_info", "") + "";
        if (!TextUtils.isEmpty(loginJson)) {
            loginJson = YlsBase.decrypt(loginJson.getBytes());
            try {
                loginResult = new LoginResultVo(loginJson);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when not logged in; as a side effect it may load the result from storage
     * through isLoginEd.
     */
    public LoginResultVo getLoginResultVo() {
        if (!isLoginEd()) {
            return null;
        }
        return loginResult;
    }

    /**
     * True only when ctlRecord is exactly "yes". A missing login, a null value or any other string
     * gives false.
     */
    public boolean isPauseRecord() {
        boolean pause = false;
        LoginResultVo user = getLoginResultVo();
        if (user != null) {
            pause = Objects.equals(user.getCtlRecord(), "yes");
        }
        LogUtil.w("isPauseRecord:%b", pause);
        return pause;
    }

    /**
     * True only for "no", so any ctlRecord value other than "yes" or "no" makes both this and
     * isPauseRecord false.
     */
    public boolean isDisableRecord() {
        boolean isDisableRecord = false;
        LoginResultVo user = getLoginResultVo();
        if (user != null) {
            isDisableRecord = Objects.equals(user.getCtlRecord(), "no");
        }
        LogUtil.w("isDisableRecord:%b", isDisableRecord);
        return isDisableRecord;
    }

    /**
     * Applies a login result delivered as JSON from outside loginBlock. On success it updates both
     * the cache and the saved preference; a failure code or bad JSON leaves both unchanged. Unlike
     * loginBlock, it neither registers SIP nor touches firstLogin.
     */
    public void handlerLoginResult(Context context, String cJsonStr) {
        try {
            LoginResultVo loginResultVo = new LoginResultVo(cJsonStr);
            if (loginResultVo.getRet() == OperateResult.OPERATE_SUCCESS.getValue()) {
                loginResult = loginResultVo;
                String loginJson = YlsBase.encrypt(loginResultVo.toJson());
                SPUtil.setParam(context, "login_info", loginJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that a value written on one thread is seen on another.
     */
    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns null when not logged in; otherwise the user name from the login result, which may
     * come from storage.
     */
    public String getMyExtension() {
        if (!getInstance().isLoginEd()) {
            return null;
        }
        return getInstance().getLoginResultVo().getUserName();
    }

    /**
     * Returns the value just set, not the previous one.
     */
    public static boolean setFirstLogin(boolean firstLogin) {
        YlsLoginManager.firstLogin = firstLogin;
        return firstLogin;
    }
}
