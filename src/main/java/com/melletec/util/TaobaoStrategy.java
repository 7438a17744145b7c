/*
 * Sends the user from a product to a purchase screen. redirect first fires an asynchronous request
 * recording the chosen image and product, then initializes BaiChuan and, on success, shows the
 * item detail through it; on initialization failure it reports the error to analytics and falls
 * back to redirectNormal. redirectNormal tries to open the item in an external app by deep link
 * and, if starting that activity throws, opens buyUrl in WebViewActivity instead.
 */
package com.melletec.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.taobao.tae.sdk.callback.InitResultCallback;
import com.taobao.tae.sdk.callback.TradeProcessCallback;
import com.taobao.tae.sdk.model.TradeResult;
import com.umeng.analytics.MobclickAgent;
import com.melletec.activity.WebViewActivity;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.service.SpiceGetRequest;
import com.melletec.service.UserService;

public class TaobaoStrategy {

	public static void redirectNormal(Activity activity, String tbId,
			String buyUrl, Boolean isTaobao) {
		try {
			String requestString = "itaobao://a.m.taobao.com/i{tbId}.htm";
			// tbId fills the placeholder in the template; if no installed app handles the intent,
			// startActivity throws and the catch below switches to the web view.
			Uri uri = Uri.parse(requestString.replace("{tbId}", tbId));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
		} catch (Exception e) {
			WebViewActivity.startActiviy(activity, buyUrl,
					isTaobao);
		}
	}

	public static void redirect(final TutusoBaseFragmentActivity activity,
			final String tbId, final String buyUrl, final Boolean isTaobao,
			int imageId, int productId, final String openId) {
		// 记录用户的选择

		SpiceGetRequest request = new SpiceGetRequest(
				ContactConfig.getChooseUrl(imageId, productId,
				activity));
		// The session cookie is attached only when one exists; the request runs with a null
		// listener, so its result is not used here.
		if (UserService.sidCookie != null)
			request.setCookie(UserService.sidCookie);
		activity.getSpiceManager().execute(request, null);

		final BaiChuan baiChuan = new BaiChuan();
		baiChuan.initCallerActivity(activity);
		Log.i("TaobaoStrategy", "redirect");
		baiChuan.init(activity, new InitResultCallback() {

			@Override
			public void onFailure(int code, String message) {
				UmengStatisticsUrl.recordBaiChuan(activity, "百川初始化错误");
				MobclickAgent.reportError(activity, "百川初始化错误："
						+ String.valueOf(code) + " " + message);
				redirectNormal(activity, tbId, buyUrl, isTaobao);
			}

			@Override
			public void onSuccess() {
				// With an openId the detail is shown by that id, passing 2 when isTaobao is true
				// and 1 otherwise; without one, tbId and buyUrl are used with a callback that
				// tracks the trade.
				if (openId != null)
					baiChuan.showTaokeDetail(openId,
							(isTaobao) ? 2 : 1);
				else
					baiChuan.showTaokeDetail(tbId, buyUrl, isTaobao,
							new TradeProcessCallback() {

								@Override
								public void onFailure(int code, String message) {
									// A failure whose message is USER_CANCEL is not recorded or
									// reported as an error.
									if (message.compareTo("USER_CANCEL") != 0) {
										UmengStatisticsUrl.recordBaiChuan(
												activity, "百川交易错误");
										MobclickAgent.reportError(activity,
												"百川交易错误："
														+ String.valueOf(code)
														+ " " + message);
									}
								}

								@Override
								public void onPaySuccess(TradeResult result) {
									UmengStatisticsUrl.recordBaiChuan(activity,
											"购买成功");
								}

							});

			}

		});
	}
}
