/*
 * Static helpers: hex-encoded HMAC-SHA1, the hex encoder that MD5 also uses, hiding the soft
 * keyboard, and closing streams or cursors without throwing.
 */
package com.melletec.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MiscUtil {

	/**
	 * HMAC-SHA1 of the text under the key, as lowercase hex.
	 */
	public static String HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		// Both the key and the text are taken as UTF-8 bytes, so the same strings give the same
		// hex on every device.
		mac.init(new SecretKeySpec(encryptKey.getBytes("UTF-8"), "HmacSHA1"));
		return toHex(mac.doFinal(encryptText.getBytes("UTF-8")));
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff makes the byte unsigned, so -1 gives "ff" and not a sign-extended
			// value; %02x pads, so 10 gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			// With nothing focused, the decor view still supplies a window token for the input
			// manager.
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				// Any failure while closing is swallowed, so these are fit for finally blocks.
				c.close();
			} catch (Exception e) {
			}
		}
	}

	public static void close(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
