/*
 * Connects the app to the native SIP library. Static native methods cover registration, calls,
 * holds, transfers, conferences and call records, and static callbacks turn library events into
 * work on the YlsCallManager singleton. New-call, call-state and re-invite events are wrapped in
 * FutureTask objects and queued through ThreadPoolManager.handlerCall instead of being handled
 * inline. Each of those queued tasks ends by calling ThreadPoolManager.clearCallList, whether it
 * succeeded or not. The other callbacks run directly: they read or adjust manager state, log, and
 * forward to the registered SdkCallback, ActionCallback, DTMFCallback or CallStateCallback when
 * one is set.
 */
package com.jaltalin.linkus.nativecode;

import android.content.Context;
import android.text.TextUtils;

import com.jaltalin.linkus.constant.OperateResult;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.CallTask;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.callState.ConferenceNewCallState;
import com.jaltalin.linkus.service.call.callState.SipChangeCallState;
import com.jaltalin.linkus.service.call.callState.InviteCallState;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.ConferenceInfoVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.SipNewCallVo;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.DTMFCallback;
import com.jaltalin.linkus.service.callback.SdkCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.SoundManager;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.LinkedList;
import java.util.concurrent.FutureTask;

public class YlsCall {
    // 加载 native 库
    static {
        // The static block runs once, when the class is first initialised, so every native method
        // below is bound before its first call. If a library fails to load, class initialisation
        // fails with UnsatisfiedLinkError. The four libraries load in this order, with ylsdk last.
        System.loadLibrary("iconv");
        System.loadLibrary("xml2");
        System.loadLibrary("webrtc");
        System.loadLibrary("ylsdk");
    }

    /**
     * sip帐户注册
     *
     * @param server    注册服务器地址
     * @param port      注册服务器端口
     * @param username  注册用户名
     * @param password  注册密码
     * @param authName  认证用户名
     * @param expire    注册超时时间
     * @param retry     重试注册次数
     * @param format    帐户格式
     * @param protype   注册协议
     * @param protocol  协议类型
     */
    public static native int registerSip(String server, int port, String username, String password, String authName, int expire, int retry, int format, String protype, String protocol);

    /**
     * 注销sip帐户
     */
    public static native int unRegisterSip();

    /**
     * sdk初始化
     */
    public static native void initSip(Object callback, String wDir);

    /**
     * 销毁sip
     */
    public static native int destroySip();

    /**
     * 获取cdr信息
     */
    public static native String getCdr(int id);

    /**
     * 读取所有 cdr
     */
    public static native int readAllCdr();

    /**
     * 获取错过电话数量
     */
    public static native int getMissCallCdrCount(String format);

    /**
     * 同步 p 系列的 cdr
     */
    public static native int syncPSeriesCdrBlock(int auth);

    /**
     * 插入cdr
     */
    public static native String insertCdr(String callId, String phoneNumber, String type, String callName, String peerId, String peerName, String peerType, String ts, String duration);

    /**
     * 更新cdr状态
     */
    public static native int updateCdrStatus(String callId, String phoneNumber, String type, String status, String ts);

    /**
     * 按 linkedId 更新cdr状态
     */
    public static native int updateCdrStatusByLinkedId(String linkedId, String type, String status);

    /**
     * Sound 关闭声音
     */
    public static native void closeSound();

    /**
     * 设置音频设备
     */
    public static native void sndSetAudioDevBlock();

    /**
     * 删除所有 cdr
     */
    public static native int deleteAllCdr();

    /**
     * 删除cdr
     */
    public static native int deleteCdr(String number);

    /**
     * 发起新呼叫
     */
    public static native int makeNewCall(String ext, String number, int callType, String parkId, int xmlPort, String wfCall);

    /**
     * 应答来电
     */
    public static native int answerCall(int callId, int callmode);

    /**
     * 忙线应答
     */
    public static native int answerBusy(int callId);

    /**
     * 结束通话
     */
    public static native int hangUpCall(int callId);

    /**
     * 保持所有通话
     */
    public static native int conferenceHoldAll(int[] confId, int count);

    /**
     * 设置电话呼叫等待
     */
    public static native int setCallWaiting(String isEnable);

    /**
     * 设置编码
     */
    public static native void setCodec(String codec);

    /**
     * 取消所有通话保持
     */
    public static native int conferenceUnHoldAll(int[] confId, int count, int callMode);

    /**
     * 合并通话
     */
    public static native int conferenceJoin(int currentCallId, int[] confId, int[] removeArrays, int[] speakerArrays, int count);

    /**
     * 会议静音
     */
    public static native int conferenceMute(int currentCallId, int[] confId, int[] removeArrays, int[] speakerArrays, int count);

    /**
     * 会议取消静音
     */
    public static native int conferenceUnMute(int currentCallId, int[] confId, int[] removeArrays, int[] speakerArrays, int count);

    /**
     * 保持通话
     */
    public static native int conferenceHold(int currentCallId);

    /**
     * 恢复保持
     */
    public static native int conferenceUnHold(int currentCallId, int type);

    /**
     * 录音
     */
    public static native int record(int callId, String state);

    /**
     * 静音
     */
    public static native int mute(int callId);

    /**
     * 解除静音
     */
    public static native int unMute(int callId);

    /**
     * 静音
     */
    public static native int doubleMute(int callId);

    /**
     * 取消静音
     */
    public static native int doubleUnmute(int callId);

    /**
     * 转接
     */
    public static native int transfer(int callId1, int callId2, int mode);

    /**
     * 盲转接
     */
    public static native int blindTransfer(int callId, String number, int mode);

    /**
     * 保持通话
     */
    public static native int holdCall(int callId);

    /**
     * 恢复保持
     */
    public static native int unHoldCall(int callId, int mode);

    /**
     * 网络切换
     */
    public static native void handleIpChange();

    /**
     * Declared to return a plain Object, so callers cast the result themselves.
     */
    public static native Object reportCallQuality(int callId);

    /**
     * 新来电回调，confId 为空时为普通来电，否则为会议
     */
    public static void onNewCallComing(final Object context, final String callId, final String callName, int status, final String confId, final String subject, String host,
                                       final String ext, final int mediaType, final String account, long timestamp, final int callInitiative, final int voicemail, String pstnNumber) {
        // Wrapping the work in a FutureTask and handing it to handlerCall lets this method return
        // without waiting for the call state to be built; the lambda returns null only to satisfy
        // the Callable form.
        FutureTask task = new FutureTask(() -> {
            try {
                // The cast sits inside the try, so a context that is not an Android Context is
                // logged under doCallInComingChanged rather than thrown to the caller.
                Context appContext = (Context) context;
                Object callStateVo;
                // TextUtils.isEmpty is true for both a null and an empty confId, and either one
                // means a plain incoming call. For example, a null confId gives a SipNewCallVo
                // handled by InviteCallState, while a set confId gives a ConferenceInfoVo handled
                // by ConferenceNewCallState.
                if (TextUtils.isEmpty(confId)) {
                    callStateVo = new SipNewCallVo(appContext, status, callId, callName, account, ext, mediaType, timestamp, voicemail, "", null, pstnNumber);
                    YlsCallManager.getInstance().request(callStateVo, new InviteCallState());
                } else {
                    // 会议
                    callStateVo = new ConferenceInfoVo(appContext, status, callId, callName, account, ext, mediaType, 0L, callInitiative, voicemail, confId, subject, host);
                    // The conference object gets 0L in place of the timestamp and takes
                    // callInitiative, confId, subject and host; pstnNumber goes only to the
                    // plain-call object.
                    YlsCallManager.getInstance().request(callStateVo, new ConferenceNewCallState());
                }
            } catch (Exception e) {
                LogUtil.e(e, "doCallInComingChanged");
            } finally {
                // Runs after every outcome, including exceptions, so the call list is cleared once
                // this queued task ends.
                ThreadPoolManager.getInstance().clearCallList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 会议取消保持回调
     *
     * @param callId
     */
    public static void onMultiPartyCallUnHold(int callId) {
        LogUtil.w("===============doMultiPartyCallUnHold=================");
        LogUtil.w("doMultiPartyCallUnHold callId=%d", callId);
        // The call id, hold and mute arrays come straight from the manager and are passed to
        // conferenceJoin as confId, removeArrays and speakerArrays.
        int[] callIds = YlsCallManager.getInstance().getCallIdArrays();
        int[] removeArrays = YlsCallManager.getInstance().getHoldArrays();
        int[] speakerArrays = YlsCallManager.getInstance().getMuteArrays();
        InCallVo currentCallVo = YlsCallManager.getInstance().findInCallVoByCallId(callId);

        if (!YlsCallManager.getInstance().isInMultipartyCall()) {
            return;
        }
        // A call that the manager does not know, or that is not yet really answered, is never
        // merged.
        if (currentCallVo == null || !currentCallVo.isRealAnswer()) {
            LogUtil.w("doMultiPartyCallUnHold 当前callId不满足真正接听条件 不进行合并");
            return;
        }

        // Joining needs at least two call ids and no call waiting, and count is always the call id
        // array length. For example, three ids with call waiting off give conferenceJoin(callId,
        // ids, holds, mutes, 3), while a single id does nothing.
        if (callIds != null && callIds.length > 1 && !YlsCallManager.getInstance().isCallWaiting()) {
            LogUtil.w("joinMultiPartyCalls currCallId=%d, count=%d", callId, callIds.length);
            conferenceJoin(callId, callIds, removeArrays, speakerArrays, callIds.length);
        }
    }

    /**
     * 会议呼叫状态回调
     *
     * @param context
     * @param callId
     */
    public static void onMultiPartyCallState(Object context, int callId) {
        LogUtil.w("===============doMultiPartyCallState=================");
        LogUtil.w("doMultiPartyCallState callId=%d", callId);

        // Outside a multiparty call this callback does nothing, so no ActionCallback notification
        // is sent either.
        if (YlsCallManager.getInstance().isInMultipartyCall()) {
            InCallVo currentCallVo = YlsCallManager.getInstance().findInCallVoByCallId(callId);
            if (currentCallVo != null) {
                // 设置当前会话为已接听
                currentCallVo.setCallStatus(InCallVo.ANSWER);
            }
            LinkedList<InCallVo> callList = YlsCallManager.getInstance().getCallList();
            // The last call is resumed on its own only when exactly two calls exist and that last
            // call is held; this happens before the group-wide unhold below. For example, with the
            // first call active and the second held, the second is resumed, while with three calls
            // this step is skipped.
            if (callList.size() == 2 && callList.getLast().isHold()) {
                // 恢复保持
                YlsCallManager.getInstance().unHoldCall((Context) context, callList.getLast());
            }
            // 取消所有人的保持状态
            YlsCallManager.getInstance().unHoldAllMember();
            // onCallWaiting is sent last, after the answer status and hold changes above have been
            // applied.
            ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
            if (actionCallback != null) {
                actionCallback.onCallWaiting();
            }
        }
    }

    /**
     * 注册回调
     *
     * @param context
     * @param registerType
     * @param registerStatus
     * @param errorCode
     */
    public static void onRegisterStateChange(Object context, int registerType, int registerStatus, int errorCode) {
        LogUtil.w("onRegisterStateChange registerStatus=%d, statusCode=%d", registerStatus, errorCode);
        // On success the register time becomes the current time and the retry count is reset; any
        // other status sets the register time to zero.
        if (registerStatus == OperateResult.OPERATE_SUCCESS.getValue()) {
            //重置重连次数 & 记录注册时间
            ConnectionUtils.setRegisterTime(System.currentTimeMillis());
            YlsCallManager.getInstance().resetRegisterRetry();
        } else {

            //重置注册时间
            ConnectionUtils.setRegisterTime(0L);
            // Only the status -2 schedules another registration attempt; other failure statuses
            // leave retrying as it is.
            if (registerStatus == -2) {
                // 安排重新注册
                YlsCallManager.getInstance().scheduleRegisterRetry();
            }
        }
        // The SdkCallback is told after ConnectionUtils and the retry state are updated, and it
        // receives the raw status and error code for every outcome.
        SdkCallback sdkCallback = YlsBaseManager.getInstance().getSdkCallback();
        if (sdkCallback != null) {
            sdkCallback.onRegisterStateChange(registerStatus, errorCode);
        }
    }

    /**
     * 通话状态回调
     *
     * @param data 内容
     */
    public static void onCallStateChange(SipStatusVo data) {
        // Mode 0 makes ManagerTask call doCallStateChange with this data from the queued task
        // rather than here.
        FutureTask task = new FutureTask(new ManagerTask(0, data));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 处理通话状态变化，SIP_CONNECTING 只更新通话状态
     *
     * @param vo sip 状态
     */
    public static Void doCallStateChange(SipStatusVo vo) {
        try {
            LogUtil.w("===============onCallStateChange=================");
            LogUtil.w("onCallStateChange %s (status:0 null,1 calling,2 incoming,3 响铃,4 连接中,5 接通,6 挂断)", vo.toString());
            // The lookup runs for every status, but its result is used only in the status 4
            // branch.
            InCallVo inCallVo = YlsCallManager.getInstance().findInCallVoByCallId(vo.getCallId());
            // Status 4, the connecting state named in the log text above, never reaches the state
            // machine; it only copies a non-empty call status string onto a call that is already
            // known. Every other status goes through request with a fresh SipChangeCallState.
            if (vo.getStatus() == 4) {
                LogUtil.w("不再处理SIP_CONNECTING通知");
                if (inCallVo != null && !TextUtils.isEmpty(vo.getCallStatus())) {
                    inCallVo.setCallStatus(vo.getCallStatus());
                }
            } else {
                YlsCallManager.getInstance().request(vo, new SipChangeCallState());
            }
        } catch (Exception e) {
            LogUtil.e(e, "doCallStateChange");
        } finally {
            // The call list is cleared whether the change succeeded or threw, and the null return
            // is the Void result that ManagerTask passes back.
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * dtmf 回调
     *
     * @param context
     * @param callId
     * @param dtmf
     */
    public static void onDtmfChange(Object context, int callId, String dtmf) {
        LogUtil.w("onDtmfChange callId=%d, dtmf=%s", callId, dtmf);

        // The DTMFCallback receives every key string before any tone is played, including strings
        // that map to no tone.
        DTMFCallback dtmfCallback = YlsCallManager.getInstance().getDtmfCallback();
        if (dtmfCallback != null) {
            dtmfCallback.onDTMF(dtmf);
        }
        // Requires context to be an Android Context; this cast runs after the DTMF callback has
        // already been notified.
        Context appContext = (Context) context;
        int result = -1;
        // Maps the key to a SoundManager tone index: "*" gives 11, "#" gives 10, and a digit
        // string gives its own value, so "7" gives 7. Anything else stays at -1 and plays nothing.
        if ("*".equals(dtmf)) {
            result = 11;
        } else if ("#".equals(dtmf)) {
            result = 10;
        } else if (TextUtils.isDigitsOnly(dtmf)) {
            result = Integer.parseInt(dtmf);
        }
        if (result > -1) {
            SoundManager.getInstance().startPlay(appContext, result);
        }
    }

    /**
     * Re-INVITE 回调
     *
     * @param oldCallId
     * @param newCallId
     * @param newCallName
     */
    public static void onCallReInvite(int oldCallId, String newCallId, String newCallName, int sdpTimeout, int sdpTimeoutTimes) {
        LogUtil.w("===============onCallReInvite=================");
        // The CallTask is queued through handlerCall like the other call events, so this callback
        // does not wait for the update to finish.
        FutureTask task = new FutureTask(new CallTask(oldCallId, newCallId, newCallName));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 用新的号码和名称更新第一路通话并通知状态变化
     *
     * @param callId
     * @param newCallNumber
     * @param newCallName
     */
    public static Void doCallReInvite(int callId, String newCallNumber, String newCallName) {
        try {
            LogUtil.w("onCallReInvite callId=%d, newCallId=%s, newCallName=%s", callId, newCallNumber, newCallName);
            // The head of the call list is the call that gets updated; callId is used only in the
            // log line, and an empty list skips the update.
            if (CommonUtil.isListNotEmpty(YlsCallManager.getInstance().getCallList())) {
                InCallVo first = YlsCallManager.getInstance().getCallList().getFirst();
                if (first != null) {
                    first.setCallNumber(newCallNumber);
                    first.setCallName(newCallName);
                    CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
                    if (callStateCallback != null) {
                        // Listeners get a new CallStateVo built from the updated call, so they see
                        // the new number and name.
                        callStateCallback.onCallStateChange(new CallStateVo(first));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "onCallReInvite");
        } finally {
            // Cleared in finally, as in the other queued handlers.
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 呼叫网络质量通知回调
     */
    public static void onNetWorkLevelChange(int networkQuality, int deviceState) {
        // Forwards both values unchanged and runs directly, not through the thread pool.
        CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
        if (callStateCallback != null) {
            callStateCallback.onNetWorkLevelChange(networkQuality, deviceState);
        }
    }
}
