package com.melletec.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StringUtil {
	
	/**
	 * 
	 * @Description:要替换的字符串中含有oldStr字符串就替换newStr
	 * @param replaceStr 要替换的字符串
	 * @param oldStr 原来字符串
	 * @param newStr 替换后的字符串 
	 * @return String
	 */
	public static String replaceStr(String replaceStr, String oldStr, String newStr) { 
		// Replaces every occurrence. When oldStr is absent, the same string is returned unchanged.
		if(replaceStr.contains(oldStr))
			return replaceStr.replace(oldStr, newStr);
		return replaceStr;
	}

	/**
	 * 
	 * @Description:替换url 字符串中的IMEI 替换uid为IMEI
	 * @param url 要替换的字符串
	 * @param context 上下文
	 * @return String
	 */
	public static String replaceImei(String url,Context context) { 
		// Without an IMEI, only the exact text "uid={{imei}}" is removed. A placeholder in any
		// other form stays in the URL.
		if(url.contains("{{imei}}")){
			if(DevicesUtil.getDevicesIMEI(context)!=null){
				url = url.replace("{{imei}}",DevicesUtil.getDevicesIMEI(context));
			}else{
				url = url.replace("uid={{imei}}","");
			}
		}
		return url;
	}

	public static String getSDPath() {
		// 得到当前外部存储设备的目录（/SDCARD）
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		Log.i("CameraActivity", "sdDir = " + sdDir);
		return sdDir != null ? sdDir.toString() : null;
	}

	/**
	 * 拆分maskLoc信息
	 */
	public static String[] getMaskLoction(String maskLoc){
		// Trailing empty fields are dropped, so "1,2,," gives ["1","2"].
		return maskLoc.split(",");
		
	}
}
