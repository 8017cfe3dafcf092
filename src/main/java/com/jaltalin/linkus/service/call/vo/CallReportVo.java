/*
 * A plain data holder for a per-call report: device brand and model, network type, codec, date,
 * timestamp, duration, receive and transmit totals, loss and jitter figures, an ICE result and a
 * CDR id. Every field is a String with a snake_case name and a matching getter and setter. There
 * is only the implicit default constructor, so an instance starts with every field null and is
 * filled one field at a time.
 */
package com.jaltalin.linkus.service.call.vo;

public class CallReportVo {

    /**
     * Accessors keep the underscores of the field names, for example getCall_id; renaming a field
     * means renaming its getter and setter too.
     */
    private String call_id;
    private String cdr_id;
    private String codec;
    /**
     * date and timestamp are separate strings, and nothing here keeps them consistent with each
     * other.
     */
    private String date;
    private String device_brand;
    private String device_model;
    private String duration;
    private String ice_result;
    private String network_type;
    /**
     * rx and tx and their loss and jitter companions are stored as given, with no unit or number
     * format enforced.
     */
    private String rx;
    private String rx_avg_jitter;
    private String rx_lost;
    private String rx_max_jitter;
    private String timestamp;
    private String tx;
    private String tx_avg_jitter;
    private String tx_lost;
    private String tx_max_jitter;

    public String getCall_id() {
        return call_id;
    }

    public String getCdr_id() {
        return cdr_id;
    }

    public String getCodec() {
        return codec;
    }

    public String getDate() {
        return date;
    }

    public String getDevice_brand() {
        return device_brand;
    }

    public String getDevice_model() {
        return device_model;
    }

    public String getDuration() {
        return duration;
    }

    public String getIce_result() {
        return ice_result;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public String getRx() {
        return rx;
    }

    public String getRx_avg_jitter() {
        return rx_avg_jitter;
    }

    public String getRx_lost() {
        return rx_lost;
    }

    public String getRx_max_jitter() {
        return rx_max_jitter;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTx() {
        return tx;
    }

    public String getTx_avg_jitter() {
        return tx_avg_jitter;
    }

    public String getTx_lost() {
        return tx_lost;
    }

    public String getTx_max_jitter() {
        return tx_max_jitter;
    }


    /**
     * Setters store any value unchecked, including null or empty strings; null prints as null in
     * toString.
     */
    public void setCall_id(String call_id) {
        this.call_id = call_id;
    }

    public void setCdr_id(String cdr_id) {
        this.cdr_id = cdr_id;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDevice_brand(String device_brand) {
        this.device_brand = device_brand;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setIce_result(String ice_result) {
        this.ice_result = ice_result;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type;
    }

    public void setRx(String rx) {
        this.rx = rx;
    }

    public void setRx_avg_jitter(String rx_avg_jitter) {
        this.rx_avg_jitter = rx_avg_jitter;
    }

    public void setRx_lost(String rx_lost) {
        this.rx_lost = rx_lost;
    }

    public void setRx_max_jitter(String rx_max_jitter) {
        this.rx_max_jitter = rx_max_jitter;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTx(String tx) {
        this.tx = tx;
    }

    public void setTx_avg_jitter(String tx_avg_jitter) {
        this.tx_avg_jitter = tx_avg_jitter;
    }

    public void setTx_lost(String tx_lost) {
        this.tx_lost = tx_lost;
    }

    public void setTx_max_jitter(String tx_max_jitter) {
        this.tx_max_jitter = tx_max_jitter;
    }

    @Override
    public String toString() {
        // Prints all eighteen fields but groups them differently from the declarations: device and
        // network first, then timestamp, date, call id, codec and duration, then the rx and tx
        // figures, with ice_result and cdr_id last.
        return "CallReportVo{" +
                "device_brand='" + device_brand + '\'' +
                ", device_model='" + device_model + '\'' +
                ", network_type='" + network_type + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", date='" + date + '\'' +
                ", call_id='" + call_id + '\'' +
                ", codec='" + codec + '\'' +
                ", duration='" + duration + '\'' +
                ", rx='" + rx + '\'' +
                ", rx_lost='" + rx_lost + '\'' +
                ", rx_max_jitter='" + rx_max_jitter + '\'' +
                ", rx_avg_jitter='" + rx_avg_jitter + '\'' +
                ", tx='" + tx + '\'' +
                ", tx_lost='" + tx_lost + '\'' +
                ", tx_max_jitter='" + tx_max_jitter + '\'' +
                ", tx_avg_jitter='" + tx_avg_jitter + '\'' +
                ", ice_result='" + ice_result + '\'' +
                ", cdr_id='" + cdr_id + '\'' +
                '}';
    }
}
