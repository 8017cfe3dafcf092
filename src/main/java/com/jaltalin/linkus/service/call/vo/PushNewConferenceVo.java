/*
 * Carries an incoming conference push: the linked ID, the extension that added the conference, the
 * ring timeout, the call type and the push type. These come either from a push JSON payload or are
 * passed in directly. Only getters and toString read them afterwards, and no setter exists.
 */
package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

import org.json.JSONObject;

public class PushNewConferenceVo {

    private Context context;
    private String linkedId;//关联ID
    private String admin;//哪个分机添加的电话会议
    private long startTimestamp;//发起呼叫的时间戳
    private int ringTimeout;//振铃超时时间
    private int callType;//呼叫类型
    private int notifyType;//推送类型

    /**
     * Absent keys default silently through optString and optInt, to an empty string or 0. No
     * timestamp key is read, and neither constructor sets startTimestamp, so it keeps its field
     * default of 0.
     */
    public PushNewConferenceVo(Context context, JSONObject jsonObject) {
        this.context = context;
        linkedId = jsonObject.optString("Linkedid");
        admin = jsonObject.optString("Name");
        ringTimeout = jsonObject.optInt("ringtimeout");
        callType = jsonObject.optInt("calltype");
        notifyType = jsonObject.optInt("Type");
    }

    public PushNewConferenceVo(Context context, String linkedId, String admin, int ringTimeout, int callType, int notifyType) {
        this.context = context;
        this.linkedId = linkedId;
        this.admin = admin;
        this.ringTimeout = ringTimeout;
        this.callType = callType;
        this.notifyType = notifyType;
    }

    public Context getContext() {
        return context;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public String getAdmin() {
        return admin;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getRingTimeout() {
        return ringTimeout;
    }

    public int getCallType() {
        return callType;
    }


    public int getNotifyType() {
        return notifyType;
    }

    /**
     * The output includes the Context's own string form next to the push fields.
     */
    @Override
    public String toString() {
        return "PushNewConferenceVo{" +
                "context=" + context +
                ", linkedId='" + linkedId + '\'' +
                ", admin='" + admin + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", ringTimeout=" + ringTimeout +
                ", callType=" + callType +
                ", notifyType=" + notifyType +
                '}';
    }
}
