/*
 * An incoming SIP call as the native library announces it (YlsCall.onNewCallComing with no
 * conference id): the Context, the SIP call id, the caller's number and name, the linkedId and its
 * start time, the trunk, the auto-answer flag, the call type, the company, an attached object and
 * the SIP Call-ID. InviteCallState reads it.
 */
package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

public class SipNewCallVo {
    private final Context context;
    private final int callId;
    private final String callNumber;
    private final String callName;
    private final String linkedId;
    private final String trunkName;
    private final int autoAnswer;
    private final long startTimestamp;
    private final int callType;
    private final String company;
    private final Object object;
    private final String sipCallId;

    public SipNewCallVo(Context context, int callId, String callNumber, String callName, String linkedId, String trunkName,
                        int autoAnswer, long startTimestamp, int callType, String company, Object object, String sipCallId) {
        this.context = context;
        this.callId = callId;
        this.callNumber = callNumber;
        this.callName = callName;
        this.linkedId = linkedId;
        this.trunkName = trunkName;
        this.autoAnswer = autoAnswer;
        this.startTimestamp = startTimestamp;
        this.callType = callType;
        this.company = company;
        this.object = object;
        this.sipCallId = sipCallId;
    }

    public Context getContext() {
        return context;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getCallName() {
        return callName;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public String getTrunkName() {
        return trunkName;
    }

    public int getAutoAnswer() {
        return autoAnswer;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getCallType() {
        return callType;
    }

    public String getCompany() {
        return company;
    }

    public Object getObject() {
        return object;
    }

    public String getSipCallId() {
        return sipCallId;
    }
}
