/*
 * Shows five swipeable introduction pages and ends on a page where the user picks a gender. Either
 * gender button stores the choice in TutusoConfig and opens the main tab activity, choosing the
 * Meizu variant when TutusoConfig.isMeizuDevice is true. The first time either button is pressed,
 * it also marks the guide as seen in the "guide" preferences and records the gender with Umeng.
 * The activity then finishes itself. onResume and onPause report the session to Umeng analytics.
 */
package com.melletec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.adapter.GuideAdapter;
import com.melletec.util.UmengStatisticsUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导类
 * */
public class GuideActivity extends Activity {
	private ViewPager viewPager;
	LayoutInflater lInflater;
	/**
	 * Holds the five guide views in display order and is handed to GuideAdapter as the pager's
	 * pages.
	 */
	List<View> viewlistList = new ArrayList<View>();
	GuideAdapter guideAdapter;
	Button female;
	Button male;
	RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initview();
	}

	/**
	 * Inflates the pages, attaches the adapter, and wires the buttons that exist only on the last
	 * page (view5).
	 */
	private void initview() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		lInflater = LayoutInflater.from(this);
		View view1 = lInflater.inflate(R.layout.view_guide1, null);
		View view2 = lInflater.inflate(R.layout.view_guide2, null);
		View view3 = lInflater.inflate(R.layout.view_guide3, null);
		View view4 = lInflater.inflate(R.layout.view_guide4, null);
		View view5 = lInflater.inflate(R.layout.view_guide5, null);

		// 引导页列表
		viewlistList.add(view1);
		viewlistList.add(view2);
		viewlistList.add(view3);
		viewlistList.add(view4);
		viewlistList.add(view5);

		// 设置适配器
		guideAdapter = new GuideAdapter(GuideActivity.this, viewlistList);
		viewPager.setAdapter(guideAdapter);

		// The gender buttons are looked up in view5, so they are reachable only after swiping to
		// the fifth page.
		female = (Button) view5.findViewById(R.id.female);
		male = (Button) view5.findViewById(R.id.male);
		female.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences sharedPreferences = getSharedPreferences("guide", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Worked example: on a fresh install the key is absent, so this returns "1", the
				// check below passes, "guide" is written, and the gender is recorded. On later
				// presses it returns "guide", and recording is skipped.
				String gudie = sharedPreferences.getString("gudie", "1"); // 上次保存的

				// 1001: 女
				TutusoConfig.setGender(TutusoConfig.Female);
				// The Meizu and non-Meizu branches differ only in the target activity class.
				if (TutusoConfig.isMeizuDevice(GuideActivity.this)) {
					Intent intent = new Intent(GuideActivity.this, MainTabActivityForMeiZu.class);
					// 首次打开时标记为已经打开过
					if (!"guide".equals(gudie)) {
						editor.putString("gudie", "guide");
						// commit() writes synchronously, so the flag is saved before the activity
						// finishes.
						editor.commit();
						// 统计用户性别
						UmengStatisticsUrl.recordUserGender(GuideActivity.this);
					}
					startActivity(intent);
					// Finishing removes the guide from the back stack, so Back from the main
					// screen does not return here.
					finish();
				} else {
					Intent intent = new Intent(GuideActivity.this, MainTabActivity.class);
					// 首次打开时标记为已经打开过
					if (!"guide".equals(gudie)) {
						editor.putString("gudie", "guide");
						editor.commit();
						// 统计用户性别
						UmengStatisticsUrl.recordUserGender(GuideActivity.this);
					}
					startActivity(intent);
					finish();
				}
			}
		});

		male.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences sharedPreferences = getSharedPreferences("guide", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				String gudie = sharedPreferences.getString("gudie", "1"); // 上次保存的

				// 1002: 男
				TutusoConfig.setGender(TutusoConfig.Male);
				// Only the male choice sets this flag. The female handler leaves it unchanged.
				TutusoConfig.isChangeGenderForSwitch = true;
				if (TutusoConfig.isMeizuDevice(GuideActivity.this)) {
					Intent intent = new Intent(GuideActivity.this, MainTabActivityForMeiZu.class);
					// 首次打开时标记为已经打开过
					if (!"guide".equals(gudie)) {
						editor.putString("gudie", "guide");
						editor.commit();
						// 统计用户性别
						UmengStatisticsUrl.recordUserGender(GuideActivity.this);
					}
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(GuideActivity.this, MainTabActivity.class);
					// 首次打开时标记为已经打开过
					if (!"guide".equals(gudie)) {
						editor.putString("gudie", "guide");
						editor.commit();
						// 统计用户性别
						UmengStatisticsUrl.recordUserGender(GuideActivity.this);
					}
					startActivity(intent);
					finish();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below, so Umeng can measure time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
