/*
 * Fixed snapshot of one call's status code, state, id, direction and number, built from an
 * InCallVo or from explicit values, with getters only.
 */
package com.jaltalin.linkus.service.call.vo;

public class CallStateVo {
    private int statusCode;
    private int status;
    private int callId;
    private boolean isCallOut;
    private String callNumber;

    public CallStateVo(InCallVo inCallVo) {
        // 来电振铃时为 180，其余为 200
        this.statusCode = inCallVo.getCallState() == 3 ? 180 : 200;
        // The raw state is kept beside the code; for example, state 5 gives statusCode 200 and
        // status 5.
        this.status = inCallVo.getCallState();
        this.callId = inCallVo.getCallId();
        this.isCallOut = inCallVo.isCallOut();
        this.callNumber = inCallVo.getCallNumber();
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

    public boolean isCallOut() {
        return isCallOut;
    }

    /**
     * This constructor does not derive statusCode from status, so callers must pass a matching
     * pair.
     */
    public CallStateVo(int statusCode, int status, int callId, boolean isCallOut, String callNumber) {
        this.statusCode = statusCode;
        this.status = status;
        this.callId = callId;
        this.isCallOut = isCallOut;
        this.callNumber = callNumber;
    }
}
