package com.melletec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.melletec.activity.MainTabActivity;
import com.melletec.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class H7ScratchTest {

	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
		UserService.sidCookie = null;
	}

	static Activity tab(MainTabActivity main, int index) {
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		main.setCurrentTab(index);
		Host.waitFor(() -> false, 1000);
		LocalActivityManager lam = ReflectionHelpers.getField(host, "mLocalActivityManager");
		return lam.getCurrentActivity();
	}

	@Test
	public void signIn() {
		MainTabActivity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		Activity collect = tab(main, 3);
		System.out.println("TAB " + collect);
		Host.screenshot(main, "h7-collect-0");
		collect.findViewById(R.id.qq).performClick();
		Host.waitFor(() -> false, 4000);
		Host.screenshot(main, "h7-collect-1");
		for (String r : StandInServer.requests()) System.out.println("REQ " + r);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
	}
}
