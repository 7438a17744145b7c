/*
 * Launches the app through the launch intent the package manager gives for "com.melletec" and
 * checks which activity each start leads to. On a first run the launcher hands off to
 * GuideActivity, where a gender button on the fifth guide page opens the tabs, stores the gender
 * and adds a push topic. A later launch goes straight to the tabs. setUp brings up Host's server
 * and spice service before each test, and launchAndWait is the shared way in. A second launch
 * within one test sees whatever the first run stored.
 */
package com.melletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.melletec.activity.GuideActivity;
import com.melletec.activity.MainActivity;
import com.melletec.activity.MainTabActivity;
import com.melletec.activity.MainTabActivityForMeiZu;
import com.melletec.activity.StartPageActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The start path: splash, guide and gender on the first run; straight to the tabs on the next. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
	}

	/**
	 * Starts the launch intent and idles 3000 ms so that a delayed hand-off from the launcher has
	 * run, then returns the next started intent, which may be null.
	 */
	private Intent launchAndWait() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melletec");
		Host.start(launch);
		Host.idleFor(3000);
		return Host.nextStarted();
	}

	@Test
	public void firstRunGoesThroughTheGuideNextRunStraightToTheTabs() {
		Intent guide = launchAndWait();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity guideActivity = Host.start(guide);
		((ViewPager) guideActivity.findViewById(R.id.viewPager)).setCurrentItem(4);
		// The gender buttons sit on the fifth page (index 4); the short idle lets the page change
		// settle before the click.
		Host.idleFor(500);
		guideActivity.findViewById(R.id.male).performClick();
		Intent tabs = Host.nextStarted();
		assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals(TutusoConfig.Male, TutusoConfig.getGender());
		// Picking male is expected to subscribe the push client to the "males" topic.
		assertTrue(MiPushClient.getAllTopic(guideActivity).contains("males"));

		MainTabActivity main = Host.start(tabs);
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(5, host.getTabWidget().getTabCount());
		// TabHost keeps its LocalActivityManager in a private field, so reflection reaches it to
		// get the activity behind the tab tagged "home".
		Activity home = ((LocalActivityManager) ReflectionHelpers.getField(host,
				"mLocalActivityManager")).getActivity("home");
		assertTrue(home instanceof MainActivity);

		// Same test, so the gender chosen above persists and this launch skips the guide.
		Intent second = launchAndWait();
		assertEquals(MainTabActivity.class.getName(), second.getComponent().getClassName());
	}

	@Test
	public void theTabsCheckForAnUpdateAtMostOnceInThreeDays() {
		Application app = RuntimeEnvironment.getApplication();
		// Storing the current version code marks this version as already seen, so the launcher
		// goes past the guide.
		app.getSharedPreferences(StartPageActivity.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putInt(StartPageActivity.VERSIONCODE, TutusoConfig.getVersionCode(app)).commit();
		// The defaults are opposite on purpose: a missing extra fails the first assertion (default
		// false), and the second passes only if the extra is present and false (default true).
		assertTrue(launchAndWait().getBooleanExtra("checkUpdate", false));
		assertFalse(launchAndWait().getBooleanExtra("checkUpdate", true));
	}

	@Test
	public void aMeizuDeviceOpensItsOwnTabs() {
		// Makes the shadowed Build report the device "mx3".
		ShadowBuild.setDevice("mx3");
		Intent guide = launchAndWait();
		Activity guideActivity = Host.start(guide);
		((ViewPager) guideActivity.findViewById(R.id.viewPager)).setCurrentItem(4);
		Host.idleFor(500);
		guideActivity.findViewById(R.id.female).performClick();
		assertEquals(MainTabActivityForMeiZu.class.getName(),
				Host.nextStarted().getComponent().getClassName());
	}
}
