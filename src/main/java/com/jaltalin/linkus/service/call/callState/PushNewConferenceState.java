/*
 * Handles a conference call announced by push. When no system call or app call is active and the
 * event is not a duplicate, it starts ringing, signals the base handler, and appends a placeholder
 * entry with callId -1 to the shared call list. The action callback is then told about the new
 * call.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.os.Message;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.PushNewConferenceVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.SoundManager;

public class PushNewConferenceState implements CallStateHandler {
    @Override
    public void handle(Object o) {
        PushNewConferenceVo vo = (PushNewConferenceVo)o;
        LogUtil.w("PushNewConferenceState %s", vo.toString());
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
        Context context = vo.getContext();
        String linkedId = vo.getLinkedId();
        long startTimestamp = vo.getStartTimestamp();
        int callType = vo.getCallType();
        boolean isDuplicate = YlsCallManager.getInstance().isDuplicate(linkedId, startTimestamp);
        LogUtil.w("PushNewConference来电处理 isDuplicate=%b", isDuplicate);

        // 处理push通知来电
        if (!YlsCallManager.getInstance().isInSystemCall(context) && !YlsCallManager.getInstance().isInCall()
                && !isDuplicate) {
            SoundManager.getInstance().startPlay(context, 101);
            Message message = new Message();
            message.what = 1002;
            message.obj = context;
            YlsBaseManager.handler.sendMessage(message);

            // The admin value stands in as the call number until the conference invite arrives.
            InCallVo inCallVo = new InCallVo(-1, vo.getAdmin());
            // The "PushConference" confId is the marker ConferenceNewCallState checks, so it fills
            // this entry in place instead of adding a second one.
            inCallVo.setConfId("PushConference");
            inCallVo.setCallState(3);
            inCallVo.setLinkedId(linkedId);
            inCallVo.setCallType(callType);
            inCallVo.setStartTimestamp(startTimestamp);

            YlsCallManager.getInstance().getCallList().add(inCallVo);
            if(actionCallback != null){
                actionCallback.onNewCall();
            }
        }
    }
}
