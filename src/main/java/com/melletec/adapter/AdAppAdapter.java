/*
 * Fills a list of advertised apps from three online config parameters, each parsed from JSON, and
 * shows each app as a row with its name, description, download count and icon. All three lists are
 * read and merged once, when the adapter is built. After that the adapter only reads the merged
 * list. Tapping a row's download button hands the app's APK address to the shared download manager
 * and logs an analytics event.
 */
package com.melletec.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.AdApp;
import com.melletec.service.SimpleDownloadManager;
import com.melletec.util.JsonUtilForAdApp;

import java.util.ArrayList;
import java.util.List;

public class AdAppAdapter extends BaseAdapter {

	private TutusoBaseFragmentActivity mCtx;
	private SimpleDownloadManager mDownloadMgr;
	/**
	 * Holds the rows in order: the first parameter's apps, then the second's, then the third's.
	 * The list is replaced during construction.
	 */
	private List<AdApp> mAdAppList = new ArrayList<AdApp>();
	/**
	 * Kept only so it can be appended to mAdAppList during construction. Later changes to these
	 * lists do not reach the rows.
	 */
	private List<AdApp> mTwoList = new ArrayList<AdApp>();
	private List<AdApp> mThreeList = new ArrayList<AdApp>();

	public AdAppAdapter(TutusoBaseFragmentActivity context, SimpleDownloadManager downloadMgr) {
		this.mCtx = context;
		this.mDownloadMgr = downloadMgr;
		addOtherList();
	}

	private void addOtherList() {
		// The parameters are read in the constructor, so rows reflect whatever online config
		// values are available at that moment.
		String sAdAppList = MobclickAgent.getConfigParams(mCtx, "ad_apps_json");
		mAdAppList = new JsonUtilForAdApp(sAdAppList).readJsonContent(); 
		
		String sAdAppList1 = MobclickAgent.getConfigParams(mCtx, "ad_apps_json1");
		mTwoList = new JsonUtilForAdApp(sAdAppList1).readJsonContent(); 
		
		String sAdAppList2 = MobclickAgent.getConfigParams(mCtx, "ad_apps_json2");
		mThreeList = new JsonUtilForAdApp(sAdAppList2).readJsonContent();
		
		
		// The second and third lists are appended only when parsing gave a list, so a missing
		// parameter just adds no rows.
		if (mTwoList != null) {
			mAdAppList.addAll(mTwoList);
		}
		if (mThreeList != null) {
			mAdAppList.addAll(mThreeList);
		}
	}

	public int getCount() {
		return mAdAppList.size();
	}

	public Object getItem(int position) {
		return mAdAppList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final AdApp appData = mAdAppList.get(position);
		ViewHolder holder;

		if (convertView == null) {
			// Inflated with no parent, so the layout's own root layout parameters are not applied
			// against the list.
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_ad_app, null);

			holder = new ViewHolder();
			holder.appNameView = (TextView) convertView.findViewById(R.id.app_name);
			holder.appIconView = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.appDescView = (TextView) convertView.findViewById(R.id.app_desc);
			holder.appCountView = (TextView) convertView.findViewById(R.id.app_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The click listener is attached on every bind, so a recycled row downloads its own app.
		final Button bAppDown = (Button) convertView.findViewById(R.id.btn_down);
		bAppDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// The saved file is the app name plus ".apk"; for example, an app named "Notes"
				// downloads as "Notes.apk".
				String fileName = appData.getName() + ".apk";
				mDownloadMgr.downLoad(view, appData.getApk(), fileName, true);
				// The app name is passed as the event label, so analytics counts download clicks
				// for each app.
				MobclickAgent.onEvent(mCtx, "click_setting_downloadAdApp", appData.getName());
			}

		});


		holder.appNameView.setText(appData.getName());
		holder.appDescView.setText(appData.getDesc());
		// The count is joined directly to a localized suffix string; a count of 120 shows as "120"
		// followed by that suffix.
		holder.appCountView.setText(appData.getCount() + mCtx.getString(R.string.ad_app_count_info));
		// mQ loads the icon with memory and file caching enabled, so reopening the list does not
		// fetch the icon again.
		mCtx.mQ.id(holder.appIconView).image(appData.getIcon(), true, true);

		return convertView;
	}

	private class ViewHolder {
		public TextView appNameView;
		public ImageView appIconView;
		public TextView appDescView;
		public TextView appCountView;
	}

}
