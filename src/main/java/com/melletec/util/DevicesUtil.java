/*
 * Reads device properties through Android system services: the Wi-Fi MAC address, a hashed
 * telephony device id used by ContactConfig as the sid or uid, and the default display's metrics.
 */
package com.melletec.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DevicesUtil {
    
    
	public static String getDevicesMacAddress(Context context){
		  WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   
	        WifiInfo info = wifi.getConnectionInfo();   
	        return info.getMacAddress();
	}
	/**
	 * 获得设备的imei码
	 * @param context
	 * @return
	 */
	public static String getDevicesIMEI(Context context){
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(
				Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, and then null is returned without hashing; the URL builders
		// turn that into the text "null".
		String imei = telephonyManager.getDeviceId();
		// 对imei进行md5加密
		if(imei==null)
			return null;
		else
			return MD5.GetMD5Code(imei);
	}
	/**
	 * 获得设备的分辨率
	 * @param context
	 * @return
	 */
	public static DisplayMetrics getDevicesDisplay(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		// The application context is used to get the WindowManager, and getMetrics fills dm in
		// place.
		WindowManager wm = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		return dm;
	}

}
