// Stand-in for Umeng social's service factory: one service per descriptor. The static setter is for tests only.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

	public static final int NOT_SHARED = 40000;

	static int sShareResult = NOT_SHARED;

	public static UMSocialService getUMSocialService(String descriptor) {
		if (!sServices.containsKey(descriptor)) {
			sServices.put(descriptor, new UMSocialService());
		}
		return sServices.get(descriptor);
	}

	/** Test only: the status shares answer with (200 = shared); NOT_SHARED restores the default. */
	public static void setShareResult(int status) {
		sShareResult = status;
	}
}
