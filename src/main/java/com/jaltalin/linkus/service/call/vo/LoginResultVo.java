/*
 * Holds the result of a login as a flat set of fields. It is built either by parsing JSON object
 * text in the String constructor, or by calling the no-argument constructor and then the setters.
 * Most values are kept as the strings found under keys named like the fields, while
 * supportVersion, supportMultiCall, pApiVersion, pwderrtimes and ret are read as ints. toJson
 * writes a subset of the fields back under the same keys, so its output can be fed to the String
 * constructor again. The class is Serializable, and equals, hashCode and toString each cover most
 * but not all of the fields.
 */
package com.jaltalin.linkus.service.call.vo;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultVo implements Serializable {

    /**
     * Fixed explicitly so that Java serialization keeps accepting streams written earlier;
     * changing it makes deserialization of those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 753426578636889035L;
	/**
	 * String fields read by the JSON constructor hold "" rather than null when their key is
	 * absent, because optString falls back to an empty string.
	 */
	private String os;
    private String sn;
    private String version;
    private String srveaskey;
    private String recordcode;
    private String sipport;
    private String sippasswd;
    private String sipAddress;
    private String sipmappingport;
    private String timezone;
    private String registername;
    private String userName;
    private String transport;
    private String strp;
    private String firebase;
    private String supportpresence;
    /**
     * showPrivacyPolicy and the im fields below are never assigned in this class and have no
     * setters, so they stay null here; they still take part in equals, hashCode and toString.
     */
    private String showPrivacyPolicy;
    private String imId;
    private String imToken;
    private String imAppkey;
    private String imType;
    private String imStatus;
    private String imRevokeTime;
    private String imFileSize;
    private String lcsLogin;
    private String registerIp;
    private String registerPort;
    private String pcLogin;
    private String strongPwd;
    private String realIpAddr;
    private String apiversion;
    /**
     * Read with optInt, so a missing or non-numeric value becomes 0 and a numeric string such as
     * "3" becomes 3.
     */
    private int supportVersion;
    private String serverType;
    /**
     * nameDisplayFmt, isSSO and gdprConfirmTime are neither read by the JSON constructor nor
     * written by toJson; they are null until their setters are called.
     */
    private String nameDisplayFmt;
    private String isSSO;
    private String gdprConfirmTime;
    private String viewRecord;
    private String ctlRecord;
    private String firstStartTime;
    private String codec;
    /**
     * Parsed like supportVersion: a missing key gives 0.
     */
    private int pApiVersion;
    private String phoneBookStatus;
    private String enableOrganization;
    private String supportLargeExt;
    private String oldSn;
    private String resetAppData;
    private String lastCdrId;
    /**
     * pwderrtimes, ret and errmsg are read from the JSON text but are not written by toJson, so
     * they are lost when the result is stored with toJson and parsed again.
     */
    private int pwderrtimes;
    private int ret;
    private String errmsg;
    /**
     * webLogin and encryptPwd are likewise read by the constructor but not written by toJson.
     */
    private String webLogin;
    private String encryptPwd;


    private int supportMultiCall;

    /**
     * Parses s as a JSON object and copies each listed key into its field. It throws JSONException
     * when s is not JSON object text, for example "[]" or "abc". A missing key never throws:
     * {"ret":1} yields ret 1, every other int 0, and every string field read here set to "". Keys
     * in s that are not listed below are ignored.
     */
    public LoginResultVo(String s) throws JSONException {
        JSONObject jsonObject = new JSONObject(s);
        os = jsonObject.optString("os");
        sn = jsonObject.optString("sn");
        version = jsonObject.optString("version");
        srveaskey = jsonObject.optString("srveaskey");
        recordcode = jsonObject.optString("recordcode");
        sipport = jsonObject.optString("sipport");
        sippasswd = jsonObject.optString("sippasswd");
        sipAddress = jsonObject.optString("sipAddress");
        sipmappingport = jsonObject.optString("sipmappingport");
        timezone = jsonObject.optString("timezone");
        registername = jsonObject.optString("registername");
        userName = jsonObject.optString("userName");
        transport = jsonObject.optString("transport");
        strp = jsonObject.optString("strp");
        firebase = jsonObject.optString("firebase");
        supportpresence = jsonObject.optString("supportpresence");
        lcsLogin = jsonObject.optString("lcsLogin");
        registerIp = jsonObject.optString("registerIp");
        registerPort = jsonObject.optString("registerPort");
        pcLogin = jsonObject.optString("pcLogin");
        strongPwd = jsonObject.optString("strongPwd");
        realIpAddr = jsonObject.optString("realIpAddr");
        apiversion = jsonObject.optString("apiversion");
        supportVersion = jsonObject.optInt("supportVersion");
        serverType = jsonObject.optString("serverType");
        supportMultiCall = jsonObject.optInt("supportMultiCall");
        viewRecord = jsonObject.optString("viewRecord");
        ctlRecord = jsonObject.optString("ctlRecord");
        firstStartTime = jsonObject.optString("firstStartTime");
        codec = jsonObject.optString("codec");
        pApiVersion = jsonObject.optInt("pApiVersion");
        phoneBookStatus = jsonObject.optString("phoneBookStatus");
        enableOrganization = jsonObject.optString("enableOrganization");
        supportLargeExt = jsonObject.optString("supportLargeExt");
        oldSn = jsonObject.optString("oldSn");
        resetAppData = jsonObject.optString("resetAppData");
        lastCdrId = jsonObject.optString("lastCdrId");
        pwderrtimes = jsonObject.optInt("pwderrtimes");
        // An object built from {} and one built from {"ret":0} end up with the same ret value, 0,
        // so ret alone cannot tell whether the key was present.
        ret = jsonObject.optInt("ret");
        errmsg = jsonObject.optString("errmsg");
        webLogin = jsonObject.optString("webLogin");
        encryptPwd = jsonObject.optString("encryptPwd");
    }



    /**
     * Leaves every String field null and every int 0, unlike the JSON constructor, which gives ""
     * for missing strings. Because equals treats null and "" as different, an object from this
     * constructor never equals one parsed from {} unless the setters fill in "".
     */
    public LoginResultVo() {
    }

    /**
     * Using getClass means an instance of a subclass never equals a LoginResultVo. Ints are
     * compared directly or boxed through Objects.equals, and strings are compared null-safely.
     * codec, oldSn, resetAppData, lastCdrId, pwderrtimes, ret, errmsg, webLogin, encryptPwd and
     * isSSO are not compared, so two results that differ only in those fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginResultVo that = (LoginResultVo) o;
        return supportVersion == that.supportVersion && Objects.equals(os, that.os) && Objects.equals(sn, that.sn) && Objects.equals(version, that.version) && Objects.equals(srveaskey, that.srveaskey) && Objects.equals(recordcode, that.recordcode) && Objects.equals(sipport, that.sipport) && Objects.equals(sippasswd, that.sippasswd) && Objects.equals(sipAddress, that.sipAddress) && Objects.equals(sipmappingport, that.sipmappingport) && Objects.equals(timezone, that.timezone) && Objects.equals(registername, that.registername) && Objects.equals(userName, that.userName) && Objects.equals(transport, that.transport) && Objects.equals(strp, that.strp) && Objects.equals(firebase, that.firebase) && Objects.equals(supportpresence, that.supportpresence) && Objects.equals(showPrivacyPolicy, that.showPrivacyPolicy) && Objects.equals(imId, that.imId) && Objects.equals(imToken, that.imToken) && Objects.equals(imAppkey, that.imAppkey) && Objects.equals(imType, that.imType) && Objects.equals(imStatus, that.imStatus) && Objects.equals(imRevokeTime, that.imRevokeTime) && Objects.equals(imFileSize, that.imFileSize) && Objects.equals(lcsLogin, that.lcsLogin) && Objects.equals(registerIp, that.registerIp) && Objects.equals(registerPort, that.registerPort) && Objects.equals(pcLogin, that.pcLogin) && Objects.equals(strongPwd, that.strongPwd) && Objects.equals(realIpAddr, that.realIpAddr) && Objects.equals(apiversion, that.apiversion) && Objects.equals(serverType, that.serverType) && Objects.equals(nameDisplayFmt, that.nameDisplayFmt) && Objects.equals(gdprConfirmTime, that.gdprConfirmTime) && Objects.equals(supportMultiCall, that.supportMultiCall) && Objects.equals(firstStartTime, that.firstStartTime) && Objects.equals(pApiVersion, that.pApiVersion) && Objects.equals(ctlRecord, that.ctlRecord) && Objects.equals(viewRecord, that.viewRecord) && Objects.equals(enableOrganization, that.enableOrganization) && Objects.equals(supportLargeExt, that.supportLargeExt) && Objects.equals(phoneBookStatus, that.phoneBookStatus);
    }

    /**
     * Objects.hash boxes the int fields and folds all listed values in argument order, a null
     * contributing 0. Reordering or adding arguments changes every hash value produced.
     */
    @Override
    public int hashCode() {
        return Objects.hash(os, sn, version, srveaskey, recordcode, sipport, sippasswd, sipAddress, sipmappingport, timezone, registername, userName, transport, strp, firebase, supportpresence, showPrivacyPolicy, imId, imToken, imAppkey, imType, imStatus, imRevokeTime, imFileSize, lcsLogin, registerIp, registerPort, pcLogin, strongPwd, realIpAddr, apiversion, supportVersion, serverType, nameDisplayFmt, gdprConfirmTime, supportMultiCall, ctlRecord, firstStartTime, pApiVersion, phoneBookStatus, viewRecord, enableOrganization, supportLargeExt);
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSrveaskey() {
        return srveaskey;
    }

    public void setSrveaskey(String srveaskey) {
        this.srveaskey = srveaskey;
    }

    public String getRecordcode() {
        return recordcode;
    }

    public void setRecordcode(String recordcode) {
        this.recordcode = recordcode;
    }

    public String getSipport() {
        return sipport;
    }

    public void setSipport(String sipport) {
        this.sipport = sipport;
    }

    public String getSippasswd() {
        return sippasswd;
    }

    public void setSippasswd(String sippasswd) {
        this.sippasswd = sippasswd;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public String getSipmappingport() {
        return sipmappingport;
    }

    public void setSipmappingport(String sipmappingport) {
        this.sipmappingport = sipmappingport;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getRegistername() {
        return registername;
    }

    public void setRegistername(String registername) {
        this.registername = registername;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getStrp() {
        return strp;
    }

    public void setStrp(String strp) {
        this.strp = strp;
    }

    public String getFirebase() {
        return firebase;
    }

    public void setFirebase(String firebase) {
        this.firebase = firebase;
    }

    public String getSupportpresence() {
        return supportpresence;
    }

    public void setSupportpresence(String supportpresence) {
        this.supportpresence = supportpresence;
    }

    public String getLcsLogin() {
        return lcsLogin;
    }

    public void setLcsLogin(String lcsLogin) {
        this.lcsLogin = lcsLogin;
    }

    public String getRegisterIp() {
        return registerIp;
    }

    public void setRegisterIp(String registerIp) {
        this.registerIp = registerIp;
    }

    public String getRegisterPort() {
        return registerPort;
    }

    public void setRegisterPort(String registerPort) {
        this.registerPort = registerPort;
    }

    public String getPcLogin() {
        return pcLogin;
    }

    public void setPcLogin(String pcLogin) {
        this.pcLogin = pcLogin;
    }

    public String getStrongPwd() {
        return strongPwd;
    }

    public void setStrongPwd(String strongPwd) {
        this.strongPwd = strongPwd;
    }

    public String getRealIpAddr() {
        return realIpAddr;
    }

    public void setRealIpAddr(String realIpAddr) {
        this.realIpAddr = realIpAddr;
    }

    public String getApiversion() {
        return apiversion;
    }

    public void setApiversion(String apiversion) {
        this.apiversion = apiversion;
    }

    /**
     * Returns 0 when the key was absent or not numeric, as well as when the server sent 0.
     */
    public int getSupportVersion() {
        return supportVersion;
    }

    public void setSupportVersion(int supportVersion) {
        this.supportVersion = supportVersion;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getNameDisplayFmt() {
        return nameDisplayFmt;
    }

    public void setNameDisplayFmt(String nameDisplayFmt) {
        this.nameDisplayFmt = nameDisplayFmt;
    }

    public String getIsSSO() {
        return isSSO;
    }

    public void setIsSSO(String isSSO) {
        this.isSSO = isSSO;
    }

    public String getGdprConfirmTime() {
        return gdprConfirmTime;
    }

    public void setGdprConfirmTime(String gdprConfirmTime) {
        this.gdprConfirmTime = gdprConfirmTime;
    }

    public int getSupportMultiCall() {
        return supportMultiCall;
    }

    public void setSupportMultiCall(int supportMultiCall) {
        this.supportMultiCall = supportMultiCall;
    }

    public String getViewRecord() {
        return viewRecord;
    }

    public void setViewRecord(String viewRecord) {
        this.viewRecord = viewRecord;
    }

    public String getCtlRecord() {
        return ctlRecord;
    }

    public void setCtlRecord(String ctlRecord) {
        this.ctlRecord = ctlRecord;
    }

    public String getFirstStartTime() {
        return firstStartTime;
    }

    public void setFirstStartTime(String firstStartTime) {
        this.firstStartTime = firstStartTime;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public int getPApiVersion() {
        return pApiVersion;
    }

    public void setPApiVersion(int pApiVersion) {
        this.pApiVersion = pApiVersion;
    }

    public String getPhoneBookStatus() {
        return phoneBookStatus;
    }

    public void setPhoneBookStatus(String phoneBookStatus) {
        this.phoneBookStatus = phoneBookStatus;
    }

    public String getEnableOrganization() {
        return enableOrganization;
    }

    public void setEnableOrganization(String enableOrganization) {
        this.enableOrganization = enableOrganization;
    }

    public String getSupportLargeExt() {
        return supportLargeExt;
    }

    public void setSupportLargeExt(String supportLargeExt) {
        this.supportLargeExt = supportLargeExt;
    }

    public String getOldSn() {
        return oldSn;
    }

    public void setOldSn(String oldSn) {
        this.oldSn = oldSn;
    }

    public String getResetAppData() {
        return resetAppData;
    }

    /**
     * Values set here are written by toJson, so they survive a round trip through the String
     * constructor.
     */
    public void setResetAppData(String resetAppData) {
        this.resetAppData = resetAppData;
    }

    public String getLastCdrId() {
        return lastCdrId;
    }

    public void setLastCdrId(String lastCdrId) {
        this.lastCdrId = lastCdrId;
    }

    public int getPwderrtimes() {
        return pwderrtimes;
    }

    /**
     * Values set here are not written by toJson and are not part of equals or hashCode.
     */
    public void setPwderrtimes(int pwderrtimes) {
        this.pwderrtimes = pwderrtimes;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getWebLogin() {
        return webLogin;
    }

    public void setWebLogin(String webLogin) {
        this.webLogin = webLogin;
    }

    public String getEncryptPwd() {
        return encryptPwd;
    }

    /**
     * Not written by toJson, so a result restored from toJson output has encryptPwd "".
     */
    public void setEncryptPwd(String encryptPwd) {
        this.encryptPwd = encryptPwd;
    }

    /**
     * Builds a new JSONObject from the fields below and returns its compact text. Fields holding
     * null are left out, because JSONObject.put with a null value removes the key rather than
     * storing it; "" is written as an empty string, and int fields are always written, 0 included.
     * Keys not listed here, such as ret, errmsg, pwderrtimes, phoneBookStatus, enableOrganization,
     * webLogin and encryptPwd, are not written, so parsing the output with the String constructor
     * gives "" or 0 for them.
     */
    public String toJson(){

        JSONObject jsonObject = new JSONObject();

        // put only throws for a null key or a non-finite double, and neither occurs with these
        // literal keys and String or int values. If it did throw, the stack trace is printed and
        // the partly filled object is still returned as text.
        try {
            jsonObject.put("os", os);
            jsonObject.put("sn", sn);
            jsonObject.put("version", version);
            jsonObject.put("srveaskey", srveaskey);
            jsonObject.put("recordcode", recordcode);
            jsonObject.put("sipport", sipport);
            jsonObject.put("sippasswd", sippasswd);
            jsonObject.put("sipAddress", sipAddress);
            jsonObject.put("sipmappingport", sipmappingport);
            jsonObject.put("timezone", timezone);
            jsonObject.put("registername", registername);
            jsonObject.put("userName", userName);
            jsonObject.put("transport", transport);
            jsonObject.put("strp", strp);
            jsonObject.put("firebase", firebase);
            jsonObject.put("supportpresence", supportpresence);
            jsonObject.put("lcsLogin", lcsLogin);
            jsonObject.put("registerIp", registerIp);
            jsonObject.put("registerPort", registerPort);
            jsonObject.put("pcLogin", pcLogin);
            jsonObject.put("strongPwd", strongPwd);
            jsonObject.put("realIpAddr", realIpAddr);
            jsonObject.put("apiversion", apiversion);
            // Written as JSON numbers, so optInt in the String constructor reads them back
            // unchanged, for example supportVersion 2 stays 2.
            jsonObject.put("supportVersion", supportVersion);
            jsonObject.put("serverType", serverType);
            jsonObject.put("supportMultiCall", supportMultiCall);
            jsonObject.put("viewRecord", viewRecord);
            jsonObject.put("ctlRecord",ctlRecord);
            jsonObject.put("firstStartTime", firstStartTime);
            jsonObject.put("codec", codec);
            jsonObject.put("pApiVersion", pApiVersion);
            jsonObject.put("supportLargeExt", supportLargeExt);
            jsonObject.put("oldSn", oldSn);
            jsonObject.put("resetAppData", resetAppData);
            jsonObject.put("lastCdrId", lastCdrId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns the text even when the object has no keys, giving "{}" if every String field
        // written here is null.
        return jsonObject.toString();

    }

    /**
     * Lists field values by name, building a new string on each call. Null strings appear as null
     * inside the quotes and ints appear unquoted; isSSO is not included.
     */
    @Override
    public String toString() {
        return "LoginResultVo{" +
                ", os='" + os + '\'' +
                ", sn='" + sn + '\'' +
                ", version='" + version + '\'' +
                ", srveaskey='" + srveaskey + '\'' +
                ", recordcode='" + recordcode + '\'' +
                ", sipport='" + sipport + '\'' +
                ", sippasswd='" + sippasswd + '\'' +
                ", sipAddress='" + sipAddress + '\'' +
                ", sipmappingport='" + sipmappingport + '\'' +
                ", timezone='" + timezone + '\'' +
                ", registername='" + registername + '\'' +
                ", userName='" + userName + '\'' +
                ", transport='" + transport + '\'' +
                ", strp='" + strp + '\'' +
                ", firebase='" + firebase + '\'' +
                ", supportpresence='" + supportpresence + '\'' +
                ", showPrivacyPolicy='" + showPrivacyPolicy + '\'' +
                ", imId='" + imId + '\'' +
                ", imToken='" + imToken + '\'' +
                ", imAppkey='" + imAppkey + '\'' +
                ", imType='" + imType + '\'' +
                ", imStatus='" + imStatus + '\'' +
                ", imRevokeTime='" + imRevokeTime + '\'' +
                ", imFileSize='" + imFileSize + '\'' +
                ", lcsLogin='" + lcsLogin + '\'' +
                ", registerIp='" + registerIp + '\'' +
                ", registerPort='" + registerPort + '\'' +
                ", pcLogin='" + pcLogin + '\'' +
                ", strongPwd='" + strongPwd + '\'' +
                ", realIpAddr='" + realIpAddr + '\'' +
                ", apiversion='" + apiversion + '\'' +
                ", supportVersion=" + supportVersion +
                ", serverType='" + serverType + '\'' +
                ", nameDisplayFmt='" + nameDisplayFmt + '\'' +
                ", gdprConfirmTime='" + gdprConfirmTime + '\'' +
                ", supportMultiCall=" + supportMultiCall +
                ", viewRecord='" + viewRecord + '\'' +
                ", ctlRecord='" + ctlRecord + '\'' +
                ", firstStartTime='" + firstStartTime + '\'' +
                ", codec='" + codec + '\'' +
                ", pApiVersion=" + pApiVersion +
                ", phoneBookStatus='" + phoneBookStatus + '\'' +
                ", enableOrganization='" + enableOrganization + '\'' +
                ", supportLargeExt='" + supportLargeExt + '\'' +
                ", oldSn='" + oldSn + '\'' +
                ", resetAppData='" + resetAppData + '\'' +
                ", lastCdrId='" + lastCdrId + '\'' +
                ", pwderrtimes=" + pwderrtimes +
                ", ret=" + ret +
                ", errmsg='" + errmsg + '\'' +
                ", webLogin='" + webLogin + '\'' +
                ", encryptPwd='"+ encryptPwd +'\''+
                '}';
    }
}
