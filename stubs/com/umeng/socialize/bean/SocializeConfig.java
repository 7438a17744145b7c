// Stand-in for Umeng social's config: the stand-in starts no SSO screen, so no request code is one of its own.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
