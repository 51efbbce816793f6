/*
 * Binds a list of Number entries to editable rows where blacklist numbers are typed, each row with
 * an add icon and a delete icon. getView reuses recycled rows through a holder and decides which
 * icons show from the item's id and state. Icon taps go to the single OnViewChangeListener
 * registered by setOnViewChangeListener. The adapter never changes the list itself; the listener
 * gets the id and state and is left to change the shared list and refresh.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.wang.phonenumb.R;
import com.wang.phonenumb.ui.BlackListAddActivity;
import com.wang.phonenumb.ui.BlackListAddActivity.Number;

import java.util.List;

public class BlackListAddAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<Number> blacklist;
	private OnViewChangeListener listener;
	private BlackListAddActivity context;
	private InputMethodManager imm;
	
	
	public BlackListAddAdapter(BlackListAddActivity context,List<Number> blacklist){
		inflater = LayoutInflater.from(context);
		this.blacklist = blacklist;
		this.context = context;
		imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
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
		// A new holder is built only when no recycled row is given; otherwise the one stored in
		// the row's tag is reused, so findViewById runs once per row view.
		BlackAddViewHolder bHolder = null;
		if(convertView == null){
			bHolder = new BlackAddViewHolder();
			convertView = inflater.inflate(R.layout.blacklist_add_item, null);
			bHolder.blacklist_add_item_del = (ImageView)convertView.findViewById(R.id.blacklist_add_item_del);
			bHolder.blacklist_add_item_numb = (EditText)convertView.findViewById(R.id.blacklist_add_item_numb);
			bHolder.blacklist_add_item_add = (ImageView)convertView.findViewById(R.id.blacklist_add_item_add);
			convertView.setTag(bHolder);
		}else{
			bHolder = (BlackAddViewHolder) convertView.getTag();
		}
		final Number n = (Number) getItem(position);
		
		// Delete is hidden only for the item with id 1 in state 1. For example, id 1/state 1 shows
		// add but no delete, while id 2/state 0 shows delete but no add.
		if(n.id == 1 && n.state == 1)
			bHolder.blacklist_add_item_del.setVisibility(View.INVISIBLE);
		else 
			bHolder.blacklist_add_item_del.setVisibility(View.VISIBLE);
		
		if(n.state == 1)
			bHolder.blacklist_add_item_add.setVisibility(View.VISIBLE);
		else
			bHolder.blacklist_add_item_add.setVisibility(View.INVISIBLE);
		// Text is reset from the item on every bind, so anything typed into a recycled EditText
		// and not yet added is replaced by this row's name.
		bHolder.blacklist_add_item_numb.setText(n.name);
		final EditText numb = bHolder.blacklist_add_item_numb;
		// Listeners are attached again on each bind so that taps on a recycled row report the item
		// now shown, not the one it showed before.
		bHolder.blacklist_add_item_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input is ignored. The first argument passed to the listener is the item's
				// id, not its list position.
				if(numb.getText() != null && !numb.getText().toString().equals("")){
					listener.onAddView(n.id,n.state,numb.getText().toString());
				}
					
			}
		});
		
		bHolder.blacklist_add_item_del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onDelView(n.id,n.state);
			}
		});
		return convertView;
	}
	
	public static class BlackAddViewHolder{
		public ImageView blacklist_add_item_del;
		public EditText blacklist_add_item_numb;
		public ImageView blacklist_add_item_add;
	}
	
	public static interface OnViewChangeListener{
		public void onDelView(int position,int state);
		public void onAddView(int position,int state, String numb);
	}
	
	/**
	 * Must be set before any row is tapped, since both click handlers call the listener without a
	 * check.
	 */
	public void setOnViewChangeListener(OnViewChangeListener listener){
		this.listener = listener;
	}

}
