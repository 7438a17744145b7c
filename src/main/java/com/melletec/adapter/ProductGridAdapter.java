/*
 * Grid adapter whose items, count and paging all live in a ChannelService, with rows built and
 * refilled by ItemChannelBinder. loadNextPage sets a loading flag and asks the service to fetch,
 * passing this adapter as the callback. The service answers through onLoadMore, which may clear
 * the flag and refreshes the grid. start and resetChannel both route into loadNextPage, the latter
 * after resetting the service to a new channel.
 */
package com.melletec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melletec.lib.widget.PullToGridView;
import com.melletec.object.Channel;
import com.melletec.object.Product;
import com.melletec.service.ChannelService;
import com.melletec.viewbinder.ItemChannelBinder;

public class ProductGridAdapter extends BaseAdapter implements
		ChannelService.OnLoadNextPage {

	private Context mActivity;

	private ChannelService mChannelService;

	public String resource;

	public ProductGridAdapter(Context context, ChannelService channelService) {
		mActivity = context;
		mChannelService = channelService;
	}

	@Override
	public int getCount() {
		return mChannelService.getCount();
	}

	@Override
	public Product getItem(int position) {
		return mChannelService.getProduct(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		ItemChannelBinder binder;
		// A view without a tag gets a fresh binder; otherwise the tag is taken to be the
		// ItemChannelBinder set up for that view.
		if (itemView == null || itemView.getTag() == null) {
			binder = new ItemChannelBinder(mActivity, parent, mChannelService);
			itemView = binder.getManagedView();
		} else {
			binder = (ItemChannelBinder) itemView.getTag();
		}

		binder.bindData(this.getItem(position), position);

		return itemView;
	}

	private boolean isLoading;

	public void loadNextPage(PullToGridView XGridView, ProgressBar Loading,
			LinearLayout bottomLoading) {
		// Set before the request so isLoading() reports true while the fetch is pending.
		isLoading = true;
		mChannelService.loadNextPage(this, XGridView, Loading, bottomLoading);
		notifyDataSetChanged();
	}

	public void start(PullToGridView XGridView, ProgressBar Loading,
			LinearLayout bottomLoading) {
		loadNextPage(XGridView, Loading, bottomLoading);
	}

	public void resetChannel(Channel channel, PullToGridView XGridView,
			ProgressBar Loading, LinearLayout bottomLoading) {
		// When getNextPage() returns 0 the channel is left unchanged and nothing loads.
		if (mChannelService.getNextPage() != 0) {
			mChannelService.reset(channel);
			loadNextPage(XGridView, Loading, bottomLoading);
			notifyDataSetChanged();
		}
	}

	public boolean isLoading() {
		return isLoading;
	}

	@Override
	public void onLoadMore(boolean success) {
		// If getNextPage() is 0 the flag stays true, so isLoading() keeps returning true after
		// this callback.
		if (mChannelService.getNextPage() != 0) {
			isLoading = false;
		}
		notifyDataSetChanged();
	}

	public Channel getChannel() {
		return this.mChannelService.getChannel();
	}

}
