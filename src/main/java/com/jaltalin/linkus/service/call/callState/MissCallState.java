/*
 * Processes a missed-call event. When its linkedId and start timestamp match an entry in the
 * shared call list, that entry is torn down: a real call is hung up or rejected, and a push
 * placeholder is removed and reported. Afterwards it may report the miss after a one-second pause,
 * refresh call log entries by linkedId, and forward a notification click to the action callback.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.text.TextUtils;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.MissCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.cdr.YlsCallLogManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.SoundManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class MissCallState implements CallStateHandler {
    @Override
    public void handle(Object o) {
        MissCallVo vo = (MissCallVo)o;
        String caller = vo.getCaller();
        String linkedId = vo.getLinkedId();
        long startTimestamp = vo.getStartTimestamp();
        Context context = vo.getContext();
        int type = vo.getType();
        int pushDontPop = vo.getPushDontPop();

        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
        CallStateCallback callStateCallback = YlsCallManager.getInstance().getCallStateCallback();

        // 处理接听后的未接来电
        if (!TextUtils.isEmpty(caller) && !"Conference".equals(caller) && !TextUtils.isEmpty(linkedId)) {
            if (YlsCallManager.getInstance().isDuplicate(linkedId, startTimestamp)) {
                LinkedList<InCallVo> callList = YlsCallManager.getInstance().getCallList();
                if (CommonUtil.isListNotEmpty(callList)) {
                    // Iterates over a copy because removeCallId removes entries from callList.
                    for (InCallVo call : new ArrayList<>(callList)) {
                        LogUtil.w("isFinishCall " + call + ";linkedId=" + linkedId + ";startTimeStamp=" + startTimestamp);
                        if (!TextUtils.isEmpty(call.getLinkedId()) && call.getLinkedId().equals(linkedId)) {
                            // An entry with start timestamp 0 matches any event timestamp;
                            // otherwise they must be equal. Example: an entry at 0 matches an
                            // event at 500, and an entry at 400 does not.
                            if (call.getStartTimestamp() == 0 || (call.getStartTimestamp() > 0 && call.getStartTimestamp() == startTimestamp)) {
                                // A callId above -1 is a real SIP call: state 5 is hung up and any
                                // other state is rejected busy.
                                if (call.getCallId() > -1) {
                                    if (call.getCallState() == 5) {
                                        YlsCallManager.getInstance().hangUpCall(context, call.getCallId());
                                    } else {
                                        YlsCallManager.getInstance().answerBusyForException(context, call.getCallId());
                                    }
                                } else {
                                    // A callId of -1 is a push placeholder with no SIP call, so it
                                    // is only removed locally, ringing stops, and the change is
                                    // reported with code 200.
                                    YlsCallManager.getInstance().removeCallId(context, call.getCallId(), callList);
                                    SoundManager.getInstance().stopPlay();
                                    // onFinishCall is sent only if no other call is left.
                                    if (actionCallback != null && !YlsCallManager.getInstance().isInCall()) {
                                        actionCallback.onFinishCall();
                                    }
                                    if (callStateCallback != null) {
                                        callStateCallback.onCallStateChange(new CallStateVo(200, call.getCallState(), call.getCallId(), call.isCallOut(),
                                                call.getCallNumber()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 上报未接来电弹框
        if (pushDontPop != 1) {
            LogUtil.w("MissCallState " + "missCallNotification");
            try {
                // Blocks the calling thread for one second before reporting; an interrupt is
                // rethrown as a RuntimeException.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Both callbacks must be set, although only the action callback is used here.
            if (callStateCallback != null && actionCallback != null) {
                actionCallback.onMissCallArrive(caller);
            }
        }

        // 按linkedId更新通话记录
        if (!TextUtils.isEmpty(linkedId) && type == 0) {
            YlsCallLogManager.getInstance().updateCdrByLinkedId(linkedId);
        }

        // 点击未接来电通知
        if (vo.isClickNotify()) {
            if (actionCallback != null) {
                actionCallback.onMissCallClick();
            }
        }
    }
}
