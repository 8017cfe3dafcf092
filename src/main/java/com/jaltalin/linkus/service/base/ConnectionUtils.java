/*
 * SIP registration state shared by the SDK: the time of the last successful registration (0 while
 * not registered), the time of the last registration attempt, which gates a new attempt, and the
 * last local IP seen by the network-change handlers.
 */
package com.jaltalin.linkus.service.base;

public class ConnectionUtils {
    /**
     * A new registration is sent at most once in this many milliseconds, so the bursts of requests
     * that follow a login, a reconnect or a network change give one REGISTER.
     */
    public static final long REGISTER_INTERVAL = 1000L;

    private static volatile long registerTime;
    private static volatile long registerIntervalTime;
    private static volatile String lastIp;

    /**
     * Clearing the register time (unregister, failure, network change, retry) also opens the
     * interval gate, so the registration that follows is sent.
     */
    public static void setRegisterTime(long time) {
        registerTime = time;
        if (time == 0) {
            registerIntervalTime = 0;
        }
    }

    /**
     * 是否已注册
     */
    public static boolean isRegister() {
        return registerTime > 0;
    }

    /**
     * A logged-in account may register once the interval since the last attempt has passed.
     */
    public static boolean canRegister(boolean isLogin) {
        return isLogin && System.currentTimeMillis() - registerIntervalTime >= REGISTER_INTERVAL;
    }

    public static void setRegisterIntervalTime(long time) {
        registerIntervalTime = time;
    }

    public static String getLastIp() {
        return lastIp;
    }

    public static void setLastIp(String ip) {
        lastIp = ip;
    }
}
