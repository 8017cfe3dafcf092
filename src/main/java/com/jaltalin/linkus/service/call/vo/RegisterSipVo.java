/*
 * SIP registration parameters taken from a login result: the register address and port (the
 * register keys, else the SIP ones), the extension, the SIP password and register name, and the
 * transport and SRTP settings as numbers (0 when empty).
 */
package com.jaltalin.linkus.service.call.vo;

import android.text.TextUtils;

public class RegisterSipVo {
    private final String ip;
    private final int port;
    private final String userName;
    private final String registerPwd;
    private final String registerName;
    private final int transport;
    private final int strp;

    public RegisterSipVo(LoginResultVo loginResultVo) {
        ip = TextUtils.isEmpty(loginResultVo.getRegisterIp()) ? loginResultVo.getSipAddress() : loginResultVo.getRegisterIp();
        port = toInt(TextUtils.isEmpty(loginResultVo.getRegisterPort()) ? loginResultVo.getSipport() : loginResultVo.getRegisterPort());
        userName = loginResultVo.getUserName();
        registerPwd = loginResultVo.getSippasswd();
        registerName = loginResultVo.getRegistername();
        transport = toInt(loginResultVo.getTransport());
        strp = toInt(loginResultVo.getStrp());
    }

    private static int toInt(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getRegisterPwd() {
        return registerPwd;
    }

    public String getRegisterName() {
        return registerName;
    }

    public int getTransport() {
        return transport;
    }

    public int getStrp() {
        return strp;
    }
}
