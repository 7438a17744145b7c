/*
 * Sends analytics events through MobclickAgent.onEvent. Most methods send the same text label
 * twice: once under a gender-specific event ID, prefixed female_ when TutusoConfig.getGender()
 * equals TutusoConfig.Female and male_ otherwise, and once under the unprefixed ID, so totals and
 * per-gender splits can be read separately. recordUserGender and recordUserGenderDay instead send
 * a single event whose label is the gender itself, while recordBaiChuan and recordBanner send only
 * one unprefixed event.
 */
package com.melletec.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.melletec.TutusoConfig;

public class UmengStatisticsUrl{

	/**
	 * 站内搜索底部来源
	 * @param activity
	 * @param text
	 */
	public static void recordDetailSource(Context activity,String text) {
		// Any gender value other than TutusoConfig.Female falls into the male_ branch.
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_detail_source", text);	
		}else{
			MobclickAgent.onEvent(activity, "male_click_detail_source", text);		
		}
		// This unprefixed event is sent after the gender branch on every call, so each call
		// produces exactly two events.
		MobclickAgent.onEvent(activity, "click_detail_source", text);		

	}
	/**
	 * 站内搜索商品详情页
	 * @param activity
	 * @param text
	 */
	public static void recordDetail(Context activity,String text) {
		// Same two-event shape as recordDetailSource; only the stem changes, so click_detail is
		// sent together with either female_click_detail or male_click_detail.
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_detail", text);		
		}else{
			MobclickAgent.onEvent(activity, "male_click_detail", text);		
		}
		MobclickAgent.onEvent(activity, "click_detail", text);		

	}
	/**
	 * 图单首页点击量
	 * @param activity
	 * @param text
	 */
	public static void recordMainList(Context activity,String text) {
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_main_list", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_main_list", text);		
		}
		MobclickAgent.onEvent(activity, "click_main_list", text);		

	}

	
	/**
	 * 首页
	 * @param activity
	 * @param text
	 */
	public static void recordTab(Context activity,String text) {
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_tab", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_tab", text);		
		}
		MobclickAgent.onEvent(activity, "click_tab", text);		

	}

	
	/**
	 * 点击搜索框
	 * @param activity
	 * @param text
	 */
	public static void recordPressSearch(Context activity,String text) {
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_pressSearch", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_pressSearch", text);		
		}
		MobclickAgent.onEvent(activity, "click_pressSearch", text);		

	}


	/**
	 * 搜索用户量
	 * @param activity
	 * @param text
	 */
	public static void recordSearch(Context activity,String text) {
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_search", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_search", text);		
		}
		MobclickAgent.onEvent(activity, "click_search", text);		

	}
	/**
	 * 点击比较价格
	 * @param activity
	 * @param text
	 */
	public static void recordComparePrice(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_compare_price", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_compare_price", text);		
		}
		MobclickAgent.onEvent(activity, "click_compare_price", text);		

	}

	/**
	 * 点击搜索排行榜
	 * @param activity
	 * @param text
	 */
	public static void recordTextSearchRank(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_textsearch_rank", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_textsearch_rank", text);		
		}
		MobclickAgent.onEvent(activity, "click_textsearch_rank", text);		

	}
	
	
	/**
	 * 点击推送统计
	 * @param activity
	 * @param text
	 */
	public static void recordPush(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_push", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_push", text);		
		}
		MobclickAgent.onEvent(activity, "click_push", text);		

	}
	/**
	 * 点击猜你喜欢统计
	 * @param activity
	 * @param text
	 */
	public static void recordGuessList(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_click_guess_list", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_guess_list", text);		
		}
		MobclickAgent.onEvent(activity, "click_guess_list", text);		

	}
	/**
	 * 登录
	 * @param activity
	 * @param text
	 */
	public static void recordInfoLogin(Context activity,String text ) {
		 
		// Login events use the info_ stem instead of click_, giving female_info_login or
		// male_info_login plus info_login.
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			MobclickAgent.onEvent(activity, "female_info_login", text);
		}else{
			MobclickAgent.onEvent(activity, "male_info_login", text);		
		}
		MobclickAgent.onEvent(activity, "info_login", text);		

	}
	/**
	 * 统计起来男女用户数 一次性
	 * @param activity
	 */
	public static void recordUserGender(Context activity ) {

		// Here the label, not the event ID, carries the gender, so one info_usergender event
		// splits into two label values.
		if(TutusoConfig.getGender()==TutusoConfig.Female)
			MobclickAgent.onEvent(activity, "info_usergender", "女");
		else
			MobclickAgent.onEvent(activity, "info_usergender", "男");

	}

	/**
	 * 统计起来男女每天用户数
	 * @param activity
	 */
	public static void recordUserGenderDay(Context activity ) {

		// Same as recordUserGender under info_usergender_day; nothing in this method limits how
		// often the event is sent.
		if(TutusoConfig.getGender()==TutusoConfig.Female)
			MobclickAgent.onEvent(activity, "info_usergender_day", "女");
		else
			MobclickAgent.onEvent(activity, "info_usergender_day", "男");

	}
	/**
	 * 照片上传成功后详情页
	 * @param activity
	 * @param text
	 */
	public static void recordChangeFace(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			// Event IDs must match the analytics side exactly, including the spelling
			// changeFaceSuceess used in these three IDs.
			MobclickAgent.onEvent(activity, "female_click_changeFaceSuceess_detail", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_changeFaceSuceess_detail", text);
		}
		MobclickAgent.onEvent(activity, "click_changeFaceSuceess_detail", text);		

	}
	/**
	 * 点击换脸
	 * @param activity
	 * @param text
	 */
	public static void recordChangeFacePath(Context activity,String text) {
		 
		if(TutusoConfig.getGender()==TutusoConfig.Female){
			// These IDs lack the Suceess_detail part, so they stay separate events from those of
			// recordChangeFace.
			MobclickAgent.onEvent(activity, "female_click_changeFace", text);
		}else{
			MobclickAgent.onEvent(activity, "male_click_changeFace", text);
		}
		MobclickAgent.onEvent(activity, "click_changeFace", text);		

	}
	
	/**
	 * 百川计入商品详情
	 * @param activity
	 * @param text
	 */
	public static void recordBaiChuan(Context activity,String text) {
		 
		 
			// No gender-prefixed event is sent; TaobaoStrategy calls this for initialization
			// errors, trade errors and purchases, which are told apart only by the label text.
			MobclickAgent.onEvent(activity, "click_baichuan", text);
		 
			

	}
	/**
	 * Banner点击
	 * @param activity
	 * @param text
	 */
	public static void recordBanner(Context activity,String text) {
		 
		// Banner clicks are recorded under this one ungendered event only.
		MobclickAgent.onEvent(activity, "click_banner", text);
		
		
	}
}
