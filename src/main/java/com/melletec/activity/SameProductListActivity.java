/*
 * Shows a list of matching products handed over through a static field, and lets the user re-sort
 * it by rank, sales or price and open one for purchase. startActiviy must run first: it stores the
 * list, and onCreate reads it and finishes at once if it is null. Each sort button carries a
 * SortOption tag; onClick reads that tag, updates the button's arrow and underline, hands the
 * option to ProductSortAdapter, and then highlights only the tapped button. Tapping a row records
 * a statistic and passes that product's fields to TaobaoStrategy.redirect.
 */
package com.melletec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.adapter.ProductSortAdapter;
import com.melletec.adapter.ProductSortAdapter.SortField;
import com.melletec.adapter.ProductSortAdapter.SortOption;
import com.melletec.adapter.ProductSortAdapter.SortOrder;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.object.Product;
import com.melletec.util.TaobaoStrategy;
import com.melletec.util.UmengStatisticsUrl;

import java.util.List;

public class SameProductListActivity extends TutusoBaseFragmentActivity implements OnItemClickListener, OnClickListener {

    /**
     * Static so the list outlives the Intent; every instance shares it, and a later call to
     * startActiviy replaces it.
     */
    private static List<Product> mSameProductList = null;
    private ProductSortAdapter mAdapter;

    public static void startActiviy(Context context, List<Product> sameProductList) {
        mSameProductList = sameProductList;
        Intent intent = new Intent(context, SameProductListActivity.class);
        // MarkParent is called only when the caller is a TutusoBaseFragmentActivity; any other
        // Context just starts the activity.
        if (context instanceof TutusoBaseFragmentActivity) {
            ((TutusoBaseFragmentActivity) context).MarkParent();
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_same_product);

        // A null list means startActiviy did not set it, so there is nothing to show.
        if (mSameProductList == null) {
            finish();
        } else {
            mAdapter = new ProductSortAdapter(this, mSameProductList);
            mQ.id(R.id.same_list).adapter(mAdapter).itemClicked(this);

            // Each button keeps its own SortOption as its tag, so onClick needs no lookup table.
            mQ.id(R.id.sort_rank).tag(new SortOption(SortField.Rank, SortOrder.Ascending)).clicked(this);
            mQ.id(R.id.sort_sales).tag(new SortOption(SortField.Sales, SortOrder.Desending)).clicked(this);
            // The trailing click() runs onClick for the price button, so the list opens already
            // sorted by price with that button highlighted.
            mQ.id(R.id.sort_price).tag(new SortOption(SortField.Price, SortOrder.Ascending)).clicked(this).click();

            initActionbarView();
        }
    }

    private void initActionbarView() {
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_sameproductlist, null);

        customNav.findViewById(R.id.same_list_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tView = (TextView) customNav.findViewById(R.id.same_list_title);
        // The title is built as other1 + list size + other2; for 5 products the count in the
        // middle is "5".
        tView.setText(getString(R.string.other1) + String.valueOf(mSameProductList.size()) + getString(R.string.other2));
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowCustomEnabled(true);
        // Home, up and title are all turned off so that only the custom view with its own back
        // button shows.
        bar.setDisplayShowHomeEnabled(false);
        bar.setHomeButtonEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setCustomView(customNav);
    }

    @Override
    public void onClick(View v) {
        SortOption option = (SortOption) v.getTag();
        ToggleButton btnClicked = (ToggleButton) v;

        if (v.getId() == R.id.sort_price) {
            // The new order is written back into the tag object, so it carries over to the next
            // price tap, and the arrow reflects it.
            option.order = option.order.revert();
            Drawable arrow;
            // A non-ascending order gets the up-arrow drawable and an ascending one gets the down
            // arrow, each in the variant for the configured gender.
            if (!option.order.isAscending()) {
                if (TutusoConfig.getGender() == TutusoConfig.Female) {
                    arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_up_selector_female);
                } else {
                    arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_up_selector_male);
                }
            } else {
                if (TutusoConfig.getGender() == TutusoConfig.Female) {
                    arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_down_selector_female);
                } else {
                    arrow = getResources().getDrawable(R.drawable.samepro_sort_arrow_down_selector_male);
                }
            }
            // setCompoundDrawables draws using the drawable's bounds, so they must be set first,
            // or the arrow would not appear.
            arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
            btnClicked.setCompoundDrawables(null, null, arrow, null);

            mQ.id(R.id.line_sort_price).visibility(View.VISIBLE);
            mQ.id(R.id.line_sort_rank).visibility(View.INVISIBLE);
            mQ.id(R.id.line_sort_sales).visibility(View.INVISIBLE);
        }

        // Rank and sales options are never changed, so tapping them again re-sorts in the same
        // order.
        if (v.getId() == R.id.sort_rank) {
            mQ.id(R.id.line_sort_price).visibility(View.INVISIBLE);
            mQ.id(R.id.line_sort_rank).visibility(View.VISIBLE);
            mQ.id(R.id.line_sort_sales).visibility(View.INVISIBLE);
        }

        if (v.getId() == R.id.sort_sales) {
            mQ.id(R.id.line_sort_price).visibility(View.INVISIBLE);
            mQ.id(R.id.line_sort_rank).visibility(View.INVISIBLE);
            mQ.id(R.id.line_sort_sales).visibility(View.VISIBLE);
        }

        mAdapter.sort(option);

        // Every button is reset before the tapped one is set, so exactly one ends up checked and
        // colored; reversing these steps would undo the highlight.
        mQ.id(R.id.sort_rank).checked(false);
        mQ.id(R.id.sort_sales).checked(false);
        mQ.id(R.id.sort_price).checked(false);

        mQ.id(R.id.sort_rank).textColor(getResources().getColor(R.color.default_text_color));
        mQ.id(R.id.sort_sales).textColor(getResources().getColor(R.color.default_text_color));
        mQ.id(R.id.sort_price).textColor(getResources().getColor(R.color.default_text_color));

        if (TutusoConfig.getGender() == TutusoConfig.Female) {
            btnClicked.setTextColor(getResources().getColor(R.color.female_color));
        } else {
            btnClicked.setTextColor(getResources().getColor(R.color.male_color));
        }
        btnClicked.setChecked(true);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        UmengStatisticsUrl.recordComparePrice(this, getString(R.string.info_toBye));
        // pos is used as an index into the shared list, and the row's product fields are read from
        // that entry.
        TaobaoStrategy.redirect(this, mSameProductList.get(pos).getTbId(), mSameProductList.get(pos).getBuyUrl(),
                mSameProductList.get(pos).getIsTmall(), mSameProductList.get(pos).getMainImageId(), mSameProductList.get(pos).getId(),
                mSameProductList.get(pos).getOpenId());
    }
}
