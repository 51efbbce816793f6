/*
 * Shows a list of Share entries, each row giving the avatar, nickname and content. Avatars are
 * loaded by the Universal Image Loader singleton, which is set up with its default configuration
 * when the adapter is built and uses a stub image while loading plus memory and disk caching. Each
 * row's button reports to this adapter's onClick.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wang.phonenumb.R;
import com.wang.phonenumb.instance.Share;

import java.util.List;

public class ShareAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private List<Share> list;

	public ShareAdapter(Context context, List<Share> list) {
		// The imageLoader field initializer runs before the constructor body, so the singleton
		// already exists here; init is called again for every new adapter.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		// Shared by every row: stub_image is shown until the avatar arrives, and loaded bitmaps
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.stub_image).cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(0xff424242, 30)).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position, not the Share; read the entry from the list instead.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no view is reused
		// while scrolling.
		View view = inflater.inflate(R.layout.listitem_share, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.share_icon);
		TextView name = (TextView) view.findViewById(R.id.share_name);
		TextView description = (TextView) view
				.findViewById(R.id.share_content);
		View download = view.findViewById(R.id.share_btn);
		download.setOnClickListener(this);

		Share s = list.get(position);
		imageLoader.displayImage(s.getAvatar(), imageView, options);
		name.setText(s.getNickname());
		description.setText(s.getContent());
		return view;
	}

	@Override
	public void onClick(View v) {
	}
}
