/*
 * Lists call and message records of several kinds in one list, choosing a row layout by each
 * CallMessage's type: 0 to 2 use the missed-call layout, 3 a system message layout and 4 a section
 * title. getView inflates a fresh row on every call, fills the one holder in ViewHolderSet that
 * matches the type, then binds text, colours and a delete tap that hands the message to the
 * OnItemTouchListener. The list comes from setMessages or setData and must be set before the view
 * asks for a count. A handler on the creating thread can show a one-time guide image tracked in
 * user preferences.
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
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.ViewUserGuide;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<CallMessage> callMesg;
	private OnItemTouchListener listener;

	public MessageAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only replaces the list reference without notifying observers, so the caller must refresh the
	 * list view afterwards.
	 */
	public void setMessages(List<CallMessage> callMesg) {
		this.callMesg = callMesg;
	}

	/******** 用户引导 *******/
	private void showGuide() {
		// The guide shows only while the preference allows it; its click both closes it and
		// records the dismissal, so it does not appear again.
		final UserPerference mUpf = new UserPerference(context);
		if (mUpf.isShowMessageGuide()) {
			final ViewUserGuide guide = new ViewUserGuide(context,
					R.drawable.messageguide);
			guide.setListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					guide.dismiss();
					mUpf.setShowMessageGuide();
				}
			});
		}
	}

	/**
	 * Same effect as setMessages: only the list reference changes.
	 */
	public void setData(List<CallMessage> callMesg) {
		this.callMesg = callMesg;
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
		// Recycled rows are not reused, because a recycled row may carry a different layout than
		// this message's type needs; each call inflates and tags a new row.
		ViewHolderSet vHolder = new ViewHolderSet();
		final CallMessage message = (CallMessage) getItem(position);
		// For a type outside 0 to 4 neither switch matches, so the method returns the convertView
		// it was given, which may be null.
		switch (message.getType()) {
		case 0:
		case 1:
		case 2:
			convertView = inflater.inflate(R.layout.missedcall_item, null);
			OtherViewHolder oHolder = new OtherViewHolder();
			oHolder.numb = (TextView) convertView
					.findViewById(R.id.missedcall_numb);
			oHolder.tele = (TextView) convertView
					.findViewById(R.id.missedcall_tele);
			oHolder.area = (TextView) convertView
					.findViewById(R.id.missedcall_area);
			oHolder.time = (TextView) convertView
					.findViewById(R.id.missedcall_time);
			 oHolder.front = convertView.findViewById(R.id.front); 
			 oHolder.back = convertView.findViewById(R.id.back); 
			 // ViewHelper from NineOldAndroids applies translation on older platform versions as
			 // well; both layers of a new row begin unshifted.
			 ViewHelper.setTranslationX(oHolder.front, 0); 
			 ViewHelper.setTranslationX(oHolder.back,0);
			oHolder.del = (Button)convertView.findViewById(R.id.btn_delete);
			vHolder.oViewHolder = oHolder;
			convertView.setTag(vHolder);
			break;
		case 3:
			convertView = inflater.inflate(R.layout.message_sys_item, null);
			SysViewHolder sysHolder = new SysViewHolder();
			sysHolder.title = (TextView) convertView
					.findViewById(R.id.message_sys_title);
			sysHolder.area = (TextView) convertView
					.findViewById(R.id.message_sys_content);
			sysHolder.time = (TextView) convertView
					.findViewById(R.id.message_sys_time);
			 sysHolder.front = convertView.findViewById(R.id.front); 
			 sysHolder.back = convertView.findViewById(R.id.back); 
			 ViewHelper.setTranslationX(sysHolder.front, 0); 
			 ViewHelper.setTranslationX(sysHolder.back,0);
			sysHolder.del = (Button)convertView.findViewById(R.id.btn_delete);
			vHolder.sysHolder = sysHolder;
			convertView.setTag(vHolder);
			break;
		case 4:
			convertView = inflater.inflate(R.layout.message_title_item, null);
			TitleViewHolder tHolder = new TitleViewHolder();
			tHolder.title = (TextView) convertView
					.findViewById(R.id.message_title_title);
			vHolder.tHolder = tHolder;
			convertView.setTag(vHolder);
			break;
		}

		switch (message.getType()) {
		case 0:
		case 1:
		case 2:
			OtherViewHolder oHolder = vHolder.oViewHolder;
			// Numbers of 11 or more characters are grouped 3-4-rest. For example, "12345678901"
			// becomes "123 4567 8901", and a 12-character number keeps its last five digits
			// together. Shorter or null values are shown unchanged.
			String mainaccount = message.getPhone();
			if(mainaccount != null && mainaccount.length() >= 11)
				mainaccount = mainaccount.substring(0, 3) + " "
					+ mainaccount.substring(3, 7) + " "
					+ mainaccount.substring(7);
			oHolder.numb.setText(mainaccount);
			oHolder.area.setText(message.getArea());
			// The stored time must be the decimal text of a long, since parseLong throws on
			// anything else; Tools.dateFormat turns it into display text.
			oHolder.time.setText(Tools.dateFormat(Long.parseLong(message
					.getTime())));
			// Operator codes 1, 2 and 3 select one of three fixed carrier labels; any other code
			// leaves the layout's own text.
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
			}

			// Only the string "1" marks a record as new, which paints every text in the highlight
			// colour; other values give black text with a gray time. getIsnew must not return
			// null.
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
			oHolder.del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onItemDel(message);
				}
			});
			break;
		case 3:
			SysViewHolder sysHolder = vHolder.sysHolder;
			sysHolder.title.setText(message.getTitle());
			// For system messages, the body text is kept in the phone field.
			sysHolder.area.setText(message.getPhone());
			sysHolder.time.setText(Tools.dateFormat(Long.parseLong(message
					.getTime())));

			if (message.getIsnew().equals("1")) {
				sysHolder.area.setTextColor(context.getResources().getColor(
						R.color.city_support));
				sysHolder.title.setTextColor(context.getResources().getColor(
						R.color.city_support));
				sysHolder.time.setTextColor(context.getResources().getColor(
						R.color.city_support));
			} else {
				sysHolder.area.setTextColor(context.getResources().getColor(
						R.color.black));
				sysHolder.title.setTextColor(context.getResources().getColor(
						R.color.black));
				sysHolder.time.setTextColor(context.getResources().getColor(
						R.color.gray));
			}
			sysHolder.del.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onItemDel(message);
				}
			});
			break;
		case 4:
			TitleViewHolder tHolder = vHolder.tHolder;
			// Title rows also take their text from the phone field.
			tHolder.title.setText(message.getPhone());
			;
			break;
		}
		return convertView;
	}

	public class TitleViewHolder {
		public TextView title;
	}

	public class OtherViewHolder {
		public TextView tele;
		public TextView area;
		public TextView numb;
		public TextView time;
		public View front;
		public View back;
		public Button del;
	}

	public class SysViewHolder {
		public TextView title;
		public TextView area;
		public TextView time;
		public View front;
		public View back;
		public Button del;
	}

	/**
	 * Only the holder for the row's type is filled; the other two stay null.
	 */
	public class ViewHolderSet {
		public OtherViewHolder oViewHolder;
		public SysViewHolder sysHolder;
		public TitleViewHolder tHolder;
	}
	
	/**
	 * onItemDel receives the message object itself, not its position.
	 */
	public static interface OnItemTouchListener{
		public void onItemClick(int position);
		public void onItemDel(CallMessage message);
	}
	
	public void setOnItemTouchListener(OnItemTouchListener listener){
		this.listener = listener;
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
		};
	};
	
	/**
	 * Calls showGuide for any message it receives, on the thread that created the adapter.
	 */
	private Handler mHadler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			showGuide();
		};
	};
	
	/**
	 * Waits about one second (two 500 ms sleeps), then sends its view to mHandler as msg.obj with
	 * what 0. Holding the view's lock makes threads for the same view run one after another, and
	 * an interruption only cuts a sleep short.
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
						Thread.sleep(500);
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
