/*
 * Static helpers for device and data handling. Vendor checks read Build.MANUFACTURER and also
 * decide which bold typeface to use. Other helpers check whether the build is debuggable, pass a
 * notification's extras to the call manager, divide floats with rounding, deep-copy objects
 * through Java serialization, and provide a thread factory that numbers thread names.
 */
package com.jaltalin.linkus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.log.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {


	public static boolean isListNotEmpty(List list) {
		return list != null && list.size() > 0;
	}

	/**
	 * 获取apk打包编译类型
	 * @param context
	 * @return
	 */
	public static boolean isApkInDebug(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			// Reads the debuggable flag from ApplicationInfo; any exception counts as not debug.
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断系统是否是Huawei系统
	 *
	 * @return
	 */
	public static boolean isHuawei(){
		// Both brand strings count as this vendor, compared ignoring case.
		if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")||Build.MANUFACTURER.equalsIgnoreCase("HONOR")){
			return true;
		}else
			return false;

	}

	/**
	 * 判断系统是否是Xiaomi系统
	 *
	 * @return
	 */
	public static boolean isXiaomi(){
		return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");

	}

	public static boolean isMeizu() {
		return Build.MANUFACTURER.equalsIgnoreCase("meizu");
	}

	public static boolean isOppo() {
		return Build.MANUFACTURER.equalsIgnoreCase("Oppo");
	}

	public static boolean isVivo() {
		return Build.MANUFACTURER.equalsIgnoreCase("vivo");
	}

	public static Typeface getBoldTypeface() {
		// Huawei and Meizu get bold medium sans-serif, vivo the default bold face, and all others
		// the medium family at normal style.
		if(isHuawei() || isMeizu()){
			return Typeface.create("sans-serif-medium", Typeface.BOLD);
		}else if (isVivo()) {
			return Typeface.defaultFromStyle(Typeface.BOLD);
		} else {
			return Typeface.create("sans-serif-medium", Typeface.NORMAL);
		}
	}

	public static boolean isNotifyClick(Context context, Intent intent) {
		BaseBundle bundle = intent.getExtras();
		if (null != bundle) {
			LogUtil.w("supportNotifyClick bundle is not null");
			String title = bundle.getString("title");
			// Extras without a non-empty title are not treated as a notification click.
			if (TextUtils.isEmpty(title))
				return false;
			JSONObject object = new JSONObject();
			// Every extra is copied as is; a value JSONObject rejects is skipped and the other
			// keys still go through.
			for(String key : bundle.keySet()){
				Object objVal = bundle.get(key);
				try {
					object.put(key, objVal);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			YlsCallManager.getInstance().handlerPushMessage(context, object);
			return true;
		}
		return false;
	}


	//div计算
	public static float divide(float f1, float f2, int scale) {
		// A zero divisor returns 1 instead of dividing; a zero dividend divides to 0.
		if(f2 == 0)
			return 1;

		// BigDecimal(float) keeps the exact binary value, e.g. 0.1f is slightly above 0.1;
		// rounding half-up to scale hides this, so divide(1, 3, 2) gives 0.33.
		BigDecimal bg1 = new BigDecimal(f1);
		BigDecimal bg2 = new BigDecimal(f2);
		return bg1.divide(bg2, scale, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * 对象深拷贝
	 * @param src
	 * @return
	 */
	public static Object deepClone(Object src) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream objectOut = null;
		if(null != src){
			try {
				objectOut = new ObjectOutputStream(byteOut);
				objectOut.writeObject(src);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
				ObjectInputStream objectIn = new ObjectInputStream(byteIn);
				// The whole object graph must be Serializable; the copy shares no references with
				// src.
				return objectIn.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (objectOut != null) {
						objectOut.close();
					}
					byteOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for null input or when serialization fails, so the caller then gets the same
		// object back, not a copy.
		return src;
	}

	public static class TaskThreadFactory implements ThreadFactory {
		public final AtomicInteger threadNumber = new AtomicInteger(1);
		public final String namePrefix;
		public TaskThreadFactory(String namePrefix) {
			// Thread names read prefix, " # ", then a counter starting at 1, e.g. "pool # 1".
			this.namePrefix = namePrefix + " # ";
		}

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, namePrefix + threadNumber.getAndIncrement());
		}
	}

}
