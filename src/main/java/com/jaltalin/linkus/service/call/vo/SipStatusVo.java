/*
 * A call-state change as the native library reports it through YlsCall.onCallStateChange: the
 * Context, the SIP call id and number, the status (0 null, 1 calling, 2 incoming, 3 ringing,
 * 4 connecting, 5 connected, 6 hung up) with its SIP status code and call-status text, the SIP
 * Call-ID, the missed-call display flag, a new caller id and name, and the call report.
 */
package com.jaltalin.linkus.service.call.vo;

public class SipStatusVo {
    private final Object object;
    private final int callId;
    private final String callNumber;
    private final int status;
    private final int statusCode;
    private final String callStatus;
    private final String sipCallId;
    private final int dontShowMisscall;
    private final String newCallerId;
    private final String newCallerName;
    private final CallReportVo callReportVo;

    public SipStatusVo(Object object, int callId, String callNumber, int status, int statusCode, String callStatus, String sipCallId,
                       int dontShowMisscall, String newCallerId, String newCallerName, CallReportVo callReportVo) {
        this.object = object;
        this.callId = callId;
        this.callNumber = callNumber;
        this.status = status;
        this.statusCode = statusCode;
        this.callStatus = callStatus;
        this.sipCallId = sipCallId;
        this.dontShowMisscall = dontShowMisscall;
        this.newCallerId = newCallerId;
        this.newCallerName = newCallerName;
        this.callReportVo = callReportVo;
    }

    public Object getObject() {
        return object;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public int getDontShowMisscall() {
        return dontShowMisscall;
    }

    public String getNewCallerId() {
        return newCallerId;
    }

    public String getNewCallerName() {
        return newCallerName;
    }

    public CallReportVo getCallReportVo() {
        return callReportVo;
    }

    @Override
    public String toString() {
        return "SipStatusVo{" +
                "callId=" + callId +
                ", callNumber='" + callNumber + '\'' +
                ", status=" + status +
                ", statusCode=" + statusCode +
                ", callStatus='" + callStatus + '\'' +
                ", sipCallId='" + sipCallId + '\'' +
                ", dontShowMisscall=" + dontShowMisscall +
                ", newCallerId='" + newCallerId + '\'' +
                ", newCallerName='" + newCallerName + '\'' +
                '}';
    }
}
