/*
 * Feeds a GridView from the flag array given to setIsShow. getView reuses cells and sizes each to
 * the grid's column width, which makes them square.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.wang.phonenumb.R;

/**
 * The 3×3 preview of a drawn gesture: one square cell per point, blue when the point is in the
 * gesture and gray when not.
 */
public class SudokuAdapter extends BaseAdapter {
	private Context context;
	private boolean[] isShow;

	public SudokuAdapter(Context context) {
		this.context = context;
	}

	/**
	 * One flag per point, 0 to 8. The grid redraws after notifyDataSetChanged.
	 */
	public void setIsShow(boolean[] isShow) {
		this.isShow = isShow;
	}

	@Override
	public int getCount() {
		// Reads isShow without a null check, so setIsShow must come before the grid asks for its
		// count.
		return isShow.length;
	}

	@Override
	public Object getItem(int position) {
		return isShow[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = new View(context);
		}
		// The cast means this adapter works only inside a GridView.
		int size = ((GridView) parent).getColumnWidth();
		cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
		// Set on every call, because a reused cell still has the color of its previous position.
		cell.setBackgroundResource(isShow[position] ? R.color.blue
				: R.color.gray);
		return cell;
	}
}
