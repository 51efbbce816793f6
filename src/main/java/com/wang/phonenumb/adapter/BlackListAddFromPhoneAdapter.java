/*
 * Shows phone contacts as rows of name, number and a selectable state button, used to pick which
 * ones to add to the blacklist. Each row reads its Number item on bind, and a tap anywhere on the
 * row asks the registered OnDataChangeListener to flip that item's state. The adapter does not
 * change the item, so the button's selected look changes only after the listener updates the list
 * and the list is redrawn.
 */
package com.wang.phonenumb.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.wang.phonenumb.R;
import com.wang.phonenumb.ui.BlackListAddActivity;
import com.wang.phonenumb.ui.BlackListAddActivity.Number;

import java.util.List;

public class BlackListAddFromPhoneAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Number> blacklist;
	private OnDataChangeListener listener;
	private BlackListAddActivity context;
	
	
	
	public BlackListAddFromPhoneAdapter(BlackListAddActivity context, List<Number> blacklist) {
		inflater = LayoutInflater.from(context);
		this.blacklist = blacklist;
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		BlackViewHolder bHolder = null;
		// A holder is created only for a freshly inflated row; recycled rows bring theirs back
		// through the tag.
		if(convertView == null){
			bHolder = new BlackViewHolder();
			convertView = inflater.inflate(R.layout.blacklist_add_phone_item,null);
			bHolder.numb = (TextView)convertView.findViewById(R.id.blacklist_add_phone_item_numb);
			bHolder.layout = convertView.findViewById(R.id.blacklist_contact_item);
			bHolder.state = (Button)convertView.findViewById(R.id.blacklist_add_phone_item_state);
			bHolder.name = (TextView)convertView.findViewById(R.id.blacklist_add_phone_item_name);
			convertView.setTag(bHolder);
		}else{
			bHolder = (BlackViewHolder) convertView.getTag();
		}
		final Number n = (Number) getItem(position);
		
		bHolder.name.setText(n.name);
		bHolder.numb.setText(n.number);
		// The button shows as selected exactly when state is 1; any other value, including 0,
		// shows it unselected.
		bHolder.state.setSelected(n.state == 1);
		
		bHolder.layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the opposite state: state 1 asks for 0, and every other value asks for 1.
				// The row's list position, captured at bind time, identifies the item.
				if(n.state == 1)
					listener.onDataChange(position,0);
				else 
					listener.onDataChange(position,1);
			}
		});
		return convertView;
	}
	
	public static class BlackViewHolder{
		public View layout;
		public TextView name;
		public TextView numb;
		public Button state;
	}
	
	public static interface OnDataChangeListener{
		public void onDataChange(int position,int state);
	}
	
	/**
	 * Must be called before rows are tapped, as the click handler uses the listener directly.
	 */
	public void setOnDataChangeListener(OnDataChangeListener listener){
		this.listener = listener;
	}

}
