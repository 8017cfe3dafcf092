/*
 * Handles an incoming conference call. Depending on whether a system call is active and what the
 * shared call list from YlsCallManager already holds, it adds a fresh ringing entry, fills in an
 * entry left earlier by a push notification, or answers busy. Conference details are parsed from
 * the event's confinfo string into a ConferenceVo, overlaid with stored values for the same
 * confid, and saved through the conference manager. The call list is changed in place, and the
 * action callback is told when a call should be shown.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.os.Message;

import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.ConferenceInfoVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;
import com.jaltalin.linkus.service.conference.vo.ConferenceVo;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.SoundManager;

import java.util.LinkedList;

public class ConferenceNewCallState implements CallStateHandler {

    @Override
    public void handle(Object o) {
        // The cast assumes only ConferenceInfoVo events are routed to this handler.
        ConferenceInfoVo vo = (ConferenceInfoVo) o;
        LogUtil.w("ConferenceNewCallState %s", vo.toString());
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();
        LinkedList<InCallVo> callList = YlsCallManager.getInstance().getCallList();
        int callId = vo.getCallId();
        Context context = vo.getContext();
        int autoAnswer = vo.getAutoAnswer();
        String callName = vo.getCallName();
        String callNumber = vo.getCallNumber();
        String trunkName = vo.getTrunkName();
        String linkedId = vo.getLinkedId();
        int callType = vo.getCallType();
        long startTimestamp = vo.getStartTimestamp();
        String confid = vo.getConfid();
        // Computed once but used only in the second branch, to recognise that an earlier push
        // created the single existing entry for this linkedId and start timestamp.
        boolean isDuplicate = YlsCallManager.getInstance().isDuplicate(linkedId, startTimestamp);

        // Any active system call ends in a busy answer, whatever the call list holds.
        if (!YlsCallManager.getInstance().isInSystemCall(context)){
            // 1、正常来电，先到新增的invite后到的处理
            if (callList.size() == 0) {
                // 非自动接听时响铃
                if (autoAnswer != 1) {
                    // Ringing uses sound 101 and message 1002 with the context, the same pair the
                    // push handlers use.
                    SoundManager.getInstance().startPlay(context, 101);
                    Message message = new Message();
                    message.what = 1002;
                    message.obj = context;
                    YlsBaseManager.handler.sendMessage(message);
                }

                ConferenceVo conferenceVo = toConferenceVo(vo);
                // 查询会议状态
                ConferenceVo stored = YlsConferenceManager.getInstance().getConferenceVoById(confid);
                // When a stored record exists, its id, update time and admin replace the parsed
                // ones, so an admin read from confinfo is overwritten.
                if (stored != null) {
                    conferenceVo.setId(stored.getId());
                    conferenceVo.setUpdateTime(stored.getUpdateTime());
                    conferenceVo.setAdmin(stored.getAdmin());
                }

                // inMeeting is set before the save so the stored record already shows the
                // auto-answered state.
                if (autoAnswer == 1) {
                    conferenceVo.setInMeeting(1);
                }

                InCallVo inCallVo = new InCallVo(callId, confid, callName, callNumber, trunkName,conferenceVo.getAdmin());
                // State 3 matches the state the push handlers give their entries, so a ringing
                // entry looks the same whichever path made it.
                inCallVo.setCallState(3);
                inCallVo.setIncomeTime(System.currentTimeMillis());
                inCallVo.setLinkedId(linkedId);
                inCallVo.setCallType(callType);
                inCallVo.setStartTimestamp(startTimestamp);
                callList.add(inCallVo);

                YlsConferenceManager.getInstance().save(conferenceVo);
                if (autoAnswer == 1) {
                    LogUtil.w("会议室来电 自动接听");
                    // On auto-answer onNewCall is not sent; only the stored conference statuses
                    // are updated.
                    YlsConferenceManager.getInstance().updateAllConferenceStatus("no");
                } else {
                    LogUtil.w("会议室来电");
                    if (actionCallback != null) {
                        actionCallback.onNewCall();
                    }
                }
                // 2、有一通电话 且为正常来电推送
            } else if (callList.size() == 1 && isDuplicate && "PushConference".equals(callList.getFirst().getConfId())) {
                // The linked state drives the outcome: 2 or 3 drops the event unchanged, 1
                // auto-answers after the merge, and any other value leaves the call ringing.
                int state = YlsCallManager.getInstance().getLinkedState(linkedId);
                // 2.0 已被挂断或者拒接
                if(state == 2 || state == 3){
                    LogUtil.w("Conference已被拒接或者挂断，不做处理");
                    return;
                }
                // 2.1 后到的处理
                LogUtil.w("Conference推送先到invite晚到的处理");
                ConferenceVo conferenceVo = toConferenceVo(vo);
                // 查询会议状态
                ConferenceVo stored = YlsConferenceManager.getInstance().getConferenceVoById(confid);
                if (stored != null) {
                    conferenceVo.setId(stored.getId());
                    conferenceVo.setUpdateTime(stored.getUpdateTime());
                    conferenceVo.setAdmin(stored.getAdmin());
                }
                // The existing entry is updated instead of adding a second one, and its -1
                // placeholder callId is replaced by the real one so later SIP events find it by
                // callId.
                InCallVo inCallVo = YlsCallManager.getInstance().getCallList().getFirst();
                inCallVo.setConfId(confid);
                inCallVo.setCallId(callId);
                inCallVo.setCallName(callName);
                inCallVo.setCallNumber(callNumber);
                inCallVo.setTrunk(trunkName);
                inCallVo.setConfAdmin(conferenceVo.getAdmin());
                inCallVo.setCallState(3);
                inCallVo.setIncomeTime(System.currentTimeMillis());
                inCallVo.setLinkedId(linkedId);
                inCallVo.setCallType(callType);
                inCallVo.setStartTimestamp(startTimestamp);

                YlsConferenceManager.getInstance().save(conferenceVo);

                // 2.2 是否自动接听
                if (state == 1) {
                    LogUtil.w("invite Conference 自动接听");
                    // answerCall can only work now that the entry holds the real callId; inMeeting
                    // is then set on whatever getConferenceVo returns, not on the local
                    // conferenceVo.
                    YlsCallManager.getInstance().answerCall(callId);
                    YlsConferenceManager.getInstance().getConferenceVo().setInMeeting(1);
                    YlsConferenceManager.getInstance().updateAllConferenceStatus("no");
                } else {
                    LogUtil.w("invite Conference 不做处理");
                }
                if (actionCallback != null) {
                    actionCallback.onNewCall();
                }
                // 一次会议推送的先到和晚到都不符合上述情况则后到的为当前会议忙的上报
            } else {
                // Reached with two or more entries, or one entry that is not a matching push
                // placeholder, so the new call is refused as busy.
                YlsCallManager.getInstance().answerBusy(context, callId);
            }
        } else {
            YlsCallManager.getInstance().answerBusy(context, callId);
        }

    }

    /**
     * Splits confinfo on '&' and each part on '='; only the first part's value becomes the admin
     * and only the third part's value becomes the name. Example: "k0=100&k1=x&k2=Sales" gives
     * admin "100" and name "Sales". Without any '&' neither is set. The raw member string is then
     * handed to the conference manager with the new vo.
     */
    public final ConferenceVo toConferenceVo(ConferenceInfoVo infoVo) {
        ConferenceVo conferenceVo = new ConferenceVo();
        String members;
        String confInfos;
        String conferenceName = "";
        conferenceVo.setConferenceId(infoVo.getConfid());
        confInfos = infoVo.getConfinfo();
        members = infoVo.getMemberstr();
        if (confInfos.contains("&")) {
            String[] callinfo = confInfos.split("&");
            for (int i = 0; i < callinfo.length; i++) {
                if (callinfo[i].contains("=")) {
                    String[] calldetail = callinfo[i].split("=");
                    if (i == 0) {
                        // An empty value such as "k0=" likewise leaves the admin unset.
                        if (calldetail.length > 1) {
                            conferenceVo.setAdmin(calldetail[1]);
                        }
                    }else if (i == 2) {
                        // An empty value such as "k2=" splits to one element, so the name stays
                        // unset.
                        if (calldetail.length > 1) {
                            conferenceName = calldetail[1];
                            conferenceVo.setName(conferenceName);
                        }
                    }
                }
            }
        }
        LogUtil.w("ConferenceNewCallState  conferenceName==%s, confid==%s,  members==%s, admin==%s ", conferenceVo.getName(), infoVo.getConfid(), members, conferenceVo.getAdmin());
        YlsConferenceManager.getInstance().initMemberStatus(conferenceVo, members);
        return conferenceVo;
    }
}
