/*
 * Declares the native login entry points of the SDK library. YlsBase loads the libraries first;
 * the static block here does the same so that login can be reached on its own.
 */
package com.jaltalin.linkus.nativecode;

public class YlsLogin {

    static {
        System.loadLibrary("iconv");
        System.loadLibrary("xml2");
        System.loadLibrary("webrtc");
        System.loadLibrary("ylsdk");
    }

    /** Logs in to the PBX and blocks until it answers; returns the login-result JSON, or null. */
    public static native String loginBySdkBlock(String ip, String userName, String pwd, int port, String udpports,
                                                int tcpport, String token, int netWorkType, String loginType);

    /** Logs in again with the cached login; the answer comes as event 1002. */
    public static native int asyncLoginWithCacheInfo(int netType);

    /** Tells the library that the network type changed. */
    public static native int networkChanged(int netType);

    /** Logs out from the PBX. */
    public static native int logoutByResult(int reason, int flag);
}
