/*
 * Builds the server URLs the app requests, mostly by joining the host from
 * TutusoConfig.getHttpHostName() with a path, query parameters and a device id. The sid or uid
 * parameter comes from DevicesUtil.getDevicesIMEI(context), so it is a hashed id, and it becomes
 * the text "null" when no device id is available. Only autoCompleteUrl URL-encodes its input;
 * every other argument is inserted as given. Quality suffixes, the gender and the face-mode switch
 * are also read from TutusoConfig. getPageUrl, getPageUrlIEMI, getChangeFaceUrl and
 * getChangeMaskUrl do not use this host.
 */
package com.melletec.util;

import android.content.Context;

import com.melletec.TutusoConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactConfig {
    public static String hostName;

    public static void setHostName(String hostname){
        hostName = hostname;
    }
    /**
     * The host is read from TutusoConfig on every call, so a change there affects every URL built
     * afterwards.
     */
    public static String getHostName(){
    	return TutusoConfig.getHttpHostName();
    }
    public static String getMainTabUrl(Context context){
    	return getHostName()+"/best/main?v=2.0.0"+"&sid="+DevicesUtil.getDevicesIMEI(context);
    }
    public static String addHostName(Context context,String basePart,String timeStamp){
    	// basePart first passes through StringUtil.replaceImei with the context, and timeStamp is
    	// appended directly after it, so the caller must supply any separator before the
    	// timestamp.
    	return getHostName()+StringUtil.replaceImei(basePart,context)+timeStamp;
    }
    public static String seachTextUrl(String KEYWORDS,String sort,String desc,Context context){
    	 // The quality suffix follows desc with nothing in between, so any '&' has to come from
    	 // the suffix. For example, desc "1" produces "...&desc=1" followed immediately by the
    	 // suffix and then "&sid=".
    	 return String.format("%s/s?type=json&mobile=android&keyword=%s&sort=%s&desc=%s%s&sid=%s", getHostName(),KEYWORDS,sort,desc, TutusoConfig.getTxtSearchQualitySuffixUrl(), DevicesUtil.getDevicesIMEI(context));
    }

    /**
     * Parameter mapping: prepareId fills id and features fills feature.
     */
    public static String seachPicUrl(String prepareId,String KEYWORDS,String features,String cat,Context context){
    	// KEYWORDS, features and cat go in unencoded, and detail=1 is always added.
    	return String.format("%s/s?id=%s&keyword=%s&detail=1&feature=%s&cat=%s&type=json&mobile=android&sid=%s"
                ,getHostName(),prepareId,KEYWORDS,features,cat,  DevicesUtil.getDevicesIMEI(context));
    }
    public static String getBuyUrlByTBid(String id){
        // For example, id "123" gives host + "/go?id=123".
        return getHostName()+"/go?id="+id;
    }

    public static String getBuyUrlByURL(String url){
        return getHostName()+"/go?url="+url;
    }
    public static String getPageUrl(String urlPrefix,String detailUrl,Object KEYWORDS){
        // urlPrefix and detailUrl are joined with no separator, and keyword starts with '&', so
        // together they must already form a path with its query begun. KEYWORDS is an Object, so
        // %s inserts its toString() text, or "null" for null.
        return String.format("%s%s&keyword=%s&detail=1&type=json&thumb=1&mobile=android%s",urlPrefix,detailUrl,KEYWORDS,TutusoConfig.getSimilarQualitySuffixUrl());
    }
    public static String getPageUrlIEMI(String urlPrefix,String detailUrl,Object KEYWORDS,Context context){
        // This is the same string as getPageUrl, plus the device id as sid.
        return String.format("%s%s&keyword=%s&detail=1&type=json&thumb=1&mobile=android%s&sid=%s",urlPrefix,detailUrl,KEYWORDS,TutusoConfig.getSimilarQualitySuffixUrl(),DevicesUtil.getDevicesIMEI(context));
    }
    public static String getMLShareUrl(){
        return getHostName()+"/s?detailUrl=http://www.meilishuo.com/share/";
    }

    public static String getSearchPicImgUrl(String filename,Context context){
        // ".jpg" is appended to filename, so "abc" becomes "/mask_img/abc.jpg?sid=...".
        return getHostName()+"/mask_img/"+filename+".jpg?sid="+DevicesUtil.getDevicesIMEI(context);
    }
    /**
     * 登陆url
     * @param context
     * @return
     */
    public static String getLoginUrl(Context context){
    	return getHostName()+"/login"+ "?sid=" + DevicesUtil.getDevicesIMEI(context);
    }
    /**
     * 注册页面
     * @param context
     * @return
     */
    public static String getRegistUrl(Context context){
    	return getHostName()+"/reg"+  "?sid=" + DevicesUtil.getDevicesIMEI(context);
    }
    /**
     * 添加收藏的　地址
     */
    public static String addFavUrl(Context context){ 
    	return getHostName()+"/fav/add" + "?sid=" +DevicesUtil.getDevicesIMEI(context);
    } 
    /**
     * 删除收藏的　地址
     */
    public static String removeFavUrl(Context context){ 
    	return getHostName()+"/fav/remove"+ "?sid=" +DevicesUtil.getDevicesIMEI(context);
    } 
    /**
     * 获得收藏列表 
     * /fav/list     [type=json]
     * @return
     */
    public static String getFavListUrl(Context context){
    	return getHostName()+"/fav/list?type=json&sid="+DevicesUtil.getDevicesIMEI(context);
    }
	/**
	 * 根据id判断是否收藏
	 * @param productId
	 * @return
	 */
    public static String isFavByIdUrl(int productId,Context context){
    	return getHostName()+"/fav/isFav?itemId="+productId+ "&sid="+DevicesUtil.getDevicesIMEI(context);
    }
    
	/**
	 * 自动搜索的URL
	 */
	public static String autoCompleteUrl(String idString,Context context) {
		// Only this builder encodes its input: "a b" becomes "a+b". The method returns null only
		// if the encoding exception is thrown, and every Java platform must support UTF-8.
		String url = null;
		try {
			url = getHostName() + "/keyword/autocomplete?keyword="
					+ URLEncoder.encode(idString, "utf-8")
					+"&sid=" + DevicesUtil.getDevicesIMEI(context);
		} catch (UnsupportedEncodingException e) {
		}
		return url;
	}
	/**
	 * 标签（分享，今季新品）
	 */
	public static String getTabTimeUrl(Context context){
		 return getHostName()+"/best/list/time?type=json" + "&sid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 标签（限量）
	 */
	public static String getTabSaleUrl(Context context){
		 // This is the same endpoint as getTabTimeUrl with salelimit=50 added.
		 return getHostName()+"/best/list/time?type=json&salelimit=50" + "&sid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 标签(按分类)
	 */
	public static String getTabTypeUrl(Context context){
		 return getHostName()+"/look?type=json"+"&sid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 标签(排行)
	 */
	public static String getTabRankUrl(Context context){ 
		 // This is the same endpoint again, with salelimit=0 and ranklimit=16 added.
		 return getHostName()+"/best/list/time?type=json&salelimit=0&ranklimit=16" + "&sid=" + DevicesUtil.getDevicesIMEI(context); 
	}
	 /**
     * 专题网址
     */
    public static String getTabFeatureUrl(Context context){
        return getHostName()+"/topic/list?type=json" + "&sid=" + DevicesUtil.getDevicesIMEI(context);
    };
	/**
	 * 标签(为你推荐)
	 */
	public static String getTabRecommendUrl(Context context){
		// This builder and the next two send the device id as uid instead of sid.
		return getHostName()+"/best/list/recommend?type=json&uid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 标签（搜索相似）
	 */
	public static String getTabSimdUrl(Context context){
		return getHostName()+"/rec/list/sim?type=json&uid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 标签（猜你喜欢）
	 */
	public static String getTabCfdUrl(Context context){
		return getHostName()+"/rec/list/cf?type=json&uid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 获取描述文本
	 * @param tbid
	 * @return
	 */
	public static String getProductDescUrl(String tbid,Context context){
		return String.format("%s/detail/itemDesc?id=%s&sid=%s", getHostName(), tbid, DevicesUtil.getDevicesIMEI(context));
	}
	/**
	 * 获取评论等级
	 * @param tbid
	 * @return
	 */
	public static String getRateInfoUrl(String tbid,Context context){		
		// The first page is always requested.
		return String.format("%s/detail/rateInfo?id=%s&page=1&sid=%s", getHostName(), tbid, DevicesUtil.getDevicesIMEI(context));
	}
	/**
	 * 应用下载页面
	 */
	public static String getAppPageUrl(){
		return getHostName()+"/app";
	}
	/**
	 * 换脸搜索解析json接口
	 */
	public static String getSeachFaceJsonUrl(String key,Context context){
		return getHostName()+"/s?id="+key+"&feature=face&type=json&mobile=android" + "&sid=" + DevicesUtil.getDevicesIMEI(context);
	}
	/**
	 * 准备页面Url（换脸模式下为上传分享页面）
	 */
	public static String getPrepareUrl(Context context){
		// The face-mode switch is read at call time, so the returned path follows its current
		// value.
		if(TutusoConfig.isChangeFace){
			return getHostName()+"/face/uploadShare"+ "?sid=" + DevicesUtil.getDevicesIMEI(context);
		}else{
			return getHostName()+"/prepare"+ "?sid=" + DevicesUtil.getDevicesIMEI(context);
		}
	}
	/**
	 * 选择购买页面
	 * @param imageId
	 * @return
	 */
	public static String getChooseUrl(int imageId,int productId,Context context){
		return getHostName()+"/buy?imageId="+imageId+"&productId="+productId+ "&sid=" + DevicesUtil.getDevicesIMEI(context);
	}
	
	public static String getChangeFaceUrl(String filename,int productId,Context context){
		String faceUrl;
		// The male setting adds "&product=1"; every other gender value gets the URL without it.
		if(TutusoConfig.getGender()==TutusoConfig.Male){
			faceUrl = "http://face.example/face_det/"+productId+"?sid="+DevicesUtil.getDevicesIMEI(context)+"&product=1";
		}else{
			faceUrl = "http://face.example/face_det/"+productId+"?sid="+DevicesUtil.getDevicesIMEI(context);
		}
		return faceUrl;
	}
	public static String getChangeMaskUrl(String url,Context context){
		// url is appended directly to the fixed host, so it has to begin with '/'.
		return "http://face.example"+url+"?sid="+DevicesUtil.getDevicesIMEI(context);
	}
	/**
     * 获取分享状态
     * @param KEYWORDS
     * @param context
     * @return
     */
    public static String getShareStateUrl(String KEYWORDS,Context context){
        // KEYWORDS is inserted unencoded as the name parameter; the same holds in
        // getSetShareStateUrl.
        return getHostName()+"/face/sharedStatus?name="+KEYWORDS+"&sid="+DevicesUtil.getDevicesIMEI(context);
    }
    /**
     * 设置分享状态
     * @param KEYWORDS
     * @param context
     * @return
     */
    public static String getSetShareStateUrl(String KEYWORDS,Context context){
		return getHostName()+"/face/sharedConfirm?name="+KEYWORDS+"&sid="+DevicesUtil.getDevicesIMEI(context);
	}
    /**
     * 获取轮播广告的地址
     * @return
     */
    public static String getBannerDataUrl(){
    	return getHostName()+"/banner/list";
    }
    /**
     * 根据标题获取对应的商品列表
     * @param title
     * @return
     */
    public static String getSalesDataUrl(String title){
    	// title is used as a path appended directly to the host, not as display text.
    	return getHostName()+title;
    }
    /**
     * 分享后解锁及上传用户信息的请求
     * @return
     */
    public static String getShareDeblockUrl(){
    	return getHostName()+"/face/pageLink?img=default";
    }
    public static String getUploadUserInfoUrl(){
    	return getHostName()+"/face/prize";
    }
    
    public static String getUploadImgToWebUrl(String path,Context context){
    	return getHostName()+path;
    }
}
