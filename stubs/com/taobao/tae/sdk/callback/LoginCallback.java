// Stand-in for the TAE SDK's login callback.
package com.taobao.tae.sdk.callback;

public interface LoginCallback {
	void onFailure(int code, String message);
}
