/*
 * Coordinates the app's SIP calls: it keeps the ordered list of live calls, turns user actions
 * (dial, answer, reject, hang up, hold, mute, record, transfer, conference) into YlsCall native
 * calls, and reports results through the callback fields. Most actions wrap their work in a
 * FutureTask handed to ThreadPoolManager.handlerCall, and every task body ends with clearCallList
 * in a finally block. Removing a call goes through removeCallId, which also undoes multiparty,
 * transfer and hold state on the calls that remain. A separate list keyed by linkedId filters out
 * repeated call events and records what happened to each call. SIP registration retries are timed
 * on YlsBaseManager.handler with growing delays.
 */
package com.jaltalin.linkus.service.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import com.jaltalin.linkus.constant.CallType;
import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.ConnectionUtils;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.callState.CallStateHandler;
import com.jaltalin.linkus.service.call.callState.MissCallState;
import com.jaltalin.linkus.service.call.callState.PushNewCallState;
import com.jaltalin.linkus.service.call.callState.PushNewConferenceState;
import com.jaltalin.linkus.service.call.vo.CallQualityVo;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.LinkedIdVo;
import com.jaltalin.linkus.service.call.vo.LoginResultVo;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.call.vo.PushNewCallVo;
import com.jaltalin.linkus.service.call.vo.PushNewConferenceVo;
import com.jaltalin.linkus.service.call.vo.RegisterSipVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.callback.DTMFCallback;
import com.jaltalin.linkus.service.cdr.YlsCallLogManager;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.SPUtil;
import com.jaltalin.linkus.utils.SoundManager;
import com.jaltalin.linkus.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. Its call list, flags and callbacks are plain
 * public fields, read and written by the queued tasks and by callers on other threads.
 */
public class YlsCallManager {

    /**
     * Capacity of linkedIdList. Only updateLinkedState enforces it, by dropping one entry before
     * it appends a new one.
     */
    public static final int MAX_LINKED = 100;

    /**
     * volatile so that the double-checked lock in getInstance never hands out a reference to an
     * instance that is not fully built.
     */
    public static volatile YlsCallManager instance = null;

    /**
     * 通话列表
     */
    public volatile LinkedList<InCallVo> callList = new LinkedList<>();
    //linkId缓存 用于去重
    public volatile List<LinkedIdVo> linkedIdList = new ArrayList<>();
    /**
     * call callback
     */
    public CallStateCallback callStateCallback;
    /**
     * Dtmf callback
     */
    public DTMFCallback dtmfCallback;

    /**
     * ActionCallback
     */
    public ActionCallback actionCallback;
    /**
     * 是否开启通话等待 默认不开启
     */
    public boolean supportCallWaiting;
    /**
     * 是否开启Callkit 默认不开启
     */
    public boolean supportCallKit;
    /**
     * 是否正在转移
     */
    public boolean inTransfer = false;
    /**
     * 是否处于多方通话中
     */
    public boolean inMultipartyCall = false;
    /**
     * Set back to 0 by removeCallId when a multiparty call falls to two or fewer legs.
     */
    public long multipartyCallStartTime = 0;
    /**
     * 是否处于会议挂起状态
     */
    public boolean multipartyHold = false;
    /**
     * 是否处于会议静音状态
     */
    public boolean multipartyMute = false;
    /**
     * Written as the current epoch milliseconds by holdAllMember and reset to 0 by
     * unHoldAllMember.
     */
    public long multipartyHoldStartTime;
    /**
     * Cleared by removeCallId whenever a two-call pair (waiting or transfer) loses one leg.
     */
    public boolean callWaiting = false;
    /**
     * Number of registration retries scheduled so far. It ranges from 0 to 5 and goes back to 0
     * only in resetRegisterRetry.
     */
    public int registerRetryCount = 0;
    /**
     * The pending retry callback on YlsBaseManager.handler. It is kept so that a new schedule or a
     * reset can remove it before it fires.
     */
    public Runnable registerRetryRunnable;

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static YlsCallManager getInstance() {
        if (instance == null) {
            synchronized (YlsCallManager.class) {
                if (instance == null) {
                    instance = new YlsCallManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建新通话
     *
     * @param number 创建的电话号码
     * @param isVideo 是否视频
     */
    public void makeNewCall(String number, boolean isVideo) {
        // The first attempt always starts with retryCount 0. That value is what makes the attempt
        // write a call-log entry.
        makeNewCallInternal(number, isVideo, 0);
    }

    /**
     * The task dials only when SIP is registered. Otherwise it re-posts itself every 2000 ms, up
     * to three more times. Example: with no registration, attempts run at roughly 0, 2, 4 and 6 s,
     * and the fourth one reports failure. The retries go through the handler and are not blocking
     * sleeps, so the call thread is not held up while it waits.
     */
    public final void makeNewCallInternal(String number, boolean isVideo, int retryCount) {
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                // Only the first attempt adds the CDR entry, so a retried dial never logs the same
                // number more than once.
                if (retryCount == 0) {
                    YlsCallLogManager.getInstance().addCdr(number);
                }

                if (ConnectionUtils.isRegister()) {
                    YlsCall.makeNewCall(number, "", isVideo ? 1 : 0, "", 0, "");
                } else if (retryCount < 3) {
                    // The logged attempt number is retryCount + 1, so the retries show as 1, 2 and
                    // 3.
                    LogUtil.w("makeNewCall SIP未注册，第%d次重试等待中...", retryCount + 1);
                    YlsBaseManager.handler.postDelayed(() -> makeNewCallInternal(number, isVideo, retryCount + 1), 2000L);
                } else {
                    // After three retries the listener gets a CallStateVo with callId -1 and state
                    // 6 (which getCallType's log lists as hung up), so the UI can close the
                    // outgoing call that never started.
                    LogUtil.w("makeNewCall SIP未注册，重试%d次后放弃呼出", 3);
                    if (callStateCallback != null) {
                        callStateCallback.onCallStateChange(new CallStateVo(503, 6, -1, true, number));
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e, "makeNewCall");
            } finally {
                ThreadPoolManager.getInstance().clearCallList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /** 挂断通话
     * @param context 上下文
     * @param callId 通话callId
     */
    public void hangUpCall(Context context, int callId) {
       // The lookup runs on a copy of the call list. An unknown callId makes the whole method do
       // nothing.
       InCallVo inCallVo=findInCallVoByCallId(callId);
        if (inCallVo != null) {
            // For a conference leg, the choice depends on whether that leg has really been
            // answered. A leg that is still ringing is dropped on its own. An answered one ends
            // the whole conference.
            if (inCallVo.isMultiparty()) {
                if (!(inCallVo.isAccept() && inCallVo.isRealAnswer())) {//未接通 挂断该通话并恢复其他成员
                    hangUpSingleCall(context, callId);
                    // The other members were put on hold while the new leg was being dialled, so
                    // dropping that leg resumes every member that is not already marked held.
                    unHoldAllMember();
                } else {
                    LogUtil.w("结束三方通话 hangupAllCall");
                    int[][] callIdWithState = collectCallStates();
                    int[] callIdArray = callIdWithState[0];
                    // Each hang-up is queued as its own task. They run one by one after this loop,
                    // each on the list as it stands at that moment.
                    for (int memberCallId : callIdArray) {
                        hangUpSingleCall(context, memberCallId);
                    }
                }
            } else {
                hangUpSingleCall(context, callId);
            }
        }
    }

    /**
     * 接听来电
     * @param callId 需要接听的通话callId
     */
    public void answerCall(int callId) {
        // The answer work runs on the call thread because it changes shared call state and the
        // linkedId list.
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                InCallVo voObj = findInCallVoByCallId(callId);
                if (voObj==null) {
                    return null;
                }
                YlsCallLogManager.getInstance().updateCdr(voObj, "answer", "yes");
                // A real callId goes to the native answer. A callId of -1 marks an entry with no
                // native call behind it yet, and in that case the first call in the list is marked
                // answered locally and the listener is told directly.
                if (callId > -1) {
                    voObj.setCallStatus("answer");
                    voObj.setAnswer(true);
                    YlsCall.answerCall(callId, 0);
                    updateLinkedState(voObj.getLinkedId(), voObj.getStartTimestamp(), 1);
                } else if (CommonUtil.isListNotEmpty(callList)) {
                    // In the -1 branch voObj is switched to the first call, so the conference
                    // check below looks at that call and not at the lookup result.
                    InCallVo inCallVo = callList.get(0);
                    //后续的会议判断使用第一通通话
                    voObj = inCallVo;
                    String linkedId = inCallVo.getLinkedId();
                    inCallVo.setCallState(0);
                    inCallVo.setCallStatus("answer");
                    inCallVo.setAnswer(true);
                    updateLinkedState(linkedId, inCallVo.getStartTimestamp(), 1);

                    SoundManager.getInstance().stopPlay();
                    if (callStateCallback != null) {
                        callStateCallback.onCallStateChange(new CallStateVo(200, inCallVo.getCallState(), inCallVo.getCallId(), inCallVo.isCallOut(), inCallVo.getCallNumber()));
                    }
                }
                // A non-empty conference id other than the marker "PushConference" means a real
                // conference was joined, so the conference manager is flagged as in a meeting and
                // every conference status is updated.
                if (!TextUtils.isEmpty(voObj.getConfId()) && !"PushConference".equals(voObj.getConfId())) {
                    YlsConferenceManager.getInstance().getConferenceVo().setInMeeting(1);
                    YlsConferenceManager.getInstance().updateAllConferenceStatus("no");
                }
            } catch (Exception e) {
                LogUtil.e(e, "answerCall");
            } finally {
                ThreadPoolManager.getInstance().clearCallList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 拒接铃声中的通话
     * @param context 上下文
     * @param callId 通话ID
     */
    public void answerBusy(Context context, int callId) {
        // Rejecting is queued as a CallTask. It ends in answerBusyTask / answerBusyInternal, which
        // removes the call locally and then sends the native busy reply.
        FutureTask<Void> task = new FutureTask<>(new CallTask(this, context, callId, 2));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 在显示授权弹框时有来电 不能及时应答 拒接该通话 将其电话恢复到正常状态
     * @param context 上下文
     * @param callId 通话ID
     */
    public void answerBusyForException(Context context, int callId) {
        // The exception variant takes a different CallTask constructor. It leads to
        // answerBusyForExceptionInternal, which always sends the busy reply, even when the callId
        // is no longer in the list.
        FutureTask<Void> task = new FutureTask<>(new CallTask(callId, context, this));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 盲转
     * @param context 上下文
     * @param number 呼叫目标号码
     */
    public void blindTransferCall(Context context, String number) {
        // The blind transfer is queued as a NetworkEventTask and ends in blindTransferTask.
        FutureTask<Void> task = new FutureTask<>(new NetworkEventTask(this, number, context, 2));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 挂断单个通话 不处理分方画布
     * @param context 上下文
     * @param callId 通话ID
     */
    public void hangUpSingleCall(Context context, int callId) {
        // Hangs up one leg only. Unlike hangUpCall it never looks at multiparty state, so
        // conference callers must decide what happens to the other members.
        FutureTask<Void> task = new FutureTask<>(new CallTask(this, context, callId, 0));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 挂断单个通话任务
     * @param callId 通话ID
     * @param context 上下文
     * @param callManager 通话管理器
     * @return null
     */
    public static Void hangUpSingleCallTask(int callId, Context context, YlsCallManager callManager) {
        // A static entry point so that a task object holding only the manager can reach the
        // private implementation.
        return callManager.hangUpSingleCallInternal(context, callId);
    }

    /**
     * The call is taken out of the list first, so that removeCallId can resume or unflag the
     * remaining calls before the native hang-up and the listener callbacks run.
     */
    private Void hangUpSingleCallInternal(Context context, int callId) {
        try {
            InCallVo inCallVo = removeCallId(context, callId, getCallList());
            // Only non-negative ids have a native call to end. A -1 entry exists only in the list.
            if (callId > -1) {
                YlsCall.hangUpCall(callId);
            }
            if (inCallVo != null) {
                YlsCallLogManager.getInstance().updateCdr(inCallVo, "noanswer", "yes");
                String linkedId = inCallVo.getLinkedId();
                if (!TextUtils.isEmpty(linkedId)) {
                    updateLinkedState(linkedId, inCallVo.getStartTimestamp(), 3);
                }
                // A -1 entry produces no native state event, so the code sets state 6 itself,
                // stops any playing sound and notifies the listener. onFinishCall fires only when
                // no calls are left.
                if (callId == -1) {
                    inCallVo.setCallState(6);
                    if (actionCallback != null && !isInCall()) {
                        actionCallback.onFinishCall();
                    }
                    SoundManager.getInstance().stopPlay();
                    if (callStateCallback != null) {
                        callStateCallback.onCallStateChange(new CallStateVo(200, inCallVo.getCallState(), inCallVo.getCallId(), inCallVo.isCallOut(), inCallVo.getCallNumber()));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "hangUpCall");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * SIP注册
     */
    public void registerSip() {
        // Registers only with a logged-in session and a login result. In that case it builds the
        // registration parameters from the login result and forces the isLogin path.
        boolean isLogin = YlsLoginManager.getInstance().isLoginEd();
        LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
        if (isLogin && loginResultVo != null) {
            registerSip(true, new RegisterSipVo(loginResultVo));
        }
    }

    /**
     * 获取当前的通话类型
     * @return 通话类型
     */
    public CallType getCallType() {
        // The result comes from the list size and flags on the first entry, which is the most
        // recently added leg because new outgoing legs are inserted at the front.
        CallType callType;
        if (CommonUtil.isListNotEmpty(callList)) {

            InCallVo inCallVo = callList.getFirst();
            LogUtil.w("获取当前通话类型 总的通话详情：" + callList +
                    " 当前通话callId==" + inCallVo.getCallId() +
                    "  当前通话状态=" + inCallVo.getCallState()
                    + " (通话状态：0 null,1 calling,2 incoming,3 响铃,4 连接中,5 接通,6 挂断 )");
            // With one call: an outgoing call that is not accepted is Calling, an incoming call
            // the user tapped to answer is already SingleCall, and an incoming call left untouched
            // is Ring.
            if (callList.size() == 1) {
                if (!inCallVo.isAccept()) {
                    if (inCallVo.isCallOut()) {//未接通 且是主叫
                        callType = CallType.Calling;
                    } else if (inCallVo.isAnswer()) {//已点击接听
                        callType = CallType.SingleCall;
                    } else {
                        callType = CallType.Ring;
                    }
                } else {
                    callType = CallType.SingleCall;
                }
            } else {
                // A multiparty first leg gives MultiPartyRing until it is both accepted and really
                // answered, and MultiPartyCall after that.
                if (inCallVo.isMultiparty()) {
                    if (!(inCallVo.isAccept() && inCallVo.isRealAnswer())) {
                        callType = CallType.MultiPartyRing;
                    } else {
                        callType = CallType.MultiPartyCall;
                    }
                } else {
                    // Two plain calls mean either a consult transfer (first leg flagged as
                    // transfer) or call waiting. Call waiting is split by whether the older, last
                    // leg has been accepted. Three or more plain calls give ThreeCall.
                    if (callList.size() == 2) {
                        if (inCallVo.isTransfer()) {
                            callType = CallType.CallTransfer;
                        } else {
                            if (callList.getLast().isAccept()) {
                                callType = CallType.CallWaiting;
                            } else {
                                callType = CallType.CallWaitingRing;
                            }
                        }
                    } else {
                        callType = CallType.ThreeCall;
                    }
                }

            }
        } else {
            callType = CallType.Null;
        }
        LogUtil.w("获取当前通话类型===" + callType.name());
        return callType;
    }

    /**
     * 根据CallId 查询通话详情
     * @param callId 通话ID
     * @param callList 通话列表
     * @return 通话详情 未找到返回null
     */
    public InCallVo findInCallVoByCallId(int callId, LinkedList<InCallVo> callList) {

        // The search runs on a copy, so calls added to or removed from callList while it runs do
        // not change the loop. It returns the first entry whose id matches.
        LinkedList<InCallVo> copyList = new LinkedList<>(callList);
        if (CommonUtil.isListNotEmpty(copyList)) {
            for (InCallVo inCallVo : copyList) {
                if (callId == inCallVo.getCallId()) {
                    return inCallVo;
                }
            }
        }
        return null;
    }

    /**
     * 根据CallId 查询通话详情
     * @param callId 通话ID
     * @return 通话详情 未找到返回null
     */
    public InCallVo findInCallVoByCallId(int callId) {
        // This overload copies the live list and hands the copy to the two-argument version, which
        // copies it again.
        return findInCallVoByCallId(callId, new LinkedList<>(getCallList()));
    }

    public CallStateCallback getCallStateCallback() {
        return callStateCallback;
    }

    public void setCallStateCallback(CallStateCallback callStateCallback) {
        this.callStateCallback = callStateCallback;
    }

    public DTMFCallback getDtmfCallback() {
        return dtmfCallback;
    }

    public void setDtmfCallback(DTMFCallback dtmfCallback) {
        this.dtmfCallback = dtmfCallback;
    }

    /**
     * Returns the raw int result of the YlsCall invocation.
     */
    public int sendDtmf(int callId, String dtmf) {
        return YlsCall.record(callId, dtmf);
    }

    /**
     * 录音
     * @param inCallVo 通话详情
     * @return 0 成功 1 通话为空 2 通话保持中 3 未登录
     */
    public int record(InCallVo inCallVo) {
        // The checks run in the documented order, so a held call with no login still returns 2,
        // not 3.
        if (inCallVo == null) {
            return 1;
        }
        if (inCallVo.isHold()) {
            return 2;
        }
        LoginResultVo loginResultVo = YlsLoginManager.getInstance().getLoginResultVo();
        if (loginResultVo == null) {
            return 3;
        }
        String recordCode;
        // When the login result has no record code, "*1" is sent instead.
        if (TextUtils.isEmpty(loginResultVo.getRecordcode())) {
            recordCode = "*1";
        } else {
            recordCode = loginResultVo.getRecordcode();
        }
        // In a multiparty call the code goes to every leg. If any leg is already recording, only
        // the recording legs get it, so the same code stops recording on those legs and does not
        // start it on the others.
        if (getInstance().isInMultipartyCall()) {
            LinkedList<InCallVo> callList = getInstance().getCallList();
            boolean multipartyCallRecord = getInstance().isMultipartyCallRecord(callList);
            for (InCallVo vo : callList) {
                //多方通话已在录音时 只处理正在录音的通话
                if (multipartyCallRecord && !vo.isRecord()) {
                    continue;
                }
                YlsCall.record(vo.getCallId(), recordCode);
            }
        } else {
            YlsCall.record(inCallVo.getCallId(), recordCode);
        }
        return 0;
    }

    public ActionCallback getActionCallback() {
        return actionCallback;
    }
    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * 静音
     * @param inCallVo 通话详情
     */
    public void mute(InCallVo inCallVo) {
        // A conference mute toggles every leg. The shared multipartyMute flag flips whatever the
        // native results are, and only when the list is not empty.
        if (inCallVo.isMultiparty()) {
            if (isMultipartyMute()) {//取消静音
                if (CommonUtil.isListNotEmpty(callList)) {
                    for (InCallVo vo : callList) {
                        YlsCall.unMute(vo.getCallId());
                    }
                    setMultipartyMute(false);
                }
            } else {
                if (CommonUtil.isListNotEmpty(callList)) {
                    for (InCallVo vo : callList) {
                        YlsCall.mute(vo.getCallId());
                    }
                    setMultipartyMute(true);
                }
            }
        } else {
            // A single call is muted or unmuted only after it has been accepted. Its mute flag
            // changes only when the native call returns 0.
            if (inCallVo.isAccept()) {
                if (inCallVo.isMute()) {
                    int r = YlsCall.unMute(inCallVo.getCallId());
                    if (r == 0) {
                        inCallVo.setMute(false);
                    }
                } else {
                    int r = YlsCall.mute(inCallVo.getCallId());
                    if (r == 0) {
                        inCallVo.setMute(true);
                    }
                }
            }
        }
    }

    /** 对某个成员静音
     * @param inCallVo 通话详情
     */
    public void muteSingleMember(InCallVo inCallVo) {
        // The native conference mute gets the target id plus parallel id/hold/mute arrays for all
        // legs. Each array comes from its own collectCallStates snapshot, and the length passed is
        // the id array length.
        int[] callIdArrays = getCallIdArrays();
        int r;
        if (inCallVo.isMute()) {
            r = YlsCall.conferenceUnMute(inCallVo.getCallId(), callIdArrays, getHoldArrays(), getMuteArrays(), callIdArrays.length);
            if (r == 0) {
                inCallVo.setMute(false);
            }
        } else {
            r = YlsCall.conferenceMute(inCallVo.getCallId(), callIdArrays, getHoldArrays(), getMuteArrays(), callIdArrays.length);
            if (r == 0) {
                inCallVo.setMute(true);
            }
        }
    }


    /**
     * 保持通话
     * @param inCallVo 通话详情
     */
    public void holdCall(InCallVo inCallVo) {
        LogUtil.w("holdCall  callId==" + inCallVo.getCallId());
        // The hold start time is set only on the first hold, so holding a call that is already
        // held keeps its original start time. The native hold is still sent every time.
        if (!inCallVo.isHold()) {
            inCallVo.setHold(true);
            inCallVo.setHoldStartTime(System.currentTimeMillis());
            inCallVo.setMute(false);
        }
        // A conference leg uses the conference hold call, and any other call uses the ordinary
        // one.
        if (inCallVo.isMultiparty()) {
            YlsCall.conferenceHold(inCallVo.getCallId());
        } else {
            YlsCall.holdCall(inCallVo.getCallId());
        }
    }

    /**
     * 取消保持通话
     * @param inCallVo 通话详情
     */
    public void unHoldCall(Context context, InCallVo inCallVo) {
        LogUtil.w("unHoldCall  inCallVo:%s", inCallVo.toString());
        //不支持callkit且系统电话通话中时不处理
        if (!isSupportCallKit() && isTelephonyCalling(context)) {
            // Without CallKit, a system phone call in progress blocks unhold, so the app call
            // stays held and not even its local flags change.
            return;
        }
        // Local flags are cleared before the native request. A call that belongs to a web
        // conference keeps its mute flag.
        if (inCallVo.isHold()) {
            inCallVo.setHold(false);
            inCallVo.setHoldStartTime(0);
            //web 分组画布不 设置mute
            if (TextUtils.isEmpty(inCallVo.getWebConferenceId())) {
                inCallVo.setMute(false);
            }
        }
        int[] callIds = getCallIdArrays();
        // getCallIdArrays returns null when the list is empty, so the conference unhold is used
        // only for a multiparty leg while calls exist.
        if (inCallVo.isMultiparty() && callIds != null) {
            YlsCall.conferenceUnHold(inCallVo.getCallId(), 0);
        } else {
            YlsCall.unHoldCall(inCallVo.getCallId(), 0);
        }
    }

    /**
     * 从通话列表移除指定通话 并恢复剩余通话的状态
     * @param context 上下文
     * @param callId 通话ID
     * @param callList 通话列表
     * @return 被移除的通话 未找到返回null
     */
    public InCallVo removeCallId(Context context, int callId, LinkedList<InCallVo> callList) {
        // Returns the removed entry, or null when the list is empty or has no such id. All state
        // fixes below use indexes taken before the removal, so they must run before
        // callList.remove.
        if (CommonUtil.isListNotEmpty(callList)) {
            int removeIndex = -1;
            // The loop does not stop at the first hit, so if an id appears twice the later index
            // is removed.
            for (int i = 0; i < callList.size(); i++) {
                InCallVo vo = callList.get(i);
                if (vo.getCallId() == callId) {
                    removeIndex = i;
                }
            }
            if (removeIndex > -1) {
                // A conference that falls to one remaining leg turns back into a plain call: the
                // global flags are cleared and every entry loses its multiparty mark.
                if (isInMultipartyCall()&&callList.size()<=2) {
                    setInMultipartyCall(false);
                    setMultipartyCallStartTime(0);
                    for (InCallVo vo : callList) {
                        vo.setMultiparty(false);
                    }
                    // With two entries the remaining one is the other index: removing 0 keeps 1,
                    // and removing 1 keeps 0.
                    int remainingIndex = removeIndex == 0 ? 1 : 0;
                    if (callList.size() > 1) {
                        InCallVo remainingCallVo = callList.get(remainingIndex);
                        boolean isMuted = remainingCallVo.isMute();
                        LogUtil.w("恢复单通通话 解除最后一个成员的静音状态 mute:%b isMute():%b", isMuted, isMultipartyMute());
                        // A remaining leg that was muted per member is unmuted through
                        // muteSingleMember. If only the whole conference was muted, a plain unMute
                        // is sent instead. Either way the conference mute flag ends false.
                        if (isMuted) {
                            muteSingleMember(remainingCallVo);
                            setMultipartyMute(false);
                        } else if (isMultipartyMute()) {
                            int r = YlsCall.unMute(remainingCallVo.getCallId());
                            if (r == 0) {
                                remainingCallVo.setMute(false);
                            }
                            setMultipartyMute(false);
                        }
                    }
                }

                // When the first entry is a transfer leg, the transfer state depends on which leg
                // leaves. In a three-call list, dropping index 1 clears the first leg's flag and
                // dropping index 0 only ends the transfer. Otherwise the surviving leg is resumed
                // and unflagged.
                if (callList.getFirst().isTransfer()) {
                    if (callList.size() == 3) {
                        if (removeIndex == 1) {
                            callList.getFirst().setTransfer(false);
                            setInTransfer(false);
                        } else if (removeIndex == 0) {
                            setInTransfer(false);
                        }
                    } else {
                        // The other leg of the pair: removing the transfer target at 0 resumes the
                        // held original call at 1, and removing any other leg resumes the one at 0.
                        // A lone leg has no other one.
                        if (callList.size() > 1) {
                            InCallVo remoteCallVo = callList.get(removeIndex == 0 ? 1 : 0);
                            if (remoteCallVo.isHold()) {
                                unHoldCall(context, remoteCallVo);
                            }
                            remoteCallVo.setTransfer(false);
                        }
                        setInTransfer(false);
                        setCallWaiting(false);
                    }
                } else if (callList.size() == 2) {
                    // For a plain pair (call waiting), the leg that stays is always resumed and
                    // the waiting flag is cleared.
                    InCallVo remainingCallVo = callList.get(1 - removeIndex);
                    unHoldCall(context, remainingCallVo);
                    setCallWaiting(false);
                }
                LogUtil.w("remove" + " callId==" + callList.get(removeIndex).getCallId());
                // The entry is removed only after all of the above. The CDR is then updated with
                // empty values, and an empty list tells the action callback to stop the microphone
                // service.
                InCallVo inCallVo = callList.remove(removeIndex);
                YlsCallLogManager.getInstance().updateCdr(inCallVo,"","");
                if (!CommonUtil.isListNotEmpty(callList)) {
                    if (actionCallback != null) {
                        actionCallback.onStopMicroPhoneService();
                    }
                }
                return inCallVo;
            }

        }
        return null;
    }

    /**
     * 判断本地是否是系统时的通话状态
     * @param context 上下文
     * @return true 处于系统通话中
     */
    public boolean isInSystemCall(Context context) {
        // Without CallKit, any ongoing system call counts. With CallKit it counts only when this
        // app has no calls of its own.
        if (!isSupportCallKit() && isTelephonyCalling(context)) {
            LogUtil.w("isInSystemCall  isTelephonyCalling");
            return true;
        }
        return isSupportCallKit() && isTelephonyCalling(context) && !isInCall();

    }

    /**
     * 判断是否是系统电话
     *
     * @param context 上下文
     * @return true 系统电话
     */
    public boolean isTelephonyCalling(Context context) {
        // From Android 12 (API S) the check uses TelecomManager.isInCall, which needs
        // READ_PHONE_STATE, so a missing permission is reported as no system call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            return telecomManager.isInCall();
        } else {
            // Older versions read the TelephonyManager call state, and only OFFHOOK (a call in
            // progress) counts. A ringing phone does not count.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager != null && TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState();
        }
    }

    /**
     * 是否支持Callkit
     * @return true 支持
     */
    public boolean isSupportCallKit() {
        LogUtil.w("isSupportCallKit==" + supportCallKit);
        return supportCallKit;
    }

    public void setSupportCallKit(boolean supportCallKit) {
        this.supportCallKit = supportCallKit;
    }

    /**
     * 是否在通话中
     * @return true 在线
     */
    public boolean isInCall() {
        // True when the list holds at least one call, whatever the state of that call.
        return CommonUtil.isListNotEmpty(callList);
    }

    /**
     * 设置 通话列表
     * @param callList 通话列表
     */
    public void setCallList(LinkedList<InCallVo> callList) {
        this.callList = callList;
    }

    public LinkedList<InCallVo> getCallList() {
        return callList;
    }

    /**
     * 通话列表长度
     * @return int列表长度
     */
    public int getCallListCount() {
        if (CommonUtil.isListNotEmpty(callList)) {
            return callList.size();
        }
        return 0;
    }

    /**
     * 获取当前通话的通话质量
     * @return 音视频通话质量数据
     */
    public CallQualityVo getCallQuality() {
        if (isInCall()) {
            return getCallQualityByCallId(getFirstCall().getCallId());
        }
        return null;
    }

    /**
     * 获取指定通话的通话质量
     * @param callId 通话ID
     * @return 音视频通话质量数据
     */
    public CallQualityVo getCallQualityByCallId(int callId) {
        CallQualityVo callQualityVo = null;
        if (isInCall()) {
            callQualityVo = (CallQualityVo) YlsCall.reportCallQuality(callId);
            LogUtil.w("reportCallQuality:" + callQualityVo);
        }
        return callQualityVo;
    }

    /**
     * 获取第一通
     * @return InCallVo
     */
    public InCallVo getFirstCall() {
        if (isInCall()) {
            return callList.getFirst();
        }
        return null;
    }

    /**
     * 是否开启通话等待
     * @return true开启
     */
    public boolean isSupportCallWaiting() {
        return supportCallWaiting;
    }

    /**
     * 设置通话等待
     * @param supportCallWaiting true开启
     */
    public int setSupportCallWaiting(Context context, boolean supportCallWaiting) {
        // Returns -1000 with no network, and -2000 when the user is neither logged in nor
        // connected. In both cases the setting is left unchanged.
        if (!NetWorkUtil.isNetworkConnected(context)){
            return -1000;
        }
        if (!YlsLoginManager.getInstance().isLoginEd() && !YlsLoginManager.getInstance().isConnected()) {
            return -2000;
        }
        // On success the flag is stored in memory, saved under "setting_call_waiting" and pushed
        // to the native layer as "enable" or "disable".
        this.supportCallWaiting = supportCallWaiting;
        SPUtil.setParam(context, "setting_call_waiting", supportCallWaiting);
        YlsCall.setCallWaiting(supportCallWaiting ? "enable" : "disable");
        return 0;
    }

    /**
     * 获取当前通话的callid数组
     * @return callId数组
     */
    public int[] getCallIdArrays() {
        // Returns null when there are no calls, because collectCallStates leaves its rows unset in
        // that case.
        int[][] callIdWithState = collectCallStates();

        return callIdWithState[0];
    }

    /**
     * 获取当前通话的hold数组 0取消 1开启
     * @return hold数组
     */
    public int[] getHoldArrays() {
        int[][] callIdWithState = collectCallStates();

        return callIdWithState[1];
    }

    /**
     * 获取当前通话的mute数组 0取消 1开启
     * @return mute数组
     */
    public int[] getMuteArrays() {
        int[][] callIdWithState = collectCallStates();

        return callIdWithState[2];
    }

    /**
     * 是否处于转移中
     * @return true 转移
     */
    public boolean isInTransfer() {
        return inTransfer;
    }

    /**
     * 设置转移状态
     * @param inTransfer true 转移
     */
    public void setInTransfer(boolean inTransfer) {
        this.inTransfer = inTransfer;
    }

    /**
     * 确认咨询转
     */
    public void confirmTransfer(Context context) {
        // Queued as a NetworkChangeTask, which ends in confirmTransferTask.
        FutureTask<Void> task = new FutureTask<>(new NetworkChangeTask(context, 2, this));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 确认咨询转任务
     * @param callManager 通话管理器
     * @param context 上下文
     * @return null
     */
    public static Void confirmTransferTask(YlsCallManager callManager, Context context) {
        return callManager.confirmTransferInternal(context);
    }

    private Void confirmTransferInternal(Context context) {
        try {
            // Needs at least two calls. The first entry is the consult leg that
            // makeTransferCallInternal put at the front, and the second is the original call.
            if (callList != null && callList.size() > 1) {
                // The native transfer joins the first leg (to) with the second (from). Both then
                // leave the local list without going through removeCallId, so no resume or flag
                // clean-up runs for them.
                int toCallId = callList.getFirst().getCallId();
                int fromCallId = callList.get(1).getCallId();
                int result = YlsCall.transfer(toCallId, fromCallId, 0);
                LogUtil.w("咨询转 result = %d", result);
                if (callList.size() > 0) {
                    InCallVo inCallVoLocalTransfer = callList.removeFirst();
                    YlsCallLogManager.getInstance().updateCdr(inCallVoLocalTransfer,"","");
                }
                if (callList.size() > 0) {
                    InCallVo inCallVoRemoteTransfer = callList.removeFirst();
                    YlsCallLogManager.getInstance().updateCdr(inCallVoRemoteTransfer,"","");
                }
                // The consult leg's id is unheld directly at the native level, because its entry
                // has already left the list.
                YlsCall.unHoldCall(toCallId, 0);

                // Any third call that remains, such as a waiting call, is resumed through the
                // normal unhold path.
                if (callList.size() > 0) {
                    unHoldCall(context, callList.getFirst());
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "confirmTransfer");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 处理推送消息
     * @param text 推送数据体
     * @param context 上下文
     */
    public void handlerPushMessage(Context context, JSONObject text) {
        // A null payload is ignored. Anything else is handled on the call thread through a
        // NetworkEventTask.
        if (text != null) {
            FutureTask<Void> task = new FutureTask<>(new NetworkEventTask(this, text, context, 1));
            ThreadPoolManager.getInstance().handlerCall(task);
        }
    }

    /**
     * 处理推送任务
     * @param callManager 通话管理器
     * @param text 数据体
     * @param context 上下文
     * @return null
     */
    public static Void handlerPushMessageTask(YlsCallManager callManager, JSONObject text, Context context) {
        return callManager.handlerPushMessageInternal(text, context);
    }

    /**
     * 处理推送
     * @param text 数据体
     * @param context 上下文
     * @return null
     */
    private Void handlerPushMessageInternal(JSONObject text, Context context) {
        try {
            // The "text" field selects the handler: a missed-call push, or a new-call push that
            // the "title" field splits into conference and ordinary call. Any other text does
            // nothing.
            String tag = text.optString("text");
            CallStateHandler handler = null;
            if (Objects.equals(tag, "Missed Call")) {
                MissCallVo missCallVo = new MissCallVo(context, text);
                handler = new MissCallState();
                request(missCallVo, handler);
            } else if (Objects.equals(tag, "You have a new call!")) {
                String title = text.optString("title");
                if (Objects.equals(title, "Conference")) {
                    PushNewConferenceVo pushNewConferenceVo = new PushNewConferenceVo(context, text);
                    handler = new PushNewConferenceState();
                    request(pushNewConferenceVo, handler);
                } else {
                    PushNewCallVo pushNewCallVo = new PushNewCallVo(context, text);
                    handler = new PushNewCallState();
                    request(pushNewCallVo, handler);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "handlerPushMessage");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 处理通话状态
     * @param data 通话详情
     * @param handler 处理器
     * @param <T> 泛型
     */
    public <T> void request(T data, CallStateHandler<T> handler) {
        // Runs the handler synchronously on the caller's thread. The type parameter ties the
        // payload type to the handler type.
        handler.handle(data);
    }

    /**
     * 拒接任务
     * @param callId 通话ID
     * @param context 上下文
     * @param callManager 通话管理器
     * @return null
     */
    public static Void answerBusyTask(int callId, Context context, YlsCallManager callManager) {
        return callManager.answerBusyInternal(context, callId);
    }

    /**
     * 执行拒接
     * @param context 上下文
     * @param callId 通话ID
     * @return null
     */
    private Void answerBusyInternal(Context context, int callId) {
        try {
            // The call is removed locally first, as in hang-up, so that the remaining calls are
            // resumed before the busy reply goes out.
            InCallVo inCallVo = removeCallId(context, callId, getCallList());
            // Ringing stops only when no calls remain, so a ring or tone for another call keeps
            // playing.
            if (callId > -1) {
                YlsCall.answerBusy(callId);
                if (!isInCall()) {
                    SoundManager.getInstance().stopPlay();
                }
            }
            if (inCallVo != null) {
                YlsCallLogManager.getInstance().updateCdr(inCallVo, "noanswer", "yes");
                if (!TextUtils.isEmpty(inCallVo.getLinkedId())) {
                    updateLinkedState(inCallVo.getLinkedId(), inCallVo.getStartTimestamp(), 2);
                }
                // A -1 entry has no native call to reject, so state 6 and the listener
                // notification are produced here.
                if (callId == -1) {
                    inCallVo.setCallState(6);
                    if (actionCallback != null) {
                        if (!isInCall()) {
                            actionCallback.onFinishCall();
                        }
                    }
                    SoundManager.getInstance().stopPlay();
                    if (callStateCallback != null) {
                        callStateCallback.onCallStateChange(new CallStateVo(200, inCallVo.getCallState(), inCallVo.getCallId(), inCallVo.isCallOut(), inCallVo.getCallNumber()));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e, "answerBusy");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 异常时拒接任务
     * @param callId 通话ID
     * @param context 上下文
     * @param callManager 通话管理器
     * @return null
     */
    public static Void answerBusyForExceptionTask(int callId, Context context, YlsCallManager callManager) {
        return callManager.answerBusyForExceptionInternal(callId, context);
    }

    private Void answerBusyForExceptionInternal(int callId, Context context) {
        try {
            LogUtil.w("answerBusyForException " + " callId==" + callId);
            // The CDR and linkedId updates run only when the entry was found. State 2 is the value
            // the reject paths write.
            InCallVo inCallVo = removeCallId(context, callId, getCallList());
            if (inCallVo != null) {
                YlsCallLogManager.getInstance().updateCdr(inCallVo, "noanswer", "yes");
                updateLinkedState(inCallVo.getLinkedId(), inCallVo.getStartTimestamp(), 2);
            }
            // When nothing is left, sound stops and onFinishCall fires. This happens even when the
            // callId was not in the list.
            if (!isInCall()) {
                SoundManager.getInstance().stopPlay();
                if (actionCallback != null) {
                    actionCallback.onFinishCall();
                }
            }
            // The busy reply is sent last and always, even for ids that are missing from the list.
            YlsCall.answerBusy(callId);
        } catch (Exception e) {
            LogUtil.e(e, "answerBusyForException");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 盲转任务
     * @param callManager 通话管理器
     * @param number 呼叫的号码
     * @param context 上下文
     * @return null
     */
    public static Void blindTransferTask(YlsCallManager callManager, String number, Context context) {
        return callManager.blindTransferInternal(number, context);
    }

    private Void blindTransferInternal(String number, Context context) {
        try {
            // The first entry is transferred to the number and then hung up through hangUpCall.
            // For a conference leg, hangUpCall can end every member.
            if (CommonUtil.isListNotEmpty(callList)) {
                LogUtil.w("盲转移 通话情况:" + callList + ";呼出号码:" + number);
                int callId = callList.getFirst().getCallId();
                YlsCall.blindTransfer(callId, number, 0);
                hangUpCall(context, callId);
            }
        } catch (Exception e) {
            LogUtil.e(e, "blindTransferCall");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 多方通话
     * @param number 呼叫的号码
     * @param trunkName 中继名称
     * @param routeId 路由
     * @param activity 当前界面
     * @param uuid 附加对象
     */
    public void makeMultipartyCall(String number, String trunkName, String routeId, Activity activity, Object uuid) {
        FutureTask<Void> task = new FutureTask<>(() -> makeMultipartyCallInternal(number, trunkName, routeId, activity, uuid));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    private Void makeMultipartyCallInternal(String number, String trunkName, String routeId, Activity activity, Object uuid) {
        try {
            LogUtil.w("makeMultipartyCall  number==%s,  trunkName==%s,  route==%s", number, trunkName, routeId);
            // Only runs with an existing call. That call is flagged multiparty before the new leg
            // is dialled.
            if (CommonUtil.isListNotEmpty(callList)) {
                InCallVo callVo = callList.getFirst();
                // The new leg goes to the front of the list, so getCallType and removeCallId see
                // it as index 0.
                callVo.setMultiparty(true);//将第一通通话转化成多方通话
                int callId = YlsCall.makeNewCall(number, routeId, NetWorkUtil.isNetworkConnected(activity) ? 1 : 0, "", 0, "");
                InCallVo inCallVo = new InCallVo(callId, number);
                inCallVo.setObject(uuid);
                inCallVo.setCallOut(true);
                inCallVo.setMultiparty(true);
                inCallVo.setCallId(callId);
                callList.addFirst(inCallVo);
            }
        } catch (Exception e) {
            LogUtil.e(e, "makeMultipartyCall");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 发起转移通话
     * @param context 上下文
     * @param calleeName 被呼叫者名称
     * @param number 呼叫的号码
     * @param trunkName 中继名称
     * @param routeId 路由
     * @param uuid 附加对象
     */
    public void makeTransferCall(Context context, String calleeName, String number, String trunkName, String routeId, Object uuid) {
        FutureTask<Void> task = new FutureTask<>(() -> makeTransferCallInternal(calleeName, number, trunkName, routeId, uuid, context));
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    private Void makeTransferCallInternal(String calleeName, String number, String trunkName, String routeId, Object uuid, Context context) {
        try {
            LogUtil.w("makeTransferCall   calleeName==" + calleeName + "  number==" + number + "  trunkName==" + trunkName + "  route==" + routeId);
            // The consult leg is built before dialling and flagged as a transfer. It is added at
            // the front and dialled only when a call already exists.
            InCallVo inCallVo = new InCallVo(calleeName, number, trunkName);
            inCallVo.setObject(uuid);
            inCallVo.setCallOut(true);
            inCallVo.setTransfer(true);
            if (CommonUtil.isListNotEmpty(callList)) {
                callList.addFirst(inCallVo);
                YlsCall.makeNewCall(number, routeId, NetWorkUtil.isNetworkConnected(context) ? 1 : 0, "", 0, "");
            }
        } catch (Exception e) {
            LogUtil.e(e, "makeTransferCall");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    /**
     * 判断是否已经处于多方通话状态
     * @return true 处于
     */
    public boolean isInMultipartyCall() {
        return inMultipartyCall;
    }

    /**
     * 设置多方通话状态
     * @param inMultipartyCall true 处于
     */
    public void setInMultipartyCall(boolean inMultipartyCall) {
        this.inMultipartyCall = inMultipartyCall;
    }

    /**
     * 获取多方通话开始时间
     * @return 开始时间
     */
    public long getMultipartyCallStartTime() {
        return multipartyCallStartTime;
    }

    /**
     * 设置多方通话开始时间
     * @param multipartyCallStartTime 开始时间
     */
    public void setMultipartyCallStartTime(long multipartyCallStartTime) {
        this.multipartyCallStartTime = multipartyCallStartTime;
    }

    /**
     * 是否是多方保持
     * @return 多方保持
     */
    public boolean isInMultipartyHold() {
        return multipartyHold;
    }

    /**
     * 挂起所有未保持的成员 用于会议的挂起操作
     */
    public void holdAllMember() {
        // Only legs that are not already held are sent to the native hold-all, and the length
        // passed is the count of those ids.
        int[] callIds = getActiveCallIds();
        LogUtil.w("holdAllMember callIds:%s", Arrays.toString(callIds));
        YlsCall.conferenceHoldAll(callIds, callIds.length);
        multipartyHold = true;
        multipartyHoldStartTime = System.currentTimeMillis();
    }

    /**
     * Like holdAllMember, this works only on legs not marked held. It clears the conference hold
     * flag and its start time.
     */
    public void unHoldAllMember() {
        int[] callIds = getActiveCallIds();
        LogUtil.w("unHoldAllMember callIds:%s", Arrays.toString(callIds));
        YlsCall.conferenceUnHoldAll(callIds, callIds.length, 0);
        multipartyHold = false;
        multipartyHoldStartTime = 0;
    }

    /**
     * Builds an id array in list order from every entry whose hold flag is false. An empty list
     * gives a zero-length array, not null.
     */
    public final int[] getActiveCallIds() {
        List<InCallVo> activeCalls = new ArrayList<>();
        if (CommonUtil.isListNotEmpty(callList)) {
            for (InCallVo inCallVo : callList) {
                if (!inCallVo.isHold()) {
                    activeCalls.add(inCallVo);
                }
            }
        }
        int[] activeCallIds = new int[activeCalls.size()];
        for (int i = 0; i < activeCalls.size(); i++) {
            activeCallIds[i] = activeCalls.get(i).getCallId();
        }
        return activeCallIds;
    }

    /**
     * 获取多方通话自己是否是静音状态
     * @return true 静音
     */
    public boolean isMultipartyMute() {
        return multipartyMute;
    }

    /**
     * 设置多方通话自己静音状态
     * @param multipartyMute true 静音
     */
    public void setMultipartyMute(boolean multipartyMute) {
        this.multipartyMute = multipartyMute;
    }

    /**
     * 获取多方保持开始时间
     * @return 多方保持开始时间
     */
    public long getMultipartyHoldStartTime() {
        return multipartyHoldStartTime;
    }

    /**
     * 是否是呼叫等待
     * @return true 当前状态为正在切换线路
     */
    public boolean isCallWaiting() {
        return callWaiting;
    }

    /**
     * 设置呼叫等待状态
     * @param callWaiting true 正在切换线路
     */
    public void setCallWaiting(boolean callWaiting) {
        this.callWaiting = callWaiting;
    }

    /**
     * 是否重复
     * @param linkedId 多中间态通话的当前唯一ID
     * @param timestamp linkedId的生成时间
     * @return true 存在
     */
    public boolean isDuplicate(String linkedId, long timestamp) {
        // Holds the same monitor as the synchronized updateLinkedState, so a check and its insert
        // cannot interleave with a state update.
        synchronized (this) {
            if (CommonUtil.isListNotEmpty(linkedIdList)) {
                for (LinkedIdVo vo : linkedIdList) {
                    LogUtil.w("linkedId==" + linkedId + "  vo.getLinkedId()==" + vo.getLinkedId() + "  startTimestamp==" + timestamp + "  vo.getStartTimestamp()==" + vo.getStartTimestamp());
                    // A duplicate needs both the same linkedId and the same start timestamp. The
                    // same linkedId with a new timestamp is treated as a new event.
                    if (Objects.equals(linkedId, vo.getLinkedId()) && timestamp == vo.getStartTimestamp()) {
                        return true;
                    }
                }
            } else {
                linkedIdList = new ArrayList<>();
            }
            // A new pair is recorded with state 0 and reported as not a duplicate, so a second
            // call with the same pair returns true.
            linkedIdList.add(new LinkedIdVo(linkedId, timestamp, 0));
            return false;
        }
    }

    /**
     * 获取多方通话中间态条件状态
     * @param linkedId 多中间态通话的当前唯一ID
     * @return 多方通话中间态条件状态
     */
    public int getLinkedState(String linkedId) {
        // Matches on linkedId alone and returns the first entry's state. An unknown id gives 0,
        // the same value a freshly recorded pair has.
        synchronized (this) {
            if (CommonUtil.isListNotEmpty(linkedIdList)) {
                for (LinkedIdVo vo : linkedIdList) {
                    if (Objects.equals(linkedId, vo.getLinkedId())) {
                        return vo.getState();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * @param linkedId  多中间态通话的当前唯一ID
     * @param timestamp linkedId的生成时间
     * @param state     状态
     */
    public final synchronized void updateLinkedState(String linkedId, long timestamp, int state) {
        // An existing linkedId has its state overwritten whatever its timestamp. Only a miss adds
        // an entry.
        if (CommonUtil.isListNotEmpty(linkedIdList)) {
            for (LinkedIdVo vo : linkedIdList) {
                if (Objects.equals(linkedId, vo.getLinkedId())) {
                    vo.setState(state);
                    return;
                }
            }
            // When the list is full, the oldest entry (index 0) is dropped before the new entry is
            // appended, so the size stays at 100.
            if (linkedIdList.size() >= MAX_LINKED) {
                linkedIdList.remove(0);
            }
        } else {
            linkedIdList = new ArrayList<>();
        }
        LinkedIdVo vo = new LinkedIdVo(linkedId, timestamp, state);
        linkedIdList.add(vo);
    }

    /**
     * 多方通话数量是否达到上限
     * @return true 达到上限
     */
    public boolean reachMultiPartyCallsLimit() {
        int callCount = getCallListCount();
        // The check is equality with 4, the most legs allowed in a multiparty call.
        return callCount == 4;
    }

    public boolean isSingleCall() {
        int callCount = getCallListCount();
        return CommonUtil.isListNotEmpty(getCallList()) && callCount == 1;
    }

    /**
     * True when any leg allows recording.
     */
    public boolean isMultiPartyCallRecordAble() {
        LinkedList<InCallVo> callList = getCallList();
        if (CommonUtil.isListNotEmpty(callList)) {
            for (InCallVo vo : callList) {
                if (vo.isRecordAble()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One leg that always disallows recording is enough to disable recording for the whole
     * multiparty call.
     */
    public boolean isMultiPartyCallAlwaysRecordDisable() {
        LinkedList<InCallVo> callList = getCallList();
        if (CommonUtil.isListNotEmpty(callList)) {
            for (InCallVo vo : callList) {
                if (vo.isAlwaysDisableRecord()) {//只要有一个不行  三方就不行
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param callList 多方通话记录列表
     * @return 是否有通话正在录音
     */
    public boolean isMultipartyCallRecord(LinkedList<InCallVo> callList) {
        // Used by record to decide whether the record code should go only to the legs that are
        // already recording.
        if (CommonUtil.isListNotEmpty(callList)) {
            for (InCallVo vo : callList) {
                if (vo.isRecord()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies a recording-status message to the local calls. It matches by SIP call id against
     * both the caller and the callee fields.
     */
    public void convertRecordStatus(JSONObject text) {

        String recordStatus = text.optString("record_status");
        String caller_sip_callid = text.optString("caller_sip_callid");
        String callee_sip_callid = text.optString("callee_sip_callid");
        String callFeature = text.optString("call_feature");
        String callFeatureNumber = text.optString("call_feature_number");

        LinkedList<InCallVo> callList = getCallList();
        for (InCallVo vo : callList) {
            // For a matching leg, "recording" sets recording and recordable, "stop" clears both,
            // and any other status clears recording but keeps the leg recordable.
            if (Objects.equals(vo.getSipCallId(), caller_sip_callid) || Objects.equals(vo.getSipCallId(), callee_sip_callid)) {
                if (Objects.equals(recordStatus, "recording")) {
                    vo.setRecord(true);
                } else {
                    if (Objects.equals(recordStatus, "stop")) {//停止录音
                        vo.setRecord(false);
                        vo.setRecordAble(false);
                        continue;
                    }
                    vo.setRecord(false);

                }
                vo.setRecordAble(true);
            } else {
                // A non-matching leg whose number equals the conference feature number is the
                // conference itself. It is marked as never recordable, and its recording flag
                // follows the status.
                if ("conference".equals(callFeature) && Objects.equals(callFeatureNumber, vo.getCallNumber())) {
                    vo.setAlwaysDisableRecord(true);
                    vo.setRecord(Objects.equals(recordStatus, "recording"));//为三方的录音状态
                }
            }
        }
    }

    /**
     * 设置编码器
     * @param context 上下文
     * @param codec 编码格式
     */
    public void setCodec(Context context, String codec) {
        // The codec is saved under "codec" before it is applied natively.
        LogUtil.w("setCodec:" + codec);
        SPUtil.setParam(context, "codec", codec);
        YlsCall.setCodec(codec);
    }

    /**
     * The registration timestamp is reset to 0 after unregistering.
     */
    public void unRegisterSip() {
        LogUtil.w("unRegisterSip");
        YlsCall.unRegisterSip();
        //清除注册时间戳
        ConnectionUtils.setRegisterTime(0);
    }

    /**
     *  重置注册重试相关状态，包括重试次数和定时任务。
     */
    public synchronized void resetRegisterRetry() {
        // Cancels any pending retry so that an old runnable cannot fire after a fresh registration
        // cycle starts.
        registerRetryCount = 0;
        if (registerRetryRunnable != null) {
            YlsBaseManager.handler.removeCallbacks(registerRetryRunnable);
            registerRetryRunnable = null;
        }
    }

    /**
     * 安排注册重试  使用指数退避算法：2s, 4s, 8s, 16s, 32s, 最大60s
     */
    public synchronized void scheduleRegisterRetry() {
        // Gives up after five scheduled retries until resetRegisterRetry is called.
        if (registerRetryCount >= 5) {
            LogUtil.w("registerRetry 已达最大重试次数:%d，停止重试", 5);
            return;
        }
        // The delay is 2000 ms shifted left by the retry count and capped at 60000 ms. Counts 0 to
        // 4 give 2000, 4000, 8000, 16000 and 32000 ms. The count rises after the delay is
        // computed.
        long delay = Math.min(2000L * (1L << registerRetryCount), 60000L);
        registerRetryCount++;
        LogUtil.w("registerRetry 第%d次重试，延迟%dms", registerRetryCount, delay);
        if (registerRetryRunnable != null) {
            YlsBaseManager.handler.removeCallbacks(registerRetryRunnable);
            registerRetryRunnable = null;
        }
        // Any earlier pending runnable was removed above, so only one retry is ever queued on the
        // handler.
        registerRetryRunnable = () -> retryRegisterSip();
        YlsBaseManager.handler.postDelayed(registerRetryRunnable, delay);
    }

    /**
     * Clears the stored registration time before registering again, the same step unRegisterSip
     * takes.
     */
    private void retryRegisterSip() {
        LogUtil.w("registerRetry 执行第%d次重试", registerRetryCount);
        ConnectionUtils.setRegisterTime(0);
        registerSip();
    }

    /**
     * 注册sip
     * @param isLogin 是否为登陆状态
     */
    public synchronized void registerSip(boolean isLogin, RegisterSipVo registerSipVo) {
        // The synchronized modifier covers only building and queuing the task. The registration
        // itself runs later on the call thread.
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                // ConnectionUtils.canRegister decides whether this attempt goes ahead. When it
                // does, the interval timestamp is written before the native register.
                if (ConnectionUtils.canRegister(isLogin)) {
                    ConnectionUtils.setRegisterIntervalTime(System.currentTimeMillis());
                    // The suffix passed to the native register depends on YlsBaseManager.isIsPad.
                    String pad = YlsBaseManager.isIsPad() ? ";linkupad" : ";linkus";
                    YlsCall.registerSip(registerSipVo.getIp(), registerSipVo.getPort(),
                            registerSipVo.getUserName(), registerSipVo.getRegisterPwd(),
                            registerSipVo.getRegisterName(), registerSipVo.getTransport(),
                            registerSipVo.getStrp(), 1, registerSipVo.getIp(), pad);
                }
            } catch (Exception e) {
                LogUtil.e(e, "registerSip");
            } finally {
                ThreadPoolManager.getInstance().clearCallList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(task);
    }

    /**
     * 销毁SIP
     */
    public void destroySip() {
        // Passes straight through to the native layer. No list or flag in this class is reset.
        YlsCall.destroySip();
    }

    /**
     * 获取呼叫数据集合
     * @return int[][] 数组 依次为callId、hold、mute 无通话时均为null
     */
    public final int[][] collectCallStates() {
        // Returns three parallel rows: ids, hold flags and mute flags, with 1 for set and 0 for
        // clear. Example: a held call 7 and a muted call 9 give {7,9}, {1,0}, {0,1}.
        int[][] result = new int[3][];
        // With no calls the outer array still has three slots, but every row is null. Callers that
        // read a row must check for null.
        if (CommonUtil.isListNotEmpty(callList)) {
            int size = callList.size();
            int[] callIdArray = new int[size];
            int[] holdArray = new int[size];
            int[] muteArray = new int[size];
            for (int i = 0; i < size; i++) {
                InCallVo inCallVo = callList.get(i);
                callIdArray[i] = inCallVo.getCallId();
                holdArray[i] = inCallVo.isHold() ? 1 : 0;
                muteArray[i] = inCallVo.isMute() ? 1 : 0;
            }

            result[0] = callIdArray;
            result[1] = holdArray;
            result[2] = muteArray;
        }

        return result;
    }

}
