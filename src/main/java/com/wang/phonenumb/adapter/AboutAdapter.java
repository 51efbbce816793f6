/*
 * Supplies a fixed list of seven menu labels to a list view, inflating one row per label and
 * styling the rows as one grouped block. The first row gets a top background, the last gets a
 * bottom one, and the rows between get a middle one.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wang.phonenumb.R;

public class AboutAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] data = new String[] { "去评分", "欢迎界面", "分享网购卫兵", "捐赠我们", "功能介绍", "帮助",
			"使用条款与隐私政策" };

	public AboutAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the label string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is ignored, so a row never carries
		// over another row's background.
		convertView = inflater.inflate(R.layout.listitem_about, null);
		TextView text = (TextView) convertView.findViewById(R.id.about_text);
		text.setText(data[position]);
		text.setTextSize(18);
		convertView.setBackgroundResource(R.drawable.list_btn_model);
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.list_btn_top);

		}

		if (position == data.length - 1) {
			convertView.setBackgroundResource(R.drawable.list_btn_bottom);
		}

		return convertView;
	}

}
