/*
 * Opens an item-detail screen through TaeSDK for a product id, falling back to a normal redirect
 * when the item lookup fails. initCallerActivity must run first, because login, both
 * showTaokeDetail variants and the fallback all use the stored Activity. The four-argument
 * showTaokeDetail saves its arguments in fields and starts an ItemInfoAsyncTask, which calls
 * getItemInfo off the main thread to fetch the item's JSON. On success onPostExecute passes the
 * open id and item type to the two-argument showTaokeDetail. On failure it records an event
 * through UmengStatisticsUrl and hands the saved fields to TaobaoStrategy.redirectNormal.
 */
package com.melletec.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taobao.tae.sdk.TaeSDK;
import com.taobao.tae.sdk.callback.InitResultCallback;
import com.taobao.tae.sdk.callback.LoginCallback;
import com.taobao.tae.sdk.callback.TradeProcessCallback;
import com.taobao.tae.sdk.model.TaokeParams;
import com.taobao.tae.sdk.webview.TaeWebViewUiSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BaiChuan {
	/**
	 * These four fields hold the arguments of the latest four-argument showTaokeDetail call.
	 * onPostExecute reads them later, so a second call made before a task finishes replaces the
	 * values that the earlier task falls back with.
	 */
	private String tbId;
	private String buyUrl;
	private Boolean isTaobao;
	Activity activity;
	private String pid;
	TradeProcessCallback tradeProcessCallback;
	/**
	 * The single %s in this template is filled with the item id by getItemInfo.
	 */
	private String URLTemplate ;
	public BaiChuan(){
		pid = "YOUR_TAOKE_PID";
		URLTemplate="https://items.example/getiteminfo?itemid=%s";
	}
	/**
	 * 初始化调用的Activity
	 */
	public void initCallerActivity(Activity activity){
		this.activity = activity;
	}
	/**
	 * 初始化阿里百川插件
	 * @param context
	 * @param callback
	 */
	public void init(Context context,InitResultCallback callback){
		// 设置环境，并进行初始化。
		TaeSDK.setEnvIndex(1);
		TaeSDK.asyncInit(context,callback);
	};
	/**
	 * 淘宝账号登录
	 * @param loginCallback
	 */
	public void login(LoginCallback loginCallback){
		TaeSDK.showLogin(activity,loginCallback);
	};
	/**
	 * 获得openiid和是否是淘宝商城 information
	 * @param IRI
	 * @return
	 */
	private ItemInfo getItemInfo(String IRI) throws Exception{
			// The id is formatted in as given, so an id of "123" simply replaces the %s.
			URL  url= new URL(String.format(URLTemplate, IRI));
			  HttpURLConnection httpConn=(HttpURLConnection) url.openConnection();  
            InputStreamReader in = new InputStreamReader(
            httpConn.getInputStream());  
			final StringBuilder builder = new StringBuilder();
			final BufferedReader reader = new BufferedReader(in);
			// The first line is appended before the loop and every later line gets a separator in
			// front, so lines "a" and "b" become "a", separator, "b" with no trailing separator;
			// an empty body appends the text "null".
			String line = reader.readLine();
			builder.append(line);
			while ((line = reader.readLine()) != null) {
				builder.append(System.getProperty("line.separator")).append(
						line);
			}
			reader.close();
			httpConn.disconnect();
			String jsonStr=builder.toString();
			JSONTokener jsonTokener=new JSONTokener(jsonStr);
			// A body that is not a JSON object makes this cast throw, and a missing
			// "open_auction_iid" or "mall" key makes the getters throw; each of these reaches
			// doInBackground's catch and becomes a null result.
			JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
			ItemInfo itemInfo=new ItemInfo();
			String openId=jsonObject.getString("open_auction_iid");
			boolean isMall=jsonObject.getBoolean("mall");
			
			itemInfo.setOpenId(openId);
			
			// "mall" true gives item type 2 and false gives 1; this value goes to
			// showTaokeItemDetail as itemType.
			int itemType=isMall?2:1;
			itemInfo.setItemType(itemType);
			return itemInfo;
	}
	/**
	 * 打开淘宝客详情
	 * @param tbId
	 * @param buyUrl
	 * @param isTaobao
	 * @param tradeProcessCallback
	 */
	public void showTaokeDetail(String tbId,String buyUrl,Boolean isTaobao,TradeProcessCallback tradeProcessCallback){
		this.tbId = tbId;
		this.buyUrl = buyUrl;
		this.isTaobao = isTaobao;
		this.tradeProcessCallback = tradeProcessCallback;
	   // An AsyncTask instance can be executed only once, so each call creates a new task.
	   ItemInfoAsyncTask infoAsyncTask=new ItemInfoAsyncTask();
	   infoAsyncTask.execute(tbId);	
	}; 
	
	/**
	 * 打开淘宝客详情
	 * @param openId
	 * @param itemType
	 */
	public void showTaokeDetail(String openId,int itemType){
		 // This reads the activity and tradeProcessCallback fields, so it depends on
		 // initCallerActivity and on an earlier four-argument call having stored the callback.
		 TaeWebViewUiSettings webViewUiSettings = new TaeWebViewUiSettings();
		    webViewUiSettings.title = "";
		    TaokeParams taokeParams=new TaokeParams();
		    taokeParams.pid=pid;
		    TaeSDK.showTaokeItemDetail(activity, tradeProcessCallback, webViewUiSettings,
		    		openId, itemType, null, taokeParams);
	}
	private class ItemInfoAsyncTask extends AsyncTask<String, Void, ItemInfo>{

		@Override
		protected ItemInfo doInBackground(String... params) {
			ItemInfo itemInfo=null;
			// Catching every Exception here turns any network or parsing failure into a null
			// result, which selects the fallback branch in onPostExecute.
			try {
				itemInfo=getItemInfo(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return itemInfo;
		}
		@Override
		protected void onPostExecute(ItemInfo itemInfo) {
			super.onPostExecute(itemInfo);
			// onPostExecute runs on the main thread, so both branches can open UI from here.
			if(null!=itemInfo){
				Log.i("BaiChuan", "ItemInfoAsyncTask");
				showTaokeDetail(itemInfo.getOpenId(), itemInfo.getItemType());
			}else{
				UmengStatisticsUrl.recordBaiChuan(activity,"获得ItemInfo失败");
				TaobaoStrategy.redirectNormal(activity, tbId, buyUrl, isTaobao);
			}
		}
	}
	/**
	 * ItemInfo carries the result of getItemInfo; its isMall field holds the item type, either 1
	 * or 2, as set there.
	 */
	private class ItemInfo{
		private String openId;
		private int isMall;
		public String getOpenId() {
			return openId;
		}

		public void setOpenId(String openId) {
			this.openId = openId;
		}

		public int getItemType() {
			return isMall;
		}

		public void setItemType(int itemType) {
			this.isMall = itemType;
		}

		
		
	}
	
}
