package com.melletec;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.widget.TabHost;

import com.melletec.activity.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class H4ScratchTest {
	@Before
	public void setUp() {
		Host.startServer();
		Host.bindSpiceService();
	}

	static Activity tab(Activity host) {
		TabHost th = (TabHost) host.findViewById(android.R.id.tabhost);
		LocalActivityManager lam = ReflectionHelpers.getField(th, "mLocalActivityManager");
		return lam.getCurrentActivity();
	}

	@Test
	public void explore() {
		TutusoConfig.setGender(1001);
		MainTabActivity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		Host.waitFor(() -> false, 6000);
		Host.screenshot(a, "h4-explore-home");
		System.out.println("TAB " + tab(a));
		for (String r : StandInServer.requests()) System.out.println("REQ " + r);
	}
}
