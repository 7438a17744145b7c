/*
 * Static factories that build a new Channel with its url and title set, and for some kinds also a
 * type or the duplicate flag. They cover custom tabs, a product's page listing, text search,
 * picture search and sales lists. The two search builders URL-encode the keyword before
 * ContactConfig builds the request URL.
 */
package com.melletec.service;

import android.content.Context;

import com.melletec.object.Channel;
import com.melletec.object.Product;
import com.melletec.util.ContactConfig;

import java.net.URLEncoder;

public class ChannelBuilder {

	public static Channel buildForCustom(String url, String title, String type) {
		Channel c = new Channel();
		c.url = url;
		c.title = title;
		c.type = type;
		return c;
	}
	
	/**
	 * The type is left unset, and the url is the product's own page URL as resolved with the given
	 * context.
	 */
	public static Channel buildForProduct(Context context,Product product) {
		Channel c = new Channel();
		c.url = product.getPageUrl(context);
		c.title = "详情页相似款";
		return c;
	}

	public static Channel buildForTextSearch(String keyword, String order, String orderBy,Context context) {
		Channel c = new Channel();
		try {
			// If encoding throws, the keyword is passed on unencoded rather than aborting the
			// build.
			keyword = URLEncoder.encode(keyword, "utf8");
		} catch (Exception e) {
		}
		c.url = ContactConfig.seachTextUrl(keyword, order, orderBy, context);
		c.title = "文本搜索结果";
		c.type = "rank";
		return c;
	}
	
	public static Channel buildFarPicSearch(String prepareId, String keyword,
			String feature, String cat, Context context) {
		Channel c = new Channel();
		try {
			keyword = URLEncoder.encode(keyword, "utf8");
		} catch (Exception e) {
		}
		//图片搜索结果可以有重复组件
		c.isExistDup = true;
		
		// Picture search results get no type, unlike text search, which is marked rank.
		c.url = ContactConfig.seachPicUrl(prepareId, keyword, feature,cat, context);
		c.title = "图片搜索结果";
		return c;
	}

	public static Channel buildForSales(String url, String title) {
		Channel c = new Channel();
		c.url = url;
		c.title = title;
		return c;
	}
}
