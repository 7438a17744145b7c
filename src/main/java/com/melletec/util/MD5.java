package com.melletec.util;

import java.security.MessageDigest;

/**
 * MD5 of a string as 32 lowercase hex digits (UTF-8 bytes).
 */
public class MD5 {

	public static String GetMD5Code(String strObj) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return MiscUtil.toHex(md.digest(strObj.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
