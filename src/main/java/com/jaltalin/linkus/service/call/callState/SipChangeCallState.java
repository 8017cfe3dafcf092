/*
 * Applies a SIP status change to the shared call list and audio routing, then reports it through
 * the call state callback. While app calls exist, it works on a copy of the list: it updates the
 * entry with this callId, or lets the -1 placeholder take the callId on status 1, handles hangup
 * (6) and answer (5), and writes the copy back through setCallList. With no app call it only
 * decides whether to keep sound playing. The event object must be a Context, and nothing runs if
 * no AudioManager is returned.
 */
package com.jaltalin.linkus.service.call.callState;

import android.content.Context;
import android.media.AudioManager;
import android.os.Message;

import com.jaltalin.linkus.nativecode.YlsCall;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.call.vo.CallStateVo;
import com.jaltalin.linkus.service.call.vo.InCallVo;
import com.jaltalin.linkus.service.call.vo.SipStatusVo;
import com.jaltalin.linkus.service.callback.ActionCallback;
import com.jaltalin.linkus.service.callback.CallStateCallback;
import com.jaltalin.linkus.service.conference.YlsConferenceManager;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.MediaUtil;
import com.jaltalin.linkus.utils.SoundManager;

import java.util.LinkedList;

public class SipChangeCallState implements CallStateHandler {

    /**
     * Overwritten with the manager's callback on every handle call.
     */
    public CallStateCallback callStateCallback;

    @Override
    public void handle(Object o) {

        SipStatusVo vo = (SipStatusVo) o;

        Context context = (Context) vo.getObject();
        int callId = vo.getCallId();
        String callNumber = vo.getCallNumber();
        int status = vo.getStatus();
        int statusCode = vo.getStatusCode();

        callStateCallback = YlsCallManager.getInstance().getCallStateCallback();
        ActionCallback actionCallback = YlsCallManager.getInstance().getActionCallback();

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            boolean isCallOut = false;
            int preCallStatus = 0;
            if (YlsCallManager.getInstance().isInCall()) {
                InCallVo inCallVo = null;
                // Removals and size tests act on this copy, which holds the same entry objects;
                // the copy is written back through setCallList at the end of this branch.
                LinkedList<InCallVo> temList = new LinkedList<>(YlsCallManager.getInstance().getCallList());
                inCallVo = YlsCallManager.getInstance().findInCallVoByCallId(callId, temList);
                LogUtil.w("SipChangeCallState inCallVo " + (inCallVo == null ? "== null" : "!= null"));
                if (inCallVo != null) {
                    // The previous state is kept before overwriting, because the hangup branch
                    // uses it to choose between onFinishCall and sound 102.
                    preCallStatus = inCallVo.getCallState();
                    // A lone call that goes from state 1 straight to 6 waits one second on this
                    // thread before its state changes.
                    if (preCallStatus == 1 && status == 6 && temList.size() == 1) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    inCallVo.setCallState(status);
                    isCallOut = inCallVo.isCallOut();
                } else if (status == 1) {
                    inCallVo = YlsCallManager.getInstance().findInCallVoByCallId(-1, temList);
                    if(inCallVo != null){
                        inCallVo.setCallState(status);
                        inCallVo.setCallId(callId);
                        inCallVo.setSipCallId(vo.getSipCallId());
                        MediaUtil.getInstance().setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                        if (SoundManager.getInstance().isBluetoothAudio()) {
                            MediaUtil.getInstance().routeToBluetooth(context);
                        } else if (SoundManager.getInstance().isSpeakerOn()) {
                            MediaUtil.getInstance().routeToSpeaker(context);
                        } else {
                            MediaUtil.getInstance().routeToWiredOrEarpiece(context);
                        }

                        // 转接通话不发送该消息
                        if(!inCallVo.isTransfer()){
                            Message message = new Message();
                            message.what = 1001;
                            message.obj = context;
                            YlsBaseManager.handler.sendMessage(message);
                        }
                    }
                }

                if (status == 6) {
                    YlsCallManager.getInstance().removeCallId(context, callId, temList);
                    if(YlsCallManager.getInstance().isInMultipartyCall() && YlsCallManager.getInstance().isInMultipartyHold()){
                        // In a held multiparty call, an invited member who hangs up before really
                        // answering makes the held members unhold.
                        if(inCallVo != null && !inCallVo.isRealAnswer()){ // 邀请的成员未接听通话挂断，解hold原有通话
                            LogUtil.w("SipChangeCallState 邀请的成员未接听通话挂断，解hold原有通话");
                            YlsCallManager.getInstance().unHoldAllMember();
                        }
                    }
                    // When the ended call was the last, sound is closed. For "Conference" or an
                    // incoming call whose previous state was 3, the conference is cleared and
                    // onFinishCall sent. Otherwise, for example an outgoing call, sound 102 plays
                    // and onFinishCall is not sent.
                    if (!CommonUtil.isListNotEmpty(temList)) {
                        YlsCall.closeSound();
                        if ("Conference".equals(callNumber) || (inCallVo != null &&
                                !inCallVo.isCallOut() && preCallStatus == 3)) {
                            YlsConferenceManager.getInstance().setConferenceVo(null);
                            // The list is written back before onFinishCall so the callback sees it
                            // empty.
                            YlsCallManager.getInstance().setCallList(temList);
                            if (actionCallback != null) {
                                actionCallback.onFinishCall();
                            }
                        } else {
                            SoundManager.getInstance().startPlay(context, 102);
                            YlsCallManager.getInstance().setCallList(temList);
                        }
                    }
                } else if (status == 5) {
                    if (inCallVo != null) {
                        LogUtil.w("SipChangeCallState inCallVo:%s", inCallVo.toString());
                        inCallVo.setStartTime(System.currentTimeMillis());
                        inCallVo.setSipCallId(vo.getSipCallId());

                        // Reads the manager's list, which still holds the pre-update content since
                        // the copy is not yet written back; routing is reset only for a single
                        // incoming call.
                        if (YlsCallManager.getInstance().isInCall() && !YlsCallManager.getInstance().getCallList().getFirst().isCallOut()
                                && YlsCallManager.getInstance().getCallList().size() == 1) {
                            MediaUtil.getInstance().setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                            if (SoundManager.getInstance().isBluetoothAudio()) {
                                MediaUtil.getInstance().routeToBluetooth(context);
                            } else if (SoundManager.getInstance().isSpeakerOn()) {
                                MediaUtil.getInstance().routeToSpeaker(context);
                            } else {
                                MediaUtil.getInstance().routeToWiredOrEarpiece(context);
                            }
                            LogUtil.w("SipChangeCallState speakerOn:%b,mode:%d", audioManager.isSpeakerphoneOn(), audioManager.getMode());
                        } else if (inCallVo.isMultiparty()) {
                            LogUtil.w("SipChangeCallState conferenceJoin callStatus:%s", inCallVo.getCallStatus());
                            // The multiparty start time is set only once, while it is still 0.
                            if(YlsCallManager.getInstance().getMultipartyCallStartTime() == 0){
                                YlsCallManager.getInstance().setMultipartyCallStartTime(System.currentTimeMillis());
                            }
                            // Once really answered: with exactly two entries and the last one
                            // held, that call is unheld; then the last entry's hold status is
                            // cleared and all members are unheld.
                            if(inCallVo.isRealAnswer()){
                                if(temList.size() == 2 && temList.getLast().isHold()){
                                    YlsCallManager.getInstance().unHoldCall(context, temList.getLast());
                                }
                                temList.getLast().setHoldStatus(0);
                                YlsCallManager.getInstance().unHoldAllMember();
                            }
                        }
                    }
                    // Ringing stops once exactly one call remains after the answer.
                    if (temList.size() == 1) {
                        SoundManager.getInstance().stopPlay();
                    }
                }
                YlsCallManager.getInstance().setCallList(temList);
            } else {
                // With no app call, sound is kept only for status 3 or status code 180; for
                // example status 2 with code 183 closes it.
                final boolean canRing = status == 3 || statusCode == 180;
                if (!canRing) {
                    YlsCall.closeSound();
                }
            }
            // Sent for every status, with the isCallOut flag left false when no entry was found.
            if (callStateCallback != null) {
                callStateCallback.onCallStateChange(new CallStateVo(statusCode, status, callId, isCallOut, callNumber));
            }
        }
    }


}
