// Stand-in for the TAE SDK's activity-result hook: the stand-in starts no screen, so it handles nothing.
package com.taobao.tae.sdk.callback;

import android.content.Intent;

public class CallbackContext {

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
