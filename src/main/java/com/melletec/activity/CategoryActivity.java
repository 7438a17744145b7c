/*
 * Shows the category search screen: a list of top categories beside a grid of images for the
 * chosen one, plus buttons for text search and photo search. It runs inside a parent activity and
 * restyles the parent's action bar with a centered title on each resume. Adapters are built in
 * onStart, and a click in the list sets which category the grid shows. Grid taps and button clicks
 * are reported through UmengStatisticsUrl before a search screen is started.
 */
package com.melletec.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.melletec.R;
import com.melletec.adapter.DefaultCategoryImageAdapter;
import com.melletec.adapter.DefaultCategoryItemAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.util.UmengStatisticsUrl;

public class CategoryActivity extends TutusoBaseFragmentActivity implements View.OnClickListener
{
	private DefaultCategoryImageAdapter imageAdapter;
	private AQuery mAQuery;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set; here the request also
		// comes before super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		mAQuery = new AQuery(this);
		mAQuery.id(R.id.category_search).clicked(this);
		mAQuery.id(R.id.search_photo_button).clicked(this);
	}

	@Override
	protected void onResume()
	{
        // Requires a TutusoBaseFragmentActivity parent; the action bar restyled here belongs to
        // that parent, not to this activity.
        TutusoBaseFragmentActivity parent_activity = (TutusoBaseFragmentActivity)getParent();
        ActionBar actionbar = ((TutusoBaseFragmentActivity)getParent()).getSupportActionBar();
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		TextView title = (TextView) customNav.findViewById(R.id.actionbar_title);
		title.setText(R.string.category);
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setLogo(null);
        // The home view ID is the platform's on API 14 and above and ActionBarSherlock's below
        // that. Both the icon and its container are hidden.
        View homeIcon = parent_activity.findViewById(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                        android.R.id.home : R.id.abs__home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
		homeIcon.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		// Adapters and listeners are rebuilt on every onStart, so returning to this screen resets
		// the grid to category 0.
		final DefaultCategoryItemAdapter adapter = new DefaultCategoryItemAdapter(this);

		GridView gridView1 = (GridView) findViewById(R.id.gridView1);


		imageAdapter = new DefaultCategoryImageAdapter(this);
		ListView lv = (ListView)findViewById(R.id.category_radiogroup);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Keeps the list highlight and the grid's category index in step;
				// notifyDataSetChanged redraws the grid for the new category.
				adapter.setCurrentPosition(pos);
				imageAdapter.setCatNum(pos);
				imageAdapter.notifyDataSetChanged();
			}
		});

		imageAdapter.setCatNum(0);
		imageAdapter.notifyDataSetChanged();
		gridView1.setAdapter(imageAdapter);

		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				UmengStatisticsUrl.recordPressSearch(CategoryActivity.this, getString(R.string.info_searchPageSortTextSearch));
				// Reports the tap, then opens text search for the category at the tapped grid
				// position.
				SearchTextActivity.startActivity(mThis, imageAdapter.getCategory(pos), true,null,null,false);
			}
		});
		
		super.onStart();
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_photo_button:
			UmengStatisticsUrl.recordPressSearch(this, getString(R.string.info_searchPagePicSearch));
			// Opens the photo chooser in PhotoOpenDialog.CLOTH mode.
			choosePhotoActivity(PhotoOpenDialog.CLOTH);
			break;
		case R.id.category_search:
			UmengStatisticsUrl.recordPressSearch(this, getString(R.string.info_searchPageTextSearch));
			// Opens the search input with an empty query.
			SearchTextInputActivity.startActivity(this, "");
			break;
		default:
			break;
		}

	}

	@Override
	protected void onStop() {
		// Refreshes the MobclickAgent online parameters when the screen stops; these include
		// host_url, which TutusoConfig.getHttpHostName reads.
		MobclickAgent.updateOnlineConfig(this);
		super.onStop();
	}
}
