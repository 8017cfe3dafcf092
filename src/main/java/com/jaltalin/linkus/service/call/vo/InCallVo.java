/*
 * Mutable, serializable holder for the state of one call: ids, the other party's name and number,
 * trunk, timings, on/off flags, and video and conference details. Each constructor fills a
 * different subset of fields and leaves the rest at their defaults. Later updates go through plain
 * setters, none of which validate. Three queries compute their answer instead of returning a
 * field: isRing and isAccept compare callState against fixed numbers, and isRealAnswer compares
 * callStatus against ANSWER.
 */
package com.jaltalin.linkus.service.call.vo;

import java.io.Serializable;

public class InCallVo implements Serializable
{
    /**
     * The id is pinned so that deserialization checks this value rather than one computed from the
     * class shape; changing it makes previously serialized instances fail to load.
     */
    private static  final long serialVersionUID = -6284708048556064753L;

    private int callId;

    private String linkedId;

    private String callName;

    private String callNumber;

    private String trunk;

    /**
     * Stays 0 unless setStartTime is called; no constructor sets it.
     */
    private long startTime = 0;

    /**
     * Only the five-argument constructor seeds this; every other constructor leaves it at 0.
     */
    private long incomeTime = 0;

    private boolean isMute = false;

    private boolean isHold = false;

    private boolean isRecord = false;

    private boolean isRecordAble = false;

    private boolean alwaysDisableRecord = false;

    private boolean isTransfer = false;

    private boolean isMultiparty = false;

    private boolean isCallOut = false;

    /**
     * Read by isRing (below 4) and isAccept (exactly 5), so the default 0 counts as ringing, and 4
     * makes both queries false.
     */
    private int callState = 0;

    private boolean inBroadcast = false;

    private int callType;

    private String unique;

    private long startTimestamp;

    /**
     * Untyped slot that this class stores and returns unchanged; toString does not print it.
     */
    private Object object;

    private String deviceUri;

    private int holdStatus;

    private int videoStatus;

    private int winId;

    /**
     * Starts at -1 rather than 0, and no constructor changes it, so a reader can tell it has not
     * been set through setScaleXY.
     */
    private float scaleXY = -1;

    private String newCallerId;

    private String newCallerName;

    private String callStatus;

    private String sipCallId;

    private String company;

    /**
     * Kept separately from callStatus: setAnswer does not change callStatus, so isAnswer and
     * isRealAnswer can disagree.
     */
    private boolean isAnswer;

    private String previewStatus = ""; // 视频预览状态

    private String confAdmin; //会议管理员

    private String confId; //会议Id

    private long holdStartTime;

    private String webChannelId;

    private boolean isShowRemoteSmall = false;
    /**
     * Because this is not final, any assignment to it changes what isRealAnswer matches for every
     * instance.
     */
    public static String ANSWER = "answer";
    private String cdrId;
    private String webConferenceId;




    /**
     * Conference form: sets the conference id and admin along with the party fields, while
     * callState stays 0, so isRing is true until setCallState is called.
     */
    public InCallVo(int callId, String confId, String callName, String callNumber, String trunk, String confAdmin)
    {
        this.callId = callId;
        this.confId = confId;
        this.callName = callName;
        this.callNumber = callNumber;
        this.trunk = trunk;
        this.confAdmin = confAdmin;
    }

    /**
     * Seeds only the id and party fields; times stay 0 and isCallOut stays false.
     */
    public InCallVo(int callId, String callName, String callNumber, String trunk)
    {
        this.callId = callId;
        this.callName = callName;
        this.callNumber = callNumber;
        this.trunk = trunk;
    }

    /**
     * Records the direction and the arrival time up front; trunk is left null here.
     */
    public InCallVo(int callId, String callName, String callNumber, long incomeTime, boolean isCallOut)
    {
        this.callId = callId;
        this.callName = callName;
        this.callNumber = callNumber;
        this.incomeTime = incomeTime;
        this.isCallOut = isCallOut;
    }

    /**
     * callId becomes -1 instead of the int default 0, so an instance built this way never has the
     * id 0 until setCallId assigns one.
     */
    public InCallVo(String callName, String callNumber, String trunk)
    {
        this.callId = -1;
        this.callName = callName;
        this.callNumber = callNumber;
        this.trunk = trunk;
    }

    public int getCallId()
    {
        return callId;
    }

    public String getCallName()
    {
        return callName;
    }

    public String getCallNumber()
    {
        return callNumber;
    }

    public int getCallState()
    {
        return callState;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public int getCallType() {
        return callType;
    }

    public String getCdrId() {
        return cdrId;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Null is mapped to an empty string so callers can compare or concatenate the result without a
     * null check; the field itself may still be null.
     */
    public String getConfAdmin() {
        return confAdmin == null? "" : confAdmin;
    }

    public String getConfId() {
        return confId;
    }

    public String getDeviceUri() {
        return deviceUri;
    }

    public long getHoldStartTime() {
        return holdStartTime;
    }

    public int getHoldStatus() {
        return holdStatus;
    }

    public long getIncomeTime()
    {
        return incomeTime;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public String getNewCallerId() {
        return newCallerId;
    }

    /**
     * Same null-to-empty mapping as getConfAdmin; newCallerId has no such mapping and can return
     * null.
     */
    public String getNewCallerName() {
        return newCallerName == null ? "" :newCallerName;
    }

    public Object getObject() {
        return object;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public float getScaleXY() {
        return scaleXY;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getTrunk()
    {
        return trunk;
    }

    public String getUnique() {
        return unique;
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    public String getWebChannelId() {
        return webChannelId;
    }

    public String getWebConferenceId() {
        return webConferenceId;
    }

    public int getWinId() {
        return winId;
    }

    /**
     * True for callState 5 only; for example, 4 gives false here and false from isRing as well.
     */
    public boolean isAccept()
    {
        return callState == 5;
    }

    public boolean isAlwaysDisableRecord() {
        return alwaysDisableRecord;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public boolean isCallOut()
    {
        return isCallOut;
    }

    public boolean isHold()
    {
        return isHold;
    }

    public boolean isInBroadcast() {
        return inBroadcast;
    }

    public boolean isMultiparty()
    {
        return isMultiparty;
    }

    public boolean isMute()
    {
        return isMute;
    }

    /**
     * Calling equals on the constant keeps this from throwing when callStatus is null; a null
     * status simply yields false, and the match is case-sensitive.
     */
    public boolean isRealAnswer() {
        return ANSWER.equals(callStatus);
    }

    public boolean isRecord()
    {
        return isRecord;
    }

    public boolean isRecordAble()
    {
        return isRecordAble;
    }

    /**
     * Any value below 4 counts, including the default 0 and negative numbers, so a fresh instance
     * reports ringing.
     */
    public boolean isRing()
    {
        return callState < 4;
    }

    public boolean isShowRemoteSmall() {
        return isShowRemoteSmall;
    }

    public boolean isTransfer()
    {
        return isTransfer;
    }

    public void setAlwaysDisableRecord(boolean alwaysDisableRecord) {
        this.alwaysDisableRecord = alwaysDisableRecord;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    public void setCallId(int callId)
    {
        this.callId = callId;
    }

    public void setCallName(String callName)
    {
        this.callName = callName;
    }

    public void setCallNumber(String callNumber)
    {
        this.callNumber = callNumber;
    }

    public void setCallOut(boolean callOut)
    {
        isCallOut = callOut;
    }

    /**
     * Accepts any int; the value alone decides isRing and isAccept, so setting 4 clears ringing
     * without marking the call accepted.
     */
    public void setCallState(int callState)
    {
        this.callState = callState;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCdrId(String cdrId) {
        this.cdrId = cdrId;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setConfAdmin(String confAdmin) {
        this.confAdmin = confAdmin;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public void setDeviceUri(String deviceUri) {
        this.deviceUri = deviceUri;
    }

    public void setHold(boolean hold)
    {
        isHold = hold;
    }

    public void setHoldStartTime(long holdStartTime) {
        this.holdStartTime = holdStartTime;
    }

    public void setHoldStatus(int holdStatus) {
        this.holdStatus = holdStatus;
    }

    public void setInBroadcast(boolean inBroadcast) {
        this.inBroadcast = inBroadcast;
    }

    public void setIncomeTime(long incomeTime)
    {
        this.incomeTime = incomeTime;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    public void setMultiparty(boolean multiparty)
    {
        isMultiparty = multiparty;
    }

    public void setMute(boolean mute)
    {
        isMute = mute;
    }

    public void setNewCallerId(String newCallerId) {
        this.newCallerId = newCallerId;
    }

    public void setNewCallerName(String newCallerName) {
        this.newCallerName = newCallerName;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public void setRecord(boolean record)
    {
        isRecord = record;
    }

    public void setRecordAble(boolean recordAble)
    {
        isRecordAble = recordAble;
    }

    /**
     * Accepts any float, including -1, which puts the field back in its initial state.
     */
    public void setScaleXY(float scaleXY) {
        this.scaleXY = scaleXY;
    }

    public void setShowRemoteSmall(boolean showRemoteSmall) {
        isShowRemoteSmall = showRemoteSmall;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setTransfer(boolean transfer)
    {
        isTransfer = transfer;
    }

    public void setTrunk(String trunk)
    {
        this.trunk = trunk;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    public void setVideoStatus(int videoStatus) {
        this.videoStatus = videoStatus;
    }

    public void setWebChannelId(String webChannelId) {
        this.webChannelId = webChannelId;
    }

    public void setWebConferenceId(String webConferenceId) {
        this.webConferenceId = webConferenceId;
    }

    public void setWinId(int winId) {
        this.winId = winId;
    }

    /**
     * Minimal form: name and trunk stay null, so toString shows them as the text null.
     */
    public InCallVo(int callId, String callNumber)
    {
        this.callId = callId;
        this.callNumber = callNumber;
    }

    /**
     * Null string fields print as the word null inside quotes. Only part of the state appears:
     * object, deviceUri, holdStatus, videoStatus, winId, scaleXY, the conference and web ids,
     * previewStatus, cdrId, unique, isMultiparty and isShowRemoteSmall are left out.
     */
    @Override
    public String toString() {
        return "InCallVo{" +
                "callId=" + callId +
                ", linkedId='" + linkedId + '\'' +
                ", callName='" + callName + '\'' +
                ", callNumber='" + callNumber + '\'' +
                ", trunk='" + trunk + '\'' +
                ", startTime=" + startTime +
                ", incomeTime=" + incomeTime +
                ", isMute=" + isMute +
                ", isHold=" + isHold +
                ", isRecord=" + isRecord +
                ", isRecordAble=" + isRecordAble +
                ", alwaysDisableRecord=" + alwaysDisableRecord +
                ", isTransfer=" + isTransfer +
                ", isCallOut=" + isCallOut +
                ", callState=" + callState +
                ", inBroadcast=" + inBroadcast +
                ", callType=" + callType +
                ", startTimestamp=" + startTimestamp +
                ", newCallerId='" + newCallerId + '\'' +
                ", newCallerName='" + newCallerName + '\'' +
                ", callStatus='" + callStatus + '\'' +
                ", sipCallId='" + sipCallId + '\'' +
                ", company='" + company + '\'' +
                ", isAnswer=" + isAnswer +
                ", holdStartTime=" + holdStartTime +
                '}';
    }
}
