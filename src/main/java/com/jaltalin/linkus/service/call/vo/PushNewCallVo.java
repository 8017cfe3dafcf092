/*
 * Holds the details of an incoming call push, either parsed from a push JSON payload or given
 * field by field, together with the Android Context it arrived with. After construction only
 * notifyType can change, through setNotifyType. Everything else is read through getters.
 */
package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

import org.json.JSONObject;

public class PushNewCallVo {

    private Context context;
    private String callNumber;//主叫号码
    private String callName;//主叫名字
    private String linkedId;//关联ID
    private long startTimestamp;//发起呼叫的时间戳
    private int ringTimeout;//振铃超时时间
    private int callType;//呼叫类型
    private String companyName;//公司名称
    private int video;//是否开启视频通话
    private String doorPreview;//设备url预览地址
    private int notifyType;//推送类型

    /**
     * Missing keys never throw here: optString yields an empty string and optInt or optLong yield
     * 0, so a payload without "ringtimeout" gives a ringTimeout of 0. Key lookup is
     * case-sensitive, so "Linkedid" and "Name" must match the payload exactly.
     */
    public PushNewCallVo(Context context, JSONObject jsonObject) {
        this.context = context;
        // The caller number is read from the "title" key.
        callNumber = jsonObject.optString("title");
        callName = jsonObject.optString("Name");
        linkedId = jsonObject.optString("Linkedid");
        startTimestamp = jsonObject.optLong("starttimestamp");
        ringTimeout = jsonObject.optInt("ringtimeout");
        callType = jsonObject.optInt("calltype");
        companyName = jsonObject.optString("company");
        video = jsonObject.optInt("video");
        doorPreview = jsonObject.optString("doorpreview");
        notifyType = jsonObject.optInt("Type");
    }

    /**
     * Mirrors the JSON constructor field for field, for callers that already hold the values.
     */
    public PushNewCallVo(Context context, String callNumber, String callName, String linkedId, long startTimestamp, int ringTimeout, int callType, String companyName, int notifyType) {
        this.context = context;
        this.callNumber = callNumber;
        this.callName = callName;
        this.linkedId = linkedId;
        this.startTimestamp = startTimestamp;
        this.ringTimeout = ringTimeout;
        this.callType = callType;
        this.companyName = companyName;
        this.notifyType = notifyType;
    }

    public Context getContext() {
        return context;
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

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public int getRingTimeout() {
        return ringTimeout;
    }

    public int getCallType() {
        return callType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getVideo() {
        return video;
    }

    public String getDoorPreview() {
        return doorPreview;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }
}
