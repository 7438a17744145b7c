/*
 * Shows the shopping screen as a ViewPager of product-list pages inside a parent activity, whose
 * ActionBarSherlock action bar supplies the tabs. The number of tabs and pages depends on
 * TutusoConfig.getGender(). Selecting a tab moves the pager, and swiping the pager selects the
 * matching tab. onCreate builds the tabs once, and onResume reconfigures the parent's action bar
 * each time the screen comes back.
 */
package com.melletec.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;

/**
 * 逛街Activity
 * 
 */
public class GuangActivity extends TutusoBaseFragmentActivity {

	/**
	 * Shared by onCreate and the tab listener, which moves this pager when a tab is chosen.
	 */
	private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guang);
		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		// 加载ViewPager
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Precondition: this activity must be hosted by a parent that is a
		// TutusoBaseFragmentActivity, because the tabs live on the parent's action bar. A missing
		// parent or a parent of another type fails here.
		TutusoBaseFragmentActivity parentActivity = (TutusoBaseFragmentActivity) getParent();
		final ActionBar actionbar = parentActivity.getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Keeps the tab bar in step when the user swipes between pages.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionbar.setSelectedNavigationItem(position);
			}
		});
		// Female adds two tabs and every other gender adds one, so tab positions 0 and 1 map
		// directly to pager positions 0 and 1.
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			ActionBar.Tab tab = actionbar.newTab();
			tab.setText(R.string.mlstk);
			tab.setTabListener(mTabListener);
			actionbar.addTab(tab);
			ActionBar.Tab tab2 = actionbar.newTab();
			tab2.setText(R.string.mgjtk);
			tab2.setTabListener(mTabListener);
			actionbar.addTab(tab2);
		} else {
			ActionBar.Tab tab = actionbar.newTab();
			tab.setText(R.string.hot);
			tab.setTabListener(mTabListener);
			actionbar.addTab(tab);
		}
		// The caller can pick the starting tab with the int extra "tab", which defaults to 0.
		// Selecting it fires mTabListener, which moves the pager to that position.
		actionbar.setSelectedNavigationItem(getIntent().getIntExtra("tab", 0));
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Every position gets a new ProductListFragment with no arguments. FragmentPagerAdapter
		 * calls this only when it has no fragment for that position yet.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			return new ProductListFragment();
		}

		@Override
		public int getCount() {
			// Show 1 page for male (1002), 2 pages otherwise.
			int NUM_PAGES_MALE = 1;
			int NUM_PAGES_OTHER = 2;
			// Male gives 1 and Female gives 2, which matches the one or two tabs that onCreate
			// adds for those genders.
			if (TutusoConfig.getGender() == TutusoConfig.Male) {
				return NUM_PAGES_MALE;
			} else {
				return NUM_PAGES_OTHER;
			}
		}

	}

	/**
	 * A field initializer runs during construction, so this listener already exists when onCreate
	 * attaches it to the tabs.
	 */
	private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mViewPager.setCurrentItem(tab.getPosition());
		}

		// Leaving or re-tapping a tab needs no action, because the pager follows only newly
		// selected tabs.
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	};

	@Override
	protected void onResume() {
		// The parent's action bar is reconfigured on every resume, so the title, the centred
		// custom view and the navigation mode are restored whenever this screen returns.
		TutusoBaseFragmentActivity parent_activity = (TutusoBaseFragmentActivity) getParent();
		ActionBar actionbar = parent_activity.getSupportActionBar();
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);
		TextView t = (TextView) customNav.findViewById(R.id.actionbar_title);
		t.setText(R.string.visit);
		actionbar.setCustomView(customNav);
		actionbar.setTitle(R.string.visit);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		actionbar.setLogo(null);
		// Only Female, with two tabs, shows the tab bar. Standard mode hides it for the
		// single-page case.
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		actionbar.setLogo(null);
		// ActionBarSherlock uses the native action bar (android.R.id.home) from API 14 on, its own
		// view before that. Hiding the parent removes the whole home area, not just the icon.
		View home = parent_activity.findViewById(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.id.home : R.id.abs__home);
		((View) home.getParent()).setVisibility(View.GONE);
		home.setVisibility(View.GONE);
		// super.onResume runs only after the action bar has been set up.
		super.onResume();
	}

}
