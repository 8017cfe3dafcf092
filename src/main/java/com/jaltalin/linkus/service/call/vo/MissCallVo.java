/*
 * Carries the details of a missed call, filled either from explicit values or from a JSON payload,
 * together with the Context it was created with. Only pushDontPop and the click flag can change
 * after construction; everything else is read through getters.
 */
package com.jaltalin.linkus.service.call.vo;

import android.content.Context;

import org.json.JSONObject;

public class MissCallVo {

    private Context context;

    private int type;

    private long startTimestamp;

    private String linkedId;

    private String caller;

    private String deleteCdr;

    private int pushDontPop;

    private String callerName;

    /**
     * Starts false and changes only through setClickNotify.
     */
    private boolean isClickNotify = false;

    public MissCallVo(Context context, int type, long startTimestamp, String linkedId, String caller, String deleteCdr, int pushDontPop, String callerName) {
        this.context = context;
        this.type = type;
        this.startTimestamp = startTimestamp;
        this.linkedId = linkedId;
        this.caller = caller;
        this.deleteCdr = deleteCdr;
        this.pushDontPop = pushDontPop;
        this.callerName = callerName;
    }

    /**
     * Keys are case-sensitive and differ from the field names: caller comes from "title" and
     * callerName from "fromcallername". A missing key gives 0, 0L or "" instead of throwing. A
     * null jsonObject throws NullPointerException on the first opt call.
     */
    public MissCallVo(Context context, JSONObject jsonObject) {
        this.context = context;
        this.type = jsonObject.optInt("Type");
        this.startTimestamp = jsonObject.optLong("starttimestamp");
        this.linkedId = jsonObject.optString("Linkedid");
        this.caller = jsonObject.optString("title");
        this.deleteCdr = jsonObject.optString("deletecdr");
        this.pushDontPop = jsonObject.optInt("pushdontpop");
        this.callerName = jsonObject.optString("fromcallername");
    }

    public Context getContext() {
        return context;
    }

    public int getType() {
        return type;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public String getCaller() {
        return caller;
    }

    public String getDeleteCdr() {
        return deleteCdr;
    }

    public int getPushDontPop() {
        return pushDontPop;
    }

    public String getCallerName() {
        return callerName;
    }

    public void setPushDontPop(int pushDontPop) {
        this.pushDontPop = pushDontPop;
    }

    public void setClickNotify(boolean clickNotify) {
        isClickNotify = clickNotify;
    }

    public boolean isClickNotify() {
        return isClickNotify;
    }

}
