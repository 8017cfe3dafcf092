/*
 * Reads device and package facts. Package name and versions come from PackageInfo. It also decides
 * whether the device can place calls and whether to treat it as a tablet, using screen size and
 * telephony. A device UUID is derived from ANDROID_ID and build fields and persisted. The version
 * helpers all go through getPackageInfo and fall back to an empty string or -1 when it returns
 * null.
 */
package com.jaltalin.linkus.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;
import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * 获取包的信息，并将信息封装到PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppPackInfo", e.toString());
        }
        // Null signals a failed lookup; the name, version and code helpers check for it.
        return null;
    }

    /**
     * 检测设备是否支持sim卡和通话功能
     */
    public static boolean hasTelephony(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // 如果不支持通话功能，我们认为是一台pad
        boolean isPad = !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (isPad) {
            return false;
        }

        // 判断是否有sim卡
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True for any phone type other than NONE; SIM state itself is not read.
        boolean simCard = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (simCard) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取包名
     */
    public static String getAppName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.packageName;
    }

    /**
     * 获取版本名（versionName）
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * 获取版本号
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    public static String getDeviceUUID(Context context) {
        // Once stored under "device_uuid", the value is returned as is, so the UUID stays fixed
        // across calls.
        String uuid = (String) SPUtil.getParam(
                context, "device_uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            final String id = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);

            String androidId = id;
            // When ANDROID_ID is empty or equals the listed value, three random ints in hex
            // replace it, e.g. "1a2b" + "ff00" + "c3"; the result stays stable only because it is
            // saved below.
            if ("9774d56d682e549c".equals(id) || TextUtils.isEmpty(id)) {
                final Random random = new Random();
                androidId = Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt());
            }
            // 由设备id与设备构建信息的哈希值生成UUID
            uuid = new UUID(androidId.hashCode(), ((Build.BRAND + "/") + (Build.PRODUCT + "/") + (Build.DEVICE + "/") + (Build.ID + "/") + Build.VERSION.INCREMENTAL).hashCode()).toString();

            SPUtil.setParam(context, "device_uuid", uuid);
        }
        return  uuid;
    }

    /**
     * 获取应用程序原生的TargetSdkVersion版本
     * @param context 上下文
     * @return
     */
    public static int getTargetSdkVersion(Context context){
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.applicationInfo.targetSdkVersion;
    }

    /**
     * 判断设备是否pad
     */
    public static boolean isPad(Context context) {
        // A screen layout size class of large or above counts toward tablet.
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout
                &  Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        boolean hasTelephony = hasTelephony(context);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Computes the diagonal in inches from pixels over density. E.g. 1080x2400 at 400 dpi
        // gives 2.7 by 6.0 inches, a diagonal of about 6.58, which is below the 7-inch mark.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸

        // 如果大于large、屏幕不小于7寸或不支持通话，我们认为是一台pad
        if (isLargeScreen || screenInches >= 7.0 || !hasTelephony) {
                return true;
            } else {
                Context applicationContext = context.getApplicationContext();
                // 最小边宽度小于600dp(sw600dp，例如7寸平板)的设备不认为是pad

                if (null == applicationContext) {
                    // Without an application context the device is treated as a tablet.
                    return true;
                }

                Configuration configuration = applicationContext.getResources().getConfiguration();

                // A smallest width under 600dp means phone; 600dp or more means tablet.
                if (configuration.smallestScreenWidthDp < 600) {
                    return false;
                }

                return true;
            }

    }

}
