/*
 * Maps an integer name to a URL; only mls_detail is handled, and any other value yields an empty
 * string.
 */
package com.melletec.util;

public class UrlUtil {
	
	public static final int mls_detail = 0 ;

	public static String getUrlByName(int name) {
		String url = "";
		switch (name) {
		case mls_detail:
			url = ContactConfig.getMLShareUrl();
			break;

		default:
			break;
		}
		return url;
	}
	
}
