/*
 * Takes an incoming SIP invite held in a SipNewCallVo and decides what to do with it. It can
 * answer busy, bind the invite to a placeholder made earlier for the same linked id, queue it as a
 * waiting second call, or register it as the only call. Every branch reads or changes the shared
 * call list from YlsCallManager, so the order of checks matters: an active system call is tested
 * first and rejects any invite before the list is touched. The single-call path plays a sound,
 * posts message 1002 to YlsBaseManager.handler, and then notifies the ActionCallback.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.os.Message;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.SipNewCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.SoundManager;

import java.util.LinkedList;

/**
 * 收到呼入
 */
public class InviteCallState implements CallStateHandler {

    /**
     * Refreshed from YlsCallManager at the start of every handle call and may be null, which each
     * use checks.
     */
    public ActionCallback actionCallback;

    @Override
    public void handle(Object object) {
        // Assumes the dispatcher passes only SipNewCallVo here; any other type throws
        // ClassCastException before any state changes.
        SipNewCallVo newCallVo = (SipNewCallVo) object;
        Context context = newCallVo.getContext();
        String callNumber = newCallVo.getCallNumber();
        String linkedId = newCallVo.getLinkedId();
        long startTimestamp = newCallVo.getStartTimestamp();
        int callId = newCallVo.getCallId();
        int autoAnswer = newCallVo.getAutoAnswer();
        String callName = newCallVo.getCallName();
        String trunkName = newCallVo.getTrunkName();
        int callType = newCallVo.getCallType();
        String company = newCallVo.getCompany();
        Object voObj = newCallVo.getObject();
        actionCallback = YlsCallManager.getInstance().getActionCallback();

        boolean isDuplicate = YlsCallManager.getInstance().isDuplicate(linkedId, startTimestamp);
        LogUtil.w("invite linkedId=%s, startTimestamp=%d, isDuplicate=%b", linkedId, startTimestamp, isDuplicate);
        // Checked before the duplicate test, so even a duplicate invite is answered busy during a
        // system call and nothing is added to the list.
        if (YlsCallManager.getInstance().isInSystemCall(context)) {
            LogUtil.w("invite isInSystemCall answer busy");
            YlsCallManager.getInstance().answerBusy(context, callId);
            return;
        }
        LinkedList<InCallVo> list = YlsCallManager.getInstance().getCallList();
        if (isDuplicate) {
            // Linked state kept by YlsCallManager for this id: 3 or 2 ends handling, 1 answers at
            // once, and any other value leaves the call ringing.
            int connectState = YlsCallManager.getInstance().getLinkedState(linkedId);

            if (connectState == 3 || connectState == 2) {
                LogUtil.w("已被拒接或者挂断，不做处理");
                return;
            }
            // Merging needs exactly one entry whose call id is still -1. An empty list, two
            // entries, or an entry already bound to a real id drops the invite silently.
            if (!CommonUtil.isListNotEmpty(list) || list.size() != 1 || list.getFirst().getCallId() != -1) {
                return;
            }

            LogUtil.w("推送先到invite晚到的处理");
            InCallVo inCallVo = list.getFirst();
            // After binding, later answer and hangup actions on the entry reach this SIP call id.
            inCallVo.setCallId(callId);

            if (connectState == 1) {
                LogUtil.w("invite 自动接听");
                YlsCallManager.getInstance().answerCall(callId);
            } else {
                LogUtil.w("invite 不做处理");
                // State 3 is the value CallStateVo maps to status code 180.
                inCallVo.setCallState(3);
            }
        } else {
            //满足这些条件才支持呼叫等待
            if (YlsCallManager.getInstance().isSupportCallWaiting() && CommonUtil.isListNotEmpty(list) && list.size() == 1) {
                InCallVo inCallVo = list.getFirst();
                // For example, an invite with autoAnswer 1 against one accepted call skips
                // waiting, and because the list is not empty it is answered busy.
                if (inCallVo.isAccept() && !inCallVo.isInBroadcast() && autoAnswer != 1
                        && !YlsCallManager.getInstance().isInTransfer() && !YlsCallManager.getInstance().isInMultipartyCall()) {
                    LogUtil.w("callWaiting");
                    InCallVo callVo = new InCallVo(callId, callName, callNumber, trunkName);
                    callVo.setCompany(company);
                    callVo.setObject(voObj);
                    callVo.setSipCallId(newCallVo.getSipCallId());
                    callVo.setCallState(3);
                    list.add(callVo);
                    // The waiting entry plays sound 103 rather than the 101 of a first call, and
                    // the flag is raised before the callback fires.
                    SoundManager.getInstance().startPlay(context, 103);
                    YlsCallManager.getInstance().setCallWaiting(true);
                    if (actionCallback != null) {
                        actionCallback.onCallWaiting();
                    }
                    return;
                }
            }

            String sipCallId = newCallVo.getSipCallId();
            // The list can be non-empty here only when waiting was refused, so any existing call
            // means busy.
            if (list.size() != 0) {
                LogUtil.w("unSupport callWaiting answer busy");
                YlsCallManager.getInstance().answerBusy(context, callId);
            } else {
                SoundManager.getInstance().startPlay(context, 101);
                Message msg = new Message();
                msg.what = 1002;
                msg.obj = context;
                YlsBaseManager.handler.sendMessage(msg);
                InCallVo callVo = new InCallVo(callId, callName, callNumber, trunkName);
                callVo.setCallState(3);
                callVo.setIncomeTime(System.currentTimeMillis());
                callVo.setLinkedId(linkedId);
                callVo.setCallType(callType);
                callVo.setStartTimestamp(startTimestamp);
                callVo.setCompany(company);
                callVo.setObject(voObj);
                callVo.setSipCallId(sipCallId);
                list.add(callVo);
                // autoAnswer 1 marks this call as in broadcast, which later makes call waiting
                // refuse a second invite against it.
                if (autoAnswer == 1) {
                    callVo.setInBroadcast(true);
                }
                if (actionCallback != null) {
                    actionCallback.onNewCall();
                }
            }
        }
    }
}
