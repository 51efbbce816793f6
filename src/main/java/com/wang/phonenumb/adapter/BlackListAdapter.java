/*
 * Lists blocked numbers, one recycled row each, showing the spaced number, its area and an
 * operator icon, with a delete button on a back layer beneath a slidable front layer. Deleting
 * posts the entry's id to the blacklist service, then removes the number from the local
 * PNDataBase. It then asks BlackListActivity to refresh, and that activity also shows and
 * dismisses progress around the request.
 */
package com.wang.phonenumb.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.instance.PhoneNumb;
import com.wang.phonenumb.ui.BlackListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PhoneNumb> blacklist;
	private BlackListActivity context;

	public BlackListAdapter(BlackListActivity context, List<PhoneNumb> blacklist) {
		inflater = LayoutInflater.from(context);
		this.blacklist = blacklist;
		this.context = context;
	}

	/**
	 * The reply is not examined: once any response arrives, progress is dismissed, the number is
	 * removed locally and the screen refreshed, whatever the server returned.
	 */
	private void deleNumb(String bid, final String numb) {
		context.showProgress();
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(context).getCurrUser();
		requestContent.put("mainaccount", user);
		requestContent.put("id", bid);
		HttpConnection.requestService("blacklist", "del", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						context.dismissProgress();
						PNDataBase data = new PNDataBase(context);
						data.deleBlackListNumb(numb);
						context.refreshView();
					}
				});
	}

	@Override
	public int getCount() {
		return blacklist.size();
	}

	@Override
	public Object getItem(int position) {
		return blacklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlackViewHolder bHolder = null;
		// Rows are recycled: a new holder is built only when convertView is null; otherwise the
		// holder in its tag is reused and every field is rebound below.
		if (convertView == null) {
			bHolder = new BlackViewHolder();
			convertView = inflater.inflate(R.layout.blacklist_item, null);
			bHolder.numb = (TextView) convertView
					.findViewById(R.id.missedcall_numb);
			bHolder.tele = (ImageView) convertView
					.findViewById(R.id.missedcall_tele);
			bHolder.area = (TextView) convertView
					.findViewById(R.id.missedcall_area);
			bHolder.del = (Button) convertView.findViewById(R.id.btn_delete);
			bHolder.front = convertView.findViewById(R.id.front);
			bHolder.back = convertView.findViewById(R.id.back);
			// Both layers are reset to zero offset here only when the row is first created; a
			// recycled row is closed by the list's SlideListViewTouchListener as it is put aside.
			ViewHelper.setTranslationX(bHolder.front, 0);
			ViewHelper.setTranslationX(bHolder.back, 0);
			convertView.setTag(bHolder);
		} else {
			bHolder = (BlackViewHolder) convertView.getTag();
		}
		final PhoneNumb n = (PhoneNumb) getItem(position);
		String mainaccount = n.getNumb();
		// Uses the same 3-4-rest spacing for 11 or more characters, e.g. "13812345678" becomes
		// "138 1234 5678".
		if (mainaccount != null && mainaccount.length() >= 11) {
			mainaccount = mainaccount.substring(0, 3)
					+ " "
					+ mainaccount.substring(3, 7)
					+ " "
					+ mainaccount
							.substring(7);
		}
		bHolder.numb.setText(mainaccount);
		bHolder.area.setText(n.getRelegation());
		// The listener is replaced on every bind and captures this position's entry, so a recycled
		// row deletes the item it now shows.
		bHolder.del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleNumb(n.getBid(), n.getNumb());
			}
		});
		// operator: 1 China Mobile, 2 China Unicom, 3 China Telecom
		int operators = n.getOperators();
		switch (operators) {
		case 1:
			bHolder.tele.setImageResource(R.drawable.tele_yidong);
			break;
		case 2:
			bHolder.tele.setImageResource(R.drawable.tele_liantong);
			break;
		case 3:
			bHolder.tele.setImageResource(R.drawable.tele_dianxin);
			break;
		default:
			// Unknown operator codes get a transparent image, so a recycled row does not keep the
			// previous entry's icon.
			bHolder.tele.setImageResource(android.R.color.transparent);
			break;
		}
		return convertView;
	}

	/**
	 * Only swaps the list reference and does not notify; rows change only after
	 * notifyDataSetChanged or another redraw.
	 */
	public void setBlackList(List<PhoneNumb> blackList) {
		this.blacklist = blackList;
	}

	public static class BlackViewHolder {
		public TextView numb;
		public ImageView tele;
		public TextView area;
		public Button del;
		public View front;
		public View back;
	}

}
