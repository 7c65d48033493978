/*
 * Static helpers that read the current time, the OS release string and the active network's type
 * from ConnectivityManager.
 */
package com.dc.statistic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 
 * 通用工具类
 * 
 */
public class CommonUtil {

	/**
	 * 当前时间毫秒数
	 */
	public static String getSystemTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 当前网络类型名，无网络时为null
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// getTypeName gives the connection's name, such as WIFI or MOBILE.
		return info == null ? null : info.getTypeName();
	}

	/**
	 * wifi、2g或3g，无网络时为null
	 */
	public static String getNetworkTypeWIFI2G3G(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null) {
			return null;
		}
		// Wi-Fi is checked first because the subtype is used only to tell mobile generations
		// apart.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// The five listed subtypes count as 2g; any other value, including LTE or an unknown
		// subtype, is reported as 3g.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		default:
			return "3g";
		}
	}

	/**
	 * Shared by both network helpers; a null result means no active network, which each helper
	 * turns into a null type.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
