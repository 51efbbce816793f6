/*
 * Rebuilds a row of city names each time setSupportCitys runs, dropping the previous names, and
 * hands the tapped City to the listener.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wang.phonenumb.R;
import com.wang.phonenumb.data.City;

import java.util.List;

/**
 * A horizontal strip of city names. A city whose state is 0 is not available and is shown in
 * darker_gray. Tapping a name calls the OnItemSelectedListener with its city.
 */
public class CitysHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mCitys;
	private OnItemSelectedListener listener;

	public CitysHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The one child a HorizontalScrollView allows. A LinearLayout is horizontal by default, so
		// the names line up in a row.
		mCitys = new LinearLayout(context);
		addView(mCitys);
	}

	public void setSupportCitys(List<City> citys) {
		mCitys.removeAllViews();
		// 12 dp in pixels, e.g. 24 at a density of 2.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (final City city : citys) {
			TextView name = new TextView(getContext());
			name.setText(city.name);
			name.setPadding(padding, padding, padding, padding);
			name.setTextColor(getResources().getColor(
					city.state == 0 ? R.color.darker_gray : R.color.city_support));
			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so it may be set after the list but must
					// be set before a tap.
					listener.onItemSelected(city);
				}
			});
			mCitys.addView(name);
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnItemSelectedListener {
		void onItemSelected(City city);
	}
}
