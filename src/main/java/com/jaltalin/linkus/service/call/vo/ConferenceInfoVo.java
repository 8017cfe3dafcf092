/*
 * Bundles one conference call's data: the Context, call id, number and name, linked id, trunk,
 * auto-answer flag, start timestamp, ring timeout, call type, and three conference strings.
 * Everything is set once by the constructor. There are no setters, so values can only be read back
 * through the getters or toString.
 */
package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

public class ConferenceInfoVo {
    /**
     * The Context is stored as passed and printed by toString through its own toString.
     */
    private Context context;
    private int callId;
    private String callNumber;
    private String callName;
    private String linkedId;
    private String trunkName;
    private int autoAnswer;
    private long startTimestamp;
    private int ringTimeout;
    private  int callType;

    /**
     * confid, confinfo and memberstr are stored unparsed, exactly as given.
     */
    private  String confid;
    private  String confinfo;
    private  String memberstr;

    /**
     * Thirteen arguments with adjacent ints and Strings. Positions must match: swapping callNumber
     * and callName, or ringTimeout and callType, still compiles and stores the values in the wrong
     * fields.
     */
    public ConferenceInfoVo(Context context, int callId, String callNumber, String callName, String linkedId, String trunkName, int autoAnswer, long startTimestamp, int ringTimeout, int callType, String confid, String confinfo, String memberstr) {
        this.context = context;
        this.callId = callId;
        this.callNumber = callNumber;
        this.callName = callName;
        this.linkedId = linkedId;
        this.trunkName = trunkName;
        this.autoAnswer = autoAnswer;
        this.startTimestamp = startTimestamp;
        this.ringTimeout = ringTimeout;
        this.callType = callType;
        this.confid = confid;
        this.confinfo = confinfo;
        this.memberstr = memberstr;
    }

    public int getAutoAnswer() {
        return autoAnswer;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallName() {
        return callName;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public int getCallType() {
        return callType;
    }

    public String getConfid() {
        return confid;
    }

    public String getConfinfo() {
        return confinfo;
    }

    public Context getContext() {
        return context;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public String getMemberstr() {
        return memberstr;
    }

    public int getRingTimeout() {
        return ringTimeout;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getTrunkName() {
        return trunkName;
    }

    @Override
    public String toString() {
        return "ConferenceInfoVo{" +
                "context=" + context +
                ", callId=" + callId +
                ", callNumber='" + callNumber + '\'' +
                ", callName='" + callName + '\'' +
                ", linkedId='" + linkedId + '\'' +
                ", trunkName='" + trunkName + '\'' +
                ", autoAnswer=" + autoAnswer +
                ", startTimestamp=" + startTimestamp +
                ", ringTimeout=" + ringTimeout +
                ", callType=" + callType +
                ", confid='" + confid + '\'' +
                ", confinfo='" + confinfo + '\'' +
                ", memberstr='" + memberstr + '\'' +
                '}';
    }
}
