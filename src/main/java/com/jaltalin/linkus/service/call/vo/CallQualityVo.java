/*
 * Holds one call's media quality figures as strings: a receive group and a transmit group with
 * matching names, plus the remote address and the call id. Values come in through the
 * fifteen-argument constructor or the setters and go out through the getters and toString. Nothing
 * is parsed, converted or checked here, so callers must turn the strings into numbers themselves.
 */
package com.jaltalin.linkus.service.call.vo;

public class CallQualityVo {

    /**
     * Neither constructor sets this, so it stays 0 until setCallId is called.
     */
    private int callId;

    private String remoteAddr;

    /**
     * Receive-side fields. Each has a tx twin below in the same order, and the constructor takes
     * both groups in this order.
     */
    private String rxLossRate;
    private String rxTotal;
    private String rxLoss;
    private String rxDup;
    private String rxRecord;
    private String rxJitter;
    private String rxLevel;

    /**
     * Transmit-side fields, mirroring the rx group one for one.
     */
    private String txLossRate;
    private String txTotal;
    private String txLoss;
    private String txDup;
    private String txRecord;
    private String txJitter;
    private String txLevel;


    /**
     * Order is remote address, then the seven rx values, then the seven tx values. Every parameter
     * is a String, so swapping two positions, such as rxLoss and rxDup, still compiles and
     * silently stores values in the wrong fields.
     */
    public CallQualityVo(String remoteAddr, String rxLossRate,
                         String rxTotal, String rxLoss, String rxDup, String rxRecord, String rxJitter, String rxLevel,
                         String txLossRate, String txTotal, String txLoss, String txDup, String txRecord, String txJitter, String txLevel) {
        this.remoteAddr = remoteAddr;
        this.rxLossRate = rxLossRate;
        this.rxTotal = rxTotal;
        this.rxLoss = rxLoss;
        this.rxDup = rxDup;
        this.rxRecord = rxRecord;
        this.rxJitter = rxJitter;
        this.rxLevel = rxLevel;
        this.txLossRate = txLossRate;
        this.txTotal = txTotal;
        this.txLoss = txLoss;
        this.txDup = txDup;
        this.txRecord = txRecord;
        this.txJitter = txJitter;
        this.txLevel = txLevel;
    }

    public int getCallId() {
        return callId;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRxDup() {
        return rxDup;
    }

    public String getRxJitter() {
        return rxJitter;
    }

    public String getRxLevel() {
        return rxLevel;
    }

    public String getRxLoss() {
        return rxLoss;
    }

    public String getRxLossRate() {
        return rxLossRate;
    }

    public String getRxRecord() {
        return rxRecord;
    }

    public String getRxTotal() {
        return rxTotal;
    }

    public String getTxDup() {
        return txDup;
    }

    public String getTxJitter() {
        return txJitter;
    }

    public String getTxLevel() {
        return txLevel;
    }

    public String getTxLoss() {
        return txLoss;
    }

    public String getTxLossRate() {
        return txLossRate;
    }

    public String getTxRecord() {
        return txRecord;
    }

    public String getTxTotal() {
        return txTotal;
    }


    /**
     * The only way to fill callId, since neither constructor accepts it; an instance built with
     * the long constructor needs this call afterwards.
     */
    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRxDup(String rxDup) {
        this.rxDup = rxDup;
    }

    public void setRxJitter(String rxJitter) {
        this.rxJitter = rxJitter;
    }

    public void setRxLevel(String rxLevel) {
        this.rxLevel = rxLevel;
    }

    public void setRxLoss(String rxLoss) {
        this.rxLoss = rxLoss;
    }

    public void setRxLossRate(String rxLossRate) {
        this.rxLossRate = rxLossRate;
    }

    public void setRxRecord(String rxRecord) {
        this.rxRecord = rxRecord;
    }

    public void setRxTotal(String rxTotal) {
        this.rxTotal = rxTotal;
    }

    public void setTxDup(String txDup) {
        this.txDup = txDup;
    }

    public void setTxJitter(String txJitter) {
        this.txJitter = txJitter;
    }

    public void setTxLevel(String txLevel) {
        this.txLevel = txLevel;
    }

    public void setTxLoss(String txLoss) {
        this.txLoss = txLoss;
    }

    public void setTxLossRate(String txLossRate) {
        this.txLossRate = txLossRate;
    }

    public void setTxRecord(String txRecord) {
        this.txRecord = txRecord;
    }

    public void setTxTotal(String txTotal) {
        this.txTotal = txTotal;
    }

    /**
     * Leaves every string null and callId 0, for filling field by field through the setters.
     */
    public CallQualityVo() {
    }

    @Override
    public String toString() {
        // The text is labelled CallQualityModel rather than the class name, so searches in logs
        // must use that label. callId is printed inside quotes even though it is an int.
        return "CallQualityModel{" +
                "callId='" + callId + '\'' +
                ", remoteAddr='" + remoteAddr + '\'' +
                ", rxLossRate='" + rxLossRate + '\'' +
                ", rxTotal='" + rxTotal + '\'' +
                ", rxLoss='" + rxLoss + '\'' +
                ", rxDup='" + rxDup + '\'' +
                ", rxRecord='" + rxRecord + '\'' +
                ", rxJitter='" + rxJitter + '\'' +
                ", rxLevel='" + rxLevel + '\'' +
                ", txLossRate='" + txLossRate + '\'' +
                ", txTotal='" + txTotal + '\'' +
                ", txLoss='" + txLoss + '\'' +
                ", txDup='" + txDup + '\'' +
                ", txRecord='" + txRecord + '\'' +
                ", txJitter='" + txJitter + '\'' +
                ", txLevel='" + txLevel + '\'' +
                '}';
    }
}
