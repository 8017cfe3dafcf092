/*
 * Loads the native SDK libraries, declares the native entry points, and receives event and
 * missed-call callbacks from native code. onSdkEventCode switches on the event code and handles
 * each event in one of three ways: it acts inline, it kicks the user out, or it wraps the work in
 * a FutureTask for ThreadPoolManager. Tasks sent through handlerSdkEvent end by calling
 * clearSdkList in a finally block, and the call-status task sent through handlerCall ends with
 * clearCallList, so each task clears the list of the queue it ran on. Shared state lives in the
 * login, call, conference and base manager singletons.
 */
package com.jaltalin.linkus.nativecode;

import android.content.Context;
import android.text.TextUtils;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.callState.MissCallState;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.SPUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.Objects;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YlsBase {

    static {
        // Runs once, when the class is first initialized, so no native method below can be bound
        // before all four libraries load; ylsdk loads last.
        System.loadLibrary("iconv");
        System.loadLibrary("xml2");
        System.loadLibrary("webrtc");
        System.loadLibrary("ylsdk");
    }

    public static native int agcSetting(int mode);

    public static native int noiseSetting(int level);

    public static native int echoSetting(int mode, int value);

    /**
     * 获取通话录音状态
     *
     * @return ResultVo
     */
    public static native ResultVo getCallRecordStatus();

    /**
     * 初始化App信息,包括appID与序列密钥
     *
     * @return 结果代码.
     */
    public static native int initAppInfo(String appId, String appKey, byte[] serialSecretKey, String webAddress, int fcm, byte[] productId);

    /**
     * 推送信息
     *
     * @return 结果代码.
     */
    public static native int setPushInfo(String tokenMsg, String appId, int type);

    public static native void setFileFolder(String androidFolder);

    public static native void setSdkAndSipLog(String sdkFolder, String sipFolder);

    /**
     * 监听数据
     *
     * @return 结果代码.
     */
    public static native int startEventListener(Object object);

    /**
     * 加密
     *
     * @param str 需要加密的字符串
     * @return 加密后的字符串
     */
    public static native String encrypt(String str);

    /**
     * 解密
     *
     * @param data 需要解密的数据
     * @return 解密后的字符串
     */
    public static native String decrypt(byte[] data);


    /**
     * 设置项目路径
     */
    public static native void setProjectPath(String directory);


    /**
     * SDK事件回调
     */
    public static void onSdkEventCode(Object object, int code, int moduleCode, Object payload) {
        LogUtil.i("onSdkEventCode:%d", code);
        // The object argument is cast to Context for every event code, so a caller must pass a
        // Context even for codes that never use it.
        Context context = (Context) object;
        // 调用模块
        switch (code) {
            case 1001:
                // 网络断开
                YlsLoginManager.getInstance().setConnected(false);
                break;
            case 1002:
                // 网络恢复
                LogUtil.w("==============reconnectSuccess===============");
                // The lambda is a Callable, so the Void returned by handleReconnectSuccess becomes
                // the task result, and the work runs on the SDK event queue instead of the calling
                // thread.
                FutureTask<Void> reconnectSuccessTask = new FutureTask<>(() -> handleReconnectSuccess(context, payload));
                ThreadPoolManager.getInstance().handlerSdkEvent(reconnectSuccessTask);
                break;
            case 2012:
                // sip密码变更
                FutureTask<Void> sipPasswordChangeTask = new FutureTask<>(() -> handleSipPasswordChange(payload, context));
                ThreadPoolManager.getInstance().handlerSdkEvent(sipPasswordChangeTask);
                break;
            case 3001:
                // 会议状态变更
                String conferenceData = (String) payload;
                try {
                    JSONObject jsonObject = new JSONObject(conferenceData);
                    String conferenceId = jsonObject.optString("conferenceId");
                    String number = jsonObject.optString("number");
                    int status = jsonObject.optInt("status");
                    YlsConferenceManager.getInstance().conferenceStatusChange(context, conferenceId, number, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 21001:
                // CDR数据更新通知
                String dataCdr = (String) payload;
                try {
                    JSONObject jsonObject = new JSONObject(dataCdr);
                    // getJSONObject throws when personal_cdr is missing, so no sync happens; a
                    // missing timestamp gives optInt's default of 0, which is the same full sync
                    // that handleReconnectSuccess requests.
                    JSONObject personalCdr = jsonObject.getJSONObject("personal_cdr");
                    int timestamp = personalCdr.optInt("timestamp");
                    syncCdr(timestamp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20007:
                // 仅当分机号与当前登录账号一致时踢出
                String kickData = (String) payload;
                try {
                    String extNum = new JSONObject(kickData).optString("ext_num");
                    LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
                    // The kick-out is skipped only when a login result exists and its user name
                    // differs from ext_num; for example, ext_num "1001" against user "1002"
                    // returns early. With no login result, the user is always kicked out.
                    if (loginResultVo != null && !Objects.equals(extNum, loginResultVo.getUserName())) {
                        return;
                    }
                    YlsLoginManager.getInstance().kickOut(context, 20007);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20047:
                handleSdkEventTask(payload);
                break;
            case 20048:
                handleCallTask(payload);
                break;
            case 1005:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
            case 2024:
            case 4001:
            case 4002:
            case 4003:
            case 4011:
            case 4012:
            case 20008:
            case 20014:
            case 20083:
            case 20093:
            case 20153:
            case 20154:
            case 20162:
                // Every code in this group takes the same path, and the event code is passed on
                // to kickOut unchanged.
                YlsLoginManager.getInstance().kickOut(context, code);
                break;
        }
    }

    /**
     * Runs doRecordingCallStatus on the call queue, not the SDK event queue, which is why that
     * method clears the call list when it ends.
     */
    public static void handleCallTask(Object payload) {
        FutureTask<Void> callStatusReportTask = new FutureTask<>(() -> doRecordingCallStatus(payload));
        ThreadPoolManager.getInstance().handlerCall(callStatusReportTask);
    }

    /**
     * Runs handleRecordControl asynchronously on the SDK event queue.
     */
    public static void handleSdkEventTask(Object payload) {
        FutureTask<Void> sdkEventStatusTask = new FutureTask<>(() -> handleRecordControl(payload));
        ThreadPoolManager.getInstance().handlerSdkEvent(sdkEventStatusTask);
    }

    /**
     * 通知应用同步cdr
     */
    public static void syncCdr(int timeStemp) {
        // The block runs on the SDK event queue, so the caller returns right away; the result of
        // syncPSeriesCdrBlock is passed to the callback as it is.
        FutureTask<Void> sdkEventStatusTask = new FutureTask<>(() -> {
            try {
                LogUtil.w("==============syncCdr===============");
                int result = YlsCall.syncPSeriesCdrBlock(timeStemp);
                SdkCallback callback = YlsBaseManager.getInstance().getSdkCallback();
                if (callback != null) {
                    // The callback is delayed by one second, and this happens only when a callback
                    // is registered; with no callback the sync still runs and its result is
                    // dropped.
                    Thread.sleep(1000);
                    callback.onCdrChange(result);
                }
            } catch (Exception e) {
                LogUtil.e(e, "syncCdr");
            } finally {
                // clearSdkList runs whether the sync succeeds, throws, or has no callback to
                // notify.
                ThreadPoolManager.getInstance().clearSdkList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerSdkEvent(sdkEventStatusTask);
    }

    /**
     * 网络恢复后重新处理登录结果并注册sip
     */
    public static Void handleReconnectSuccess(Context context, Object object) {
        try {
            // Reconnect events that arrive while not logged in are ignored, so the connected flag
            // that code 1001 cleared stays false.
            if (!YlsLoginManager.getInstance().isLoginEd()) {
                LogUtil.w("reconnectSuccess not loginEd!");
                return null;
            }
            YlsLoginManager.getInstance().setConnected(true);
            // If the preference was never saved, call waiting defaults to enabled.
            boolean callWaiting = (Boolean) SPUtil.getParam(context, "setting_call_waiting", Boolean.TRUE);
            YlsCallManager.getInstance().setSupportCallWaiting(context, callWaiting);
            SdkCallback callback = YlsBaseManager.getInstance().getSdkCallback();
            if (callback != null) {
                callback.onReconnectSuccess();
            }
            // The reconnect payload is treated as a login-result string and processed again before
            // SIP registers, so registration sees the updated login data.
            YlsLoginManager.getInstance().handlerLoginResult(context, (String) object);
            YlsCallManager.getInstance().registerSip();
            // syncCdr queues its own task instead of syncing inline, and the 0 requests the same
            // sync as a CDR event with no timestamp.
            syncCdr(0);
            YlsBaseManager.getInstance().syncRecordStatus();
            YlsConferenceManager.getInstance().checkConferenceException();
            YlsConferenceManager.getInstance().updateAllConferenceStatusInThread();
        } catch (Exception e) {
            LogUtil.e(e, "reconnectSuccess");
        } finally {
            ThreadPoolManager.getInstance().clearSdkList();
        }
        return null;
    }

    /**
     * 更新录音控制与查看权限
     */
    public static Void handleRecordControl(Object payload) {
        try {
            String data = (String) payload;
            // An empty or null payload returns without changes, and the finally block still clears
            // the SDK list.
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(data);
            int setCtlRecord = jsonObject.optInt("enb_ctl_record");
            String ctlRecord = "no";
            // Maps the control flag to a string: 1 gives "yes", 2 gives "start", and any other
            // value, including a missing key read as 0, gives "no".
            switch (setCtlRecord) {
                case 1:
                    ctlRecord = "yes";
                    break;
                case 2:
                    ctlRecord = "start";
                    break;
                default:
                    break;
            }
            String viewRecord;
            // An absent key gives an empty string, which is kept apart from "no"; for example,
            // enb_view_record 0 gives "no", while a payload without the key gives "".
            if (jsonObject.has("enb_view_record")) {
                int setEnbViewRecord = jsonObject.optInt("enb_view_record");
                viewRecord = setEnbViewRecord == 1 ? "yes" : "no";
            } else {
                viewRecord = "";
            }
            LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
            // With no login result, the parsed values are thrown away.
            if (loginResultVo != null) {
                loginResultVo.setCtlRecord(ctlRecord);
                loginResultVo.setViewRecord(viewRecord);
            }
        } catch (Exception e) {
            LogUtil.e(e, "handlerRecordControl");
        } finally {
            ThreadPoolManager.getInstance().clearSdkList();
        }
        return null;
    }

    /**
     * 监听录音状态
     */
    public static Void doRecordingCallStatus(Object object) {
        try {
            String data = (String) object;
            LogUtil.w("===============doRecordingCallStatus=================");
            // Status updates are applied only during a call; outside a call the payload is ignored
            // and only the call list is cleared.
            if (!TextUtils.isEmpty(data) && YlsCallManager.getInstance().isInCall()) {
                LogUtil.w("doRecordingCallStatus json=%s", data);
                JSONObject jsonObject = new JSONObject(data);
                YlsCallManager.getInstance().convertRecordStatus(jsonObject);
                // The callback always reports the first call, after convertRecordStatus has
                // applied the new status.
                InCallVo callVo = YlsCallManager.getInstance().getFirstCall();
                CallStateCallback callback = YlsCallManager.getInstance().getCallStateCallback();
                if (callback != null) {
                    callback.onCallStateChange(new CallStateVo(callVo));
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "doRecordingCallStatus");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * sip password
     */
    public static Void handleSipPasswordChange(Object object, Context context) {
        try {
            // This repeats the login check, login-result handling and SIP registration of the
            // reconnect path, but leaves the connected flag and the other syncs alone.
            if (!YlsLoginManager.getInstance().isLoginEd()) {
                LogUtil.w("sipPassword change not loginEd!");
                return null;
            }
            YlsLoginManager.getInstance().handlerLoginResult(context, (String) object);
            YlsCallManager.getInstance().registerSip();
        } catch (Exception e) {
            LogUtil.e(e, "sipPassword change");
        } finally {
            ThreadPoolManager.getInstance().clearSdkList();
        }
        return null;
    }

    public static void onMissCallStatus(Object object, String callId, String number, String callRecordStatus, long strTimeStamp, String strRemoteName) {

        Context context = (Context) object;
        // Only the exact, case-sensitive string "yes" marks the missed call as recorded; null or
        // any other value gives 0.
        int isRecord = "yes".equals(callRecordStatus) ? 1 : 0;

        // The last two constructor arguments are always 0 and an empty string, and the record goes
        // to the call manager together with a new MissCallState.
        MissCallVo missCallVo =
                new MissCallVo(context, isRecord, strTimeStamp, number, callId, strRemoteName, 0, "");
        YlsCallManager.getInstance().request(missCallVo, new MissCallState());
    }
}
