/*
 * Static helpers that read connectivity state and local addresses, keeping no state between calls.
 * Each type check asks ConnectivityManager for the active network afresh, getNetWorkType combines
 * those checks into a numeric code, getLocalIp picks an IPv4 address and getAllByName logs DNS
 * results from a background thread.
 */
package com.jaltalin.linkus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltalin.linkus.service.log.LogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetWorkUtil {

    /**
     * True only when an active network exists and reports connected; with no active network it
     * returns false.
     */
    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        assert manager != null;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Compares only the type of the active network, not whether it is connected; no active network
     * gives false.
     */
    public static boolean isMobile(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        assert manager != null;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Same shape as isMobile, for the Ethernet type.
     */
    public static boolean isEthernet(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connManager != null;
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * 获取当前网络类型
     */
    public static int getNetWorkType(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        assert manager != null;
        NetworkInfo info = manager.getActiveNetworkInfo();

        // Codes: 3 Wi-Fi, 2 mobile, 4 Ethernet, 5 anything else, including no active network.
        // Example: on Ethernet the first two tests fail and 4 is returned. Each helper queries
        // again, so a network change between the queries can shift the answer.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            LogUtil.w("getNetWorkType wifi");
            return 3;
        } else if (isMobile(mContext)) {
            LogUtil.w("getNetWorkType Mobile");
            return 2;
        } else if (isEthernet(mContext)) {
            LogUtil.w("getNetWorkType ethernet");
            return 4;
        }
        LogUtil.w("getNetWorkType others");
        return 5;
    }

    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        LogUtil.i("inetAddress.getHostAddress()=%s", inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.i("getLocalIp Exception=%s:", e.toString());
        }
        return "127.0.0.1";
    }

    /**
     * The lookup runs on a new thread so the caller is not blocked by DNS. The method returns at
     * once, gives nothing back, and only logs each resolved address; a failed lookup is logged as
     * an error.
     */
    public static void getAllByName(final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress[] inetAddresses = java.net.InetAddress.getAllByName(host);
                    if (null != inetAddresses && inetAddresses.length > 0) {
                        for (int i = 0, length = inetAddresses.length; i < length; i++) {
                            LogUtil.w("getAllByName:%s", inetAddresses[i].toString());
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    LogUtil.e(e, "getAllByName");
                }

            }
        }).start();

    }
}
