package com.melletec;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start command (README): the stand-in server up, the launcher activity opened as Android
 * opens it, each activity the app starts opened in turn, and a picture of each screen in
 * target/screens. Where a screen waits for a touch, -Dstart.tap=<view id> taps that view (the
 * guide's female or male); -Dstart.device=mx3 runs it on a Meizu device. The app is then
 * launched a second time, as a next run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		if (System.getProperty("start.device") != null) {
			ShadowBuild.setDevice(System.getProperty("start.device"));
		}
		Host.startServer();
		Host.bindSpiceService();
		run("run1", System.getProperty("start.tap", "female"));
		run("run2", null);
	}

	private void run(String name, String tap) {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melletec");
		Activity activity = Host.start(launch);
		for (int n = 0; activity != null && n < 8; n++) {
			Host.idleFor(3000);
			Host.waitFor(() -> false, 3000);
			System.out.println("screen " + Host.screenshot(activity, name + "-" + n + "-"
					+ activity.getClass().getSimpleName()));
			Intent next = Host.nextStarted();
			if (next == null && tap != null) {
				View view = activity.getWindow().getDecorView().findViewById(activity.getResources()
						.getIdentifier(tap, "id", activity.getPackageName()));
				if (view == null) {
					view = findInPages(activity, tap);
				}
				if (view != null) {
					view.performClick();
					next = Host.nextStarted();
				}
				tap = null;
			}
			activity = next == null ? null : Host.start(next);
		}
	}

	/** Swipes a pager on the screen page by page (a picture each) until the view shows. */
	private View findInPages(Activity activity, String tap) {
		View decor = activity.getWindow().getDecorView();
		int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
		android.support.v4.view.ViewPager pager = findPager(decor);
		for (int page = 1; pager != null && page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			Host.idleFor(1000);
			Host.screenshot(activity, "page-" + page + "-" + activity.getClass().getSimpleName());
			View view = decor.findViewById(id);
			if (view != null && view.getGlobalVisibleRect(new android.graphics.Rect())) {
				return view;
			}
		}
		return null;
	}

	private android.support.v4.view.ViewPager findPager(View view) {
		if (view instanceof android.support.v4.view.ViewPager) {
			return (android.support.v4.view.ViewPager) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.support.v4.view.ViewPager found = findPager(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
