/*
 * Handles an incoming call announced by push before any SIP signalling arrives. If the event is
 * new and neither a system call nor an app call is active, it starts ringing, signals the base
 * handler, and appends a placeholder entry with callId -1 to the shared call list. Later SIP and
 * missed-call events find that entry by callId -1 or by linkedId and start timestamp.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.os.Message;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.PushNewCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.SoundManager;

public class PushNewCallState implements CallStateHandler {

    @Override
    public void handle(Object o) {

        PushNewCallVo vo = (PushNewCallVo) o;
        Context context = vo.getContext();
        String linkedId = vo.getLinkedId();
        long startTimestamp = vo.getStartTimestamp();
        String callNumber = vo.getCallNumber();
        String companyName = vo.getCompanyName();
        int callType = vo.getCallType();
        int video = vo.getVideo();
        String doorPreview = vo.getDoorPreview();

        // linkedId must not be null, and the part before the first '.' must decode as a Long; the
        // result is discarded. Example: "1234.5" gives "1234", which decodes, while "abc.1" throws
        // NumberFormatException before anything else runs.
        String linkedIdPrefix = linkedId.split("\\.")[0];
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();

        Long.decode(linkedIdPrefix);
        boolean isDuplicate = YlsCallManager.getInstance().isDuplicate(linkedId, startTimestamp);
        LogUtil.w("push来电处理 linkedId=%s, startTimestamp=%d, isDuplicate=%b", linkedId, startTimestamp, isDuplicate);
        // 处理push通知来电
        if (!isDuplicate && !YlsCallManager.getInstance().isInSystemCall(context) && !YlsCallManager.getInstance().isInCall()) {
            SoundManager.getInstance().startPlay(context, 101);
            Message message = new Message();
            message.what = 1002;
            message.obj = context;
            YlsBaseManager.handler.sendMessage(message);

            // The -1 callId marks a placeholder; SipChangeCallState gives it the real callId when
            // status 1 arrives.
            InCallVo inCallVo = new InCallVo(-1, callNumber);
            inCallVo.setCompany(companyName);
            inCallVo.setCallState(3);
            inCallVo.setLinkedId(linkedId);
            inCallVo.setCallType(callType);
            inCallVo.setStartTimestamp(startTimestamp);
            inCallVo.setVideoStatus(video);
            inCallVo.setPreviewStatus(doorPreview);

            YlsCallManager.getInstance().getCallList().add(inCallVo);
            if(actionCallback != null){
                actionCallback.onNewCall();
            }
        }
    }
}
