/*
 * Holds one call detail record. Every field except the numeric id is a string, alongside constants
 * for record type, call status and read flag that callers compare against those fields.
 * isInternalCall is the only logic; everything else is getters, setters and toString.
 */
package com.jaltalin.linkus.service.call.vo;

public class CdrVo {
    /**
     * Values for the type field.
     */
    public static final String CALL_TYPE_LOCAL = "local";//本地电话
    public static final String CALL_TYPE_SERVER = "server";//服务器

    /**
     * Values for the status field; besides answer and noanswer there is a callout value for
     * outgoing calls.
     */
    public static final String CALL_STATUS_ANSWERED = "answer";//已接听
    public static final String CALL_STATUS_NO_ANSWER = "noanswer";//未接听
    public static final String CALL_STATUS_CALLOUT = "callout";//呼出

    /**
     * Only the read value has a constant, so a record counts as read only when isread equals this
     * string exactly.
     */
    public static final String CDR_READ_YES = "yes";//已读

    private String callee;//被叫
    private String caller;//主叫
    /**
     * startTime, billableseconds and duration are strings, so callers must parse them before doing
     * arithmetic; duration includes ringing and billableseconds does not.
     */
    private String startTime;//开始时间 时间戳
    private String billableseconds;//通话时长 不包括振铃 单位：秒
    private String status;//通话状态， answer：已接听；noanswer：未接听
    private String conference;//是否在会议中 不用管
    private String linkedid;//id  用于查询详情
    private String duration;//从开始接听到挂断 包括振铃时间
    private String isread;//是否已读
    private String type;//类型  local：本地电话call；server：服务器call
    private String userField;//表示内部呼叫 如果为Internal则是内部呼叫
    private String callerName;//主叫别名
    private String callReport;//通话质量报告
    /**
     * Defaults to 0 until setId is called.
     */
    private long id;

    /**
     * Exact, case-sensitive match: a null or lowercase internal userField returns false. Calling
     * equals on the literal means a null field cannot throw.
     */
    public boolean isInternalCall() {
        return "Internal".equals(userField);
    }

    public String getBillableseconds() {
        return billableseconds;
    }

    public String getCallReport() {
        return callReport;
    }

    public String getCallee() {
        return callee;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getConference() {
        return conference;
    }

    public String getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getIsread() {
        return isread;
    }

    public String getLinkedid() {
        return linkedid;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUserField() {
        return userField;
    }

    public void setBillableseconds(String billableseconds) {
        this.billableseconds = billableseconds;
    }

    public void setCallReport(String callReport) {
        this.callReport = callReport;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setConference(String conference) {
        this.conference = conference;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsread(String isread) {
        this.isread = isread;
    }

    public void setLinkedid(String linkedid) {
        this.linkedid = linkedid;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserField(String userField) {
        this.userField = userField;
    }

    @Override
    public String toString() {
        // Labelled CdrModel. startTime is printed without quotes, unlike the other string fields.
        return "CdrModel{" +
                "id=" + id +
                ", callee='" + callee + '\'' +
                ", caller='" + caller + '\'' +
                ", startTime=" + startTime +
                ", billableseconds='" + billableseconds + '\'' +
                ", status='" + status + '\'' +
                ", conference='" + conference + '\'' +
                ", linkedid='" + linkedid + '\'' +
                ", duration='" + duration + '\'' +
                ", isread='" + isread + '\'' +
                ", type='" + type + '\'' +
                ", userField='" + userField + '\'' +
                ", callerName='" + callerName + '\'' +
                ", callReport='" + callReport + '\'' +
                '}';
    }
}
