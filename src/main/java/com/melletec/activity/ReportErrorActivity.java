/*
 * Shows an error report screen. Its clearCache(View) handler removes all cached data from the
 * Spice manager and then opens the main tab screen, using the Meizu variant on Meizu devices.
 */
package com.melletec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.lib.TutusoBaseFragmentActivity;

public class ReportErrorActivity extends TutusoBaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_error);
	}

	public void clearCache(View v) {
		// The cache is cleared before the main screen starts, so that screen's requests cannot be
		// served from old cached responses.
		getSpiceManager().removeAllDataFromCache();

		Intent i;
		if (TutusoConfig.isMeizuDevice(this)) {
			i = new Intent(ReportErrorActivity.this,
					MainTabActivityForMeiZu.class);
		} else {
			i = new Intent(ReportErrorActivity.this, MainTabActivity.class);
		}
		startActivity(i);
	}
}
