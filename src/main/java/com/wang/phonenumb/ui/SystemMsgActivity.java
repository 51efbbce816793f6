package com.wang.phonenumb.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.ReceivedCallAdapter;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.view.CusPullListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows system messages (type 3) from the local database, then fetches new ones from the server
 * and stores them. A swiped row's 删除 deletes the message; a tap does nothing more.
 */
public class SystemMsgActivity extends BaseActivity implements NetResponseListener, CusPullListView.IXListViewListener, ReceivedCallAdapter.OnItemTouchListener {
	private CusPullListView listView;
	private PNDataBase db;
	private ReceivedCallAdapter adapter;
	private TextView text;
	private List<CallMessage> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		setTitleText("系统消息");
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.title_text_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (CusPullListView) findViewById(R.id.missedcall_list);
		listView.setXListViewListener(this);
		text = new TextView(this);
		text.setText("暂时没有数据！");
		listView.addHeaderView(text);
		adapter = new ReceivedCallAdapter(this, listView, 3);
		adapter.setOnItemTouchListener(this);
		db = new PNDataBase(this);
		// Cached rows are shown at once, before the network reply arrives.
		data = db.getAllMessageaByType("3");
		
		if (data.size() == 0) {
			text.setVisibility(View.VISIBLE);
		} else {
			listView.removeHeaderView(text);
		}
		adapter.setData(data);
		listView.setAdapter(adapter);
		
		showProgress();
		refreshView();
	}

	private void refreshView() {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		HttpConnection.requestService("message", "sysmsg", requestContent, this);
	}

	@Override
	public void onNetResponse(String result) {
		// The progress and the pull header are dismissed before parsing, so they close on every
		// reply, including bad or failed ones.
		dismissProgress();
		onLoadComplete();
		showNetErrorToast(result);
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
			if (status == 1) {
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.get(i);
					String id = object.getString("id");
					String mid = object.getString("maid");
					String title = object.getString("title");
					String isnew = object.getString("isnew");
					String numb = object.getString("content");
					String time = object.getString("dateline");
					// Every key is read with getString, so a missing key throws. The loop then
					// stops, items already inserted stay stored, and refresh() is skipped.
					db.insertMsg(3, id, title, numb, time, isnew, 1, "", mid);
				}
				refresh();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads from the database, so the list shows all stored type-3 rows, not just this reply.
	 */
	private void refresh() {
		data = db.getAllMessageaByType("3");

		if (data.size() == 0) {
			text.setVisibility(View.VISIBLE);
		} else {
			listView.removeHeaderView(text);
		}
		adapter.setData(data);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		refreshView();
	}

	@Override
	public void onItemClick(CallMessage message) {
	}

	/**
	 * Deletes the message on the server as the message centre does; on success the stored system
	 * messages are fetched again, so the row leaves the store and the list.
	 */
	@Override
	public void onItemDel(CallMessage message) {
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", new UserPerference(this).getCurrUser());
		requestContent.put("type", "sysmsg");
		requestContent.put("id", message.getId());
		HttpConnection.requestService("message", "del", requestContent, new NetResponseListener() {

			@Override
			public void onNetResponse(String result) {
				try {
					if (new JSONObject(result).getInt("status") == 1) {
						showMsg("删除成功");
						db.deleteMsg(3);
						refreshView();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showMsg("删除失败");
			}
		});
	}

	/**
	 * Load more does nothing; all messages come from refresh.
	 */
	@Override
	public void onLoadMore() {
	}

	private void onLoadComplete() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

}
