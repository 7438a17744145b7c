// Stand-in for the TAE SDK's trade callback.
package com.taobao.tae.sdk.callback;

import com.taobao.tae.sdk.model.TradeResult;

public interface TradeProcessCallback {
	void onPaySuccess(TradeResult result);

	void onFailure(int code, String message);
}
