/*
 * Binds PhoneNumb entries to swipeable rows that show a number grouped for reading, an operator
 * icon and a delete button. getView reuses recycled rows through PhoneViewHolder and reports
 * delete taps, by list position, to the OnPhoneNumDataChangeListener. The list passed to the
 * constructor or to setPhoneList is read directly, so changes appear only after
 * notifyDataSetChanged. mHandler and ViewThread together hide a row's delete button after a delay,
 * on the handler's thread.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.wang.phonenumb.R;
import com.wang.phonenumb.instance.PhoneNumb;

import java.util.List;

public class PhoneNumbAdapter extends BaseAdapter {
	
	private List<PhoneNumb> allNumbs;
	private LayoutInflater inflater;
	private OnPhoneNumDataChangeListener listener;

	
	public PhoneNumbAdapter(Context context,List<PhoneNumb> allNumbs){
		this.inflater = LayoutInflater.from(context);
		this.allNumbs = allNumbs;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allNumbs.size();
	}

	@Override
	public Object getItem(int position) {
		return allNumbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	
	/**
	 * Swaps the backing list without notifying; notifyDataSetChanged must follow for the list view
	 * to show it.
	 */
	public void setPhoneList(List<PhoneNumb> allNumbs){
		this.allNumbs = allNumbs;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhoneViewHolder holder;
		// Translation is reset only when a new row is inflated; a recycled row keeps whatever
		// offset it already had.
		if(convertView == null){
			holder = new PhoneViewHolder();
			convertView = inflater.inflate(R.layout.listitem_phone,null);
			holder.icon = (ImageView) convertView.findViewById(R.id.phone_icon);
			holder.numb = (TextView)convertView.findViewById(R.id.phone_numb);
			holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
			holder.front = convertView.findViewById(R.id.front); 
			holder.back = convertView.findViewById(R.id.back); 
			ViewHelper.setTranslationX(holder.front, 0); 
			ViewHelper.setTranslationX(holder.back,0);
			convertView.setTag(holder);
		}else{
			holder = (PhoneViewHolder) convertView.getTag();
		}
		PhoneNumb pn = (PhoneNumb) getItem(position);
		String num = pn.getNumb();
		// Only numbers of exactly 11 characters are grouped; for example, "12345678901" shows as
		// "123 4567 8901", while 10 or 12 characters show unchanged. getNumb must not return null.
		if(num.length() == 11){
			String vm_s = num.substring(0, 3) + " " + num.substring(3,7) + " " + num.substring(7,11);
			holder.numb.setText(vm_s);
		}else{
			holder.numb.setText(num);
		}
		
		// Codes 1 to 3 pick an operator icon. Any other code leaves the icon untouched, so a
		// recycled row keeps the previous row's icon.
		switch (pn.getOperators()) {
		case 1:
			holder.icon.setImageResource(R.drawable.tele_yidong);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.tele_liantong);
			break;
		case 3:
			holder.icon.setImageResource(R.drawable.tele_dianxin);
			break;
		default:
			break;
		}
		holder.btn_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is captured at bind time; attaching the listener again on every bind
				// keeps it matched to the row's current item.
				listener.onPhoneNumDataChange(position);
			}
		});
		return convertView;
	}

	public class PhoneViewHolder{
		public ImageView icon;
		public TextView numb;
		public Button  btn_delete;
		public View front;
		public View back;
	}
	
	public static interface OnPhoneNumDataChangeListener{
		void onPhoneNumDataChange(int position);
	}
	
	/**
	 * Must be set before a delete button is tapped, since the click handler calls the listener
	 * unchecked.
	 */
	public void setOnPhoneNumDataChangeListener(OnPhoneNumDataChangeListener listener){
		this.listener = listener;
	}
	
    /**
     * Runs on the thread that created the adapter. msg.obj must be a row view that contains
     * btn_delete, which is then set to GONE.
     */
    Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			Button btn = (Button) ((View) msg.obj).findViewById(R.id.btn_delete); 
			btn.setVisibility(View.GONE);
		};
	};
	
	/**
	 * Sleeps twice for 1000 ms (about two seconds), then posts its view to mHandler so the button
	 * is hidden on that handler's thread rather than on this worker. The lock on the view makes
	 * threads for the same row wait their turn.
	 */
	class ViewThread extends Thread{
		
		int handlerTime = 2;
		View view;
		public ViewThread(View view) {
			this.view = view;
		}
		
		@Override
		public void run() {
			super.run();
			synchronized (view) {
				while(handlerTime > 0){
					handlerTime --;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message message = mHandler.obtainMessage();
				message.obj = view;
				message.what = 0;
				mHandler.sendMessage(message);
			}
		}
	}
}
