/*
 * Wraps the caller's adapter in an inner row adapter, which is what the ListView actually shows.
 * countRows turns item positions into row start positions, and getView fills each row with cell
 * views from the caller's adapter, padding a short last row with blank fillers. A data-set
 * observer on the caller's adapter recounts the rows and forwards each change to the list. Item
 * clicks are caught on the cells, not through ListView's own click handling.
 */
package com.melletec.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that shows its adapter's items in rows of columns: a GridAdapter's column count for
 * the row when it gives one, else two. Header and footer views are whole rows. A tapped item is
 * reported with its position in the adapter.
 */
public class GridListView extends ListView {
	private static final int COLUMN_COUNT = 2;
	/**
	 * Marks filler cells; it cannot equal a real view type, which is zero or more, or -1 for
	 * ignored items.
	 */
	private static final int FILLER = Integer.MIN_VALUE;

	private ListAdapter mAdapter;
	private RowAdapter mRowAdapter;
	private OnItemClickListener mOnItemClickListener;

	public GridListView(Context context) {
		super(context);
	}

	public GridListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mRowAdapter != null) {
			// Detaches the old row adapter's observer from the old source, so it stops recounting
			// rows for an adapter that is no longer shown.
			mAdapter.unregisterDataSetObserver(mRowAdapter.mObserver);
		}
		mAdapter = adapter;
		mRowAdapter = adapter == null ? null : new RowAdapter();
		super.setAdapter(mRowAdapter);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		// The listener is kept here and not passed on, so ListView's own row clicks report
		// nothing; the cells report instead.
		mOnItemClickListener = listener;
	}

	private int columnsOf(int row) {
		if (mAdapter instanceof GridAdapter) {
			int count = ((GridAdapter) mAdapter).getColumnCount(row);
			// A zero or negative count falls back to the default two columns.
			if (count > 0) {
				return count;
			}
		}
		return COLUMN_COUNT;
	}

	private void onCellClick(View cell, int position) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			// The position and id are those of the caller's adapter, not of the row.
			mOnItemClickListener.onItemClick(this, cell, position, mAdapter.getItemId(position));
		}
	}

	private static class RowView extends LinearLayout {
		final View[] mCells;
		final int[] mTypes;

		RowView(Context context, int columns) {
			super(context);
			setOrientation(HORIZONTAL);
			mCells = new View[columns];
			mTypes = new int[columns];
		}
	}

	private class RowAdapter extends BaseAdapter {
		private final List<Integer> mRowStarts = new ArrayList<Integer>();
		final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				countRows();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				countRows();
				notifyDataSetInvalidated();
			}
		};

		RowAdapter() {
			countRows();
			mAdapter.registerDataSetObserver(mObserver);
		}

		private void countRows() {
			mRowStarts.clear();
			int start = 0;
			// Example: five items in two columns give row starts 0, 2 and 4, so three rows, the
			// last holding item 4 and one filler; an empty adapter gives no rows.
			for (int row = 0; start < mAdapter.getCount(); row++) {
				mRowStarts.add(start);
				start += columnsOf(row);
			}
		}

		@Override
		public int getCount() {
			return mRowStarts.size();
		}

		@Override
		public Object getItem(int row) {
			return null;
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			int columns = columnsOf(row);
			RowView rowView;
			// A recycled row is reused only when its column count matches this row's.
			if (convertView instanceof RowView && ((RowView) convertView).mCells.length == columns) {
				rowView = (RowView) convertView;
			} else {
				rowView = new RowView(getContext(), columns);
			}
			for (int i = 0; i < columns; i++) {
				final int position = mRowStarts.get(row) + i;
				View old = rowView.mCells[i];
				View cell;
				int type;
				if (position < mAdapter.getCount()) {
					type = mAdapter.getItemViewType(position);
					// An old cell goes back to the source adapter for reuse only when it held the
					// same view type.
					cell = mAdapter.getView(position, old != null && rowView.mTypes[i] == type ? old : null, rowView);
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onCellClick(v, position);
						}
					});
				} else {
					type = FILLER;
					cell = old != null && rowView.mTypes[i] == FILLER ? old : new View(getContext());
				}
				ViewGroup.LayoutParams lp = cell.getLayoutParams();
				// Cells already set to zero width and weight one keep their params.
				if (!(lp instanceof LinearLayout.LayoutParams) || lp.width != 0
						|| ((LinearLayout.LayoutParams) lp).weight != 1) {
					// Each cell takes an equal share of the row's width.
					LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0,
							lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height, 1);
					if (lp instanceof MarginLayoutParams) {
						MarginLayoutParams m = (MarginLayoutParams) lp;
						cellLp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
					}
					cell.setLayoutParams(cellLp);
				}
				// A new cell replaces the old one at the same index, so cell order matches column
				// order.
				if (cell != old) {
					if (old != null) {
						rowView.removeView(old);
					}
					rowView.addView(cell, i);
				}
				rowView.mCells[i] = cell;
				rowView.mTypes[i] = type;
			}
			return rowView;
		}
	}
}
