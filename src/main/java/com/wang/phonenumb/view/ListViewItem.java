package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root view of a call row (missedcall_item). A tap on the row calls the OnViewClickListener, which
 * must be set before the first tap.
 */
public class ListViewItem extends RelativeLayout {

	private OnViewClickListener listener;

	public ListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick();
			}
		});
	}

	public void setOnViewClickListener(OnViewClickListener listener) {
		this.listener = listener;
	}

	public interface OnViewClickListener {
		void onItemClick();
	}
}
