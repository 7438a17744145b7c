/*
 * Stores and reads one int, one String and one Long per preference file, where the file name is
 * PREF_NAME plus a suffix chosen from TutusoConfig.getGender() at call time. Each value type has a
 * fixed key (COUNT, STR, LONG), so a later keep call of the same type overwrites the earlier value
 * in that file. A value kept under one gender is read back only while the same gender is set,
 * because the other gender maps to a different file.
 */
package com.melletec.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletec.TutusoConfig;

public class SharePreferenceUtil {
	public static final String LONG = "LONG";
	public static final String STR = "STR";
	public static final String COUNT = "count";
	/**
	 * Uses PREF_NAME+"Famale" when the gender equals TutusoConfig.Female and PREF_NAME+"Male" for
	 * any other value; commit writes synchronously and its success flag is returned.
	 */
	public static boolean keepInt(Context mContext, int count, String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		SharedPreferences.Editor e = pref.edit();
	
		e.putInt(COUNT, count);
		return e.commit();
	}

	public static int readInt(Context mContext, String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		// Returns 0 when nothing has been kept for this name and gender.
		return pref.getInt(COUNT, 0);
	}
	public static boolean keepString(Context mContext, String str, String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		SharedPreferences.Editor e = pref.edit();
	
		e.putString(STR, str);
		return e.commit();
	}
	public static String readString(Context mContext, String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		// Returns an empty string when no value is stored.
		return pref.getString(STR, "");
	
	}
	/**
	 * 保存long类型
	 * @param mContext
	 * @param mlong
	 * @param PREF_NAME
	 * @return
	 */
	public static boolean keepLong(Context mContext,Long mlong,String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		SharedPreferences.Editor e = pref.edit();
	
		// mlong is unboxed here, so passing null throws NullPointerException.
		e.putLong(LONG, mlong);
		return e.commit();
	}
	/**
	 * 获取long类型
	 * @param mContext
	 * @param PREF_NAME
	 * @return
	 */
	public static Long readLong(Context mContext,String PREF_NAME){
		SharedPreferences pref;
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Famale", Context.MODE_APPEND);
		}else{
			pref = mContext.getSharedPreferences(
					PREF_NAME+"Male", Context.MODE_APPEND);
		}
		// Returns 0 when nothing is stored; the primitive is boxed into the Long result.
		return pref.getLong(LONG, 0L);
	}
}
