/*
 * Binds a list of CallMessage records to rows of a CusPullListView, one missedcall_item layout per
 * call showing number, carrier, area and formatted time. Rows are recycled through a RecViewHolder
 * kept in each view's tag. Taps on a row, and on its delete button, are passed with that row's
 * CallMessage to the single OnItemTouchListener set on the adapter. Two main-thread Handlers are
 * also held: one shows a one-time image guide over the list, and one receives the view that
 * ViewThread posts after its delay.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.ListViewItem;
import com.wang.phonenumb.view.ViewUserGuide;

import java.util.ArrayList;
import java.util.List;

public class ReceivedCallAdapter extends BaseAdapter {

	private Context context;
	private CusPullListView listView;
	private LayoutInflater inflater;
	/**
	 * Starts as an empty list so getCount returns 0 before setData is called.
	 */
	private List<CallMessage> callMesg;
	private int type;

	public ReceivedCallAdapter(Context context, CusPullListView listView,
			int type) {
		super();
		this.type = type;
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		callMesg = new ArrayList<CallMessage>();
	}

	/**
	 * Replaces the reference without notifying the list, so the caller must call
	 * notifyDataSetChanged for the new rows to appear; passing null makes getCount throw.
	 */
	public void setData(List<CallMessage> callMesg) {
		this.callMesg = callMesg;
	}

	/**
	 * Shows the messageguide image over the list only while the preference still asks for it;
	 * tapping the guide closes it and calls setShowMessageGuide.
	 */
	private void showGuide() {
		final UserPerference mUpf = new UserPerference(context);
		if (mUpf.isShowMessageGuide()) {
			final ViewUserGuide guide = new ViewUserGuide(context,
					R.drawable.messageguide);
			guide.setListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					guide.dismiss();
					mUpf.setShowMessageGuide();
				}
			});
			guide.show(listView);
		}
	}

	/**
	 * Handler() binds to the looper of the thread that builds the adapter, so any message sent
	 * here, whatever its what value, runs showGuide on that thread.
	 */
	private Handler mHadler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			showGuide();
		}
	};

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		}
	};

	/**
	 * Sleeps handlerTime rounds of 500 ms (about one second with the default 2) while holding the
	 * view's monitor, then posts the view as msg.obj with what 0 to mHandler. An interrupt only
	 * cuts the current sleep short, and the loop goes on.
	 */
	class ViewThread extends Thread {
		View view;

		public ViewThread(View v) {
			this.view = v;
		}

		int handlerTime = 2;

		public void run() {
			super.run();
			synchronized (view) {
				while (handlerTime > 0) {
					handlerTime--;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = mHandler.obtainMessage();
				msg.obj = view;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public int getCount() {
		return callMesg.size();
	}

	@Override
	public Object getItem(int position) {
		return callMesg.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RecViewHolder oHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.missedcall_item, null);
			oHolder = new RecViewHolder();
			oHolder.listview_item = (ListViewItem) convertView;
			oHolder.numb = (TextView) convertView
					.findViewById(R.id.missedcall_numb);
			oHolder.tele = (TextView) convertView
					.findViewById(R.id.missedcall_tele);
			oHolder.area = (TextView) convertView
					.findViewById(R.id.missedcall_area);
			oHolder.time = (TextView) convertView
					.findViewById(R.id.missedcall_time);
			oHolder.front = convertView.findViewById(R.id.front);
			oHolder.del = (Button) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(oHolder);
		} else {
			oHolder = (RecViewHolder) convertView.getTag();
		}

		final CallMessage message = (CallMessage) getItem(position);

		// Operator codes 1, 2 and 3 map to the three carrier labels; any other code leaves the
		// label's text untouched.
		switch (message.getOperator()) {
		case 1:
			oHolder.tele.setText("移动");
			break;
		case 2:
			oHolder.tele.setText("联通");
			break;
		case 3:
			oHolder.tele.setText("电信");
			break;
		default:
			break;
		}
		// A new call ("1") colors all four texts city_support; any other value sets black, with
		// gray for the time. Both branches set every color because a recycled row still carries
		// the colors of its last bind. getIsnew must not return null.
		if (message.getIsnew().equals("1")) {
			oHolder.area.setTextColor(context.getResources().getColor(
					R.color.city_support));
			oHolder.numb.setTextColor(context.getResources().getColor(
					R.color.city_support));
			oHolder.time.setTextColor(context.getResources().getColor(
					R.color.city_support));
			oHolder.tele.setTextColor(context.getResources().getColor(
					R.color.city_support));
		} else {
			oHolder.area.setTextColor(context.getResources().getColor(
					R.color.black));
			oHolder.numb.setTextColor(context.getResources().getColor(
					R.color.black));
			oHolder.time.setTextColor(context.getResources().getColor(
					R.color.gray));
			oHolder.tele.setTextColor(context.getResources().getColor(
					R.color.black));
		}

		oHolder.area.setText(message.getArea());
		oHolder.numb.setText(message.getPhone());
		// The stored time must be a string holding a long, which Tools.dateFormat turns into
		// display text; a non-numeric value throws NumberFormatException here.
		oHolder.time.setText(Tools.dateFormat(Long.parseLong(message.getTime())));

		// The click listeners read the listener field only when tapped, so setOnItemTouchListener
		// may come after binding but must come before any tap. Each bind replaces both listeners,
		// so a recycled row reports its current message.
		oHolder.listview_item.setOnViewClickListener(new ListViewItem.OnViewClickListener() {

			@Override
			public void onItemClick() {
				listener.onItemClick(message);
			}
		});
		oHolder.del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemDel(message);
			}
		});

		return convertView;
	}

	public class RecViewHolder {
		public View front;
		public ListViewItem listview_item;
		public TextView numb;
		public TextView time;
		public TextView area;
		public TextView tele;
		public Button del;
	}

	public void setOnItemTouchListener(OnItemTouchListener listener) {
		this.listener = listener;
	}

	private OnItemTouchListener listener;

	/**
	 * onItemClick receives the tapped row's CallMessage, and onItemDel the CallMessage of the row
	 * whose delete button was pressed.
	 */
	public interface OnItemTouchListener {

		void onItemClick(CallMessage message);

		void onItemDel(CallMessage message);
	}

}
