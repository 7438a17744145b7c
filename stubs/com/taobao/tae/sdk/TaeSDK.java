// Stand-in for the Taobao TAE trade SDK (a billing stand-in): init succeeds; it records what it was
// asked to show (lastItemId, lastItemType) and answers unpaid.
package com.taobao.tae.sdk;

import android.app.Activity;
import android.content.Context;

import com.taobao.tae.sdk.callback.InitResultCallback;
import com.taobao.tae.sdk.callback.LoginCallback;
import com.taobao.tae.sdk.callback.TradeProcessCallback;
import com.taobao.tae.sdk.model.TaokeParams;
import com.taobao.tae.sdk.webview.TaeWebViewUiSettings;

import java.util.Map;

public class TaeSDK {

	public static final int NOT_PAID = 10010;

	public static String lastItemId;
	public static int lastItemType;

	public static void setEnvIndex(int index) {
	}

	public static void asyncInit(Context context, InitResultCallback callback) {
		if (callback != null) {
			callback.onSuccess();
		}
	}

	public static void showLogin(Activity activity, LoginCallback callback) {
		if (callback != null) {
			callback.onFailure(NOT_PAID, "未登录");
		}
	}

	public static void showTaokeItemDetail(Activity activity, TradeProcessCallback callback,
			TaeWebViewUiSettings settings, String itemId, int itemType, Map<String, String> exParams,
			TaokeParams taokeParams) {
		lastItemId = itemId;
		lastItemType = itemType;
		if (callback != null) {
			callback.onFailure(NOT_PAID, "未支付");
		}
	}
}
