/*
 * Missed calls for the current account are fetched from message/missed, and each reply is written
 * to the local cache before the list is redrawn from that cache. Pull-to-refresh, deletes and
 * clears all end in refreshView, so the adapter only ever shows database rows. New rows are added
 * to readeds when refresh runs and each time scrolling stops, and read() sends them in one
 * comma-joined request. Item taps and the clear button open MenuActivity, which reports the chosen
 * action back through onMenuItemClick.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.ReceivedCallAdapter;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the current user's missed calls. Each server reply is cached in the local database as
 * message type 1, and the list is always drawn from that cache. Ids of new rows that have been
 * shown are collected and reported as read when leaving with Back or the title buttons.
 */
public class MissedCallActivity extends BaseActivity implements
		NetResponseListener, CusPullListView.IXListViewListener,
		ReceivedCallAdapter.OnItemTouchListener,
		MenuActivity.OnMenuItemClickListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	private CusPullListView listView = null;
	private ReceivedCallAdapter adapter;
	/**
	 * Rows last read from the cache; refresh replaces this list object, so it is handed to the
	 * adapter again each time.
	 */
	private List<CallMessage> data;
	private TextView clear;

	private LoadingView loading;
	private PNDataBase db;
	/**
	 * Row whose menu is open; set by onItemClick and used by the per-row actions in
	 * onMenuItemClick.
	 */
	private CallMessage cmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_missed_call);
		setTitleText("未接来电");

		listView = (CusPullListView) findViewById(R.id.missedcall_list);
		// Only pull-down refresh is used; onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(this);

		loading = (LoadingView) findViewById(R.id.respond_hit);

		findViewById(R.id.phone_bind).setVisibility(View.GONE);
		clear = (TextView) findViewById(R.id.bind_complete);
		clear.setVisibility(View.VISIBLE);
		clear.setText("清空");
		clear.setOnClickListener(this);

		adapter = new ReceivedCallAdapter(this, listView, 1);
		adapter.setOnItemTouchListener(this);
		db = new PNDataBase(this);
		// Created before the first request so that setRead can add to it when the reply arrives.
		readeds = new ArrayList<String>();
		data = new ArrayList<CallMessage>();
		adapter.setData(data);
		listView.setAdapter(adapter);

		findViewById(R.id.title_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();

					}
				});

		findViewById(R.id.title_text_2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// The loading view stays up until refresh finds cached rows or a reply reports no records.
		showProgress();
		refreshView();
	}

	private void refreshView() {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		HttpConnection.requestService("message", "missed",
				requestContent, this);

	}

	@Override
	public void showProgress() {
		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismissProgress() {
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onNetResponse(String result) {
		this.showNetErrorToast(result);
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
			if (status == 1) {
				// The cache is wiped only after a reply with status 1; if parsing fails partway
				// through the list, the rows inserted so far are what refresh shows.
				db.deleteMsg(1);
				JSONArray array = obj.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.get(i);
					String id = object.getString("id");
					String time = object.getString("calltime");
					String numb = object.getString("fromphonenumber");
					String mobileArea = object.getString("mobilearea");
					int operator = object.getInt("operator");
					String mid = object.getString("pnid");
					String isnew = object.getString("isnew");
					db.insertMsg(1, id, "", numb, time, isnew, operator,
							mobileArea, mid);
				}
				refresh();
			} else {
				// Any status other than 1 leaves the cache untouched and shows the empty text
				// without reading it.
				onLoadComplete();
				loading.setProgressVisiable(View.GONE);
				loading.setText("暂无记录");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that is not valid JSON falls back to whatever the cache already holds.
			refresh();
		}
	}

	private void refresh() {
		onLoadComplete();
		data = db.getAllMessageaByType("1");
		adapter.setData(data);
		adapter.notifyDataSetChanged();
		if (data != null && data.size() > 0) {
			dismissProgress();
			// Marks rows 0 to 9 as seen, because the rows first on screen get no scroll-state
			// event.
			setRead(0, 10);
		} else {
			showProgress();
			loading.setProgressVisiable(View.GONE);
			loading.setText("暂无记录");
		}
	}

	@Override
	public void onRefresh() {
		refreshView();
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoadComplete() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	public void delMsg(final String type) {
		// With nothing listed, no clear request is sent.
		if (data == null || data.size() == 0) {
			return;
		}
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("type", type);
		requestContent.put("id", type);
		HttpConnection.requestService("message", "delall",
				requestContent, new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int status = jsonObj.getInt("status");
							if (status == 1) {
								showMsg("已清空");
							} else {
								showMsg("清空失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The list is reloaded whatever the outcome, including a reply that fails
						// to parse.
						refreshView();
					}
				});
	}

	@Override
	public void onItemDel(CallMessage msg) {
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("id", msg.getId());
		HttpConnection.requestService("message", "del",
				requestContent, new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						if (result == null || result.equals("")
								|| result.length() == 0) {
							showMsg("删除失败");
							return;
						}
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							int status = jsonObj.getInt("status");
							switch (status) {
							case 1:
								showMsg("删除成功");
								refreshView();
								break;
							default:
								showMsg("删除失败");
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		// Reloads at once without waiting for the delete reply; a successful delete reloads again
		// from its callback.
		refreshView();
	}

	@Override
	public void onItemClick(CallMessage msg) {
		cmsg = msg;
		Intent intent = new Intent(this, MenuActivity.class);
		// The listener is registered on MenuActivity before it starts, so the chosen item comes
		// back to onMenuItemClick here.
		MenuActivity.setOnMenuItemClickListener(this);
		intent.putExtra("from", 5);
		startNewActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bind_complete) {
			Intent intent = new Intent(this, MenuActivity.class);
			MenuActivity.setOnMenuItemClickListener(this);
			intent.putExtra("from", 4);
			startNewActivity(intent);
		}
	}

	@Override
	public void onMenuItemClick(int what) {
		// 6 and 7 clear the list, either all rows or only read ones; 8 to 10 act on cmsg, so they
		// rely on an earlier onItemClick having set it.
		switch (what) {
		case 6:
			delMsg("all");
			break;
		case 7:
			delMsg("readed");
			break;
		case 8:
			addToBlackList(cmsg.getPhone());
			break;
		case 9:
			Tools.sms(this, cmsg.getPhone(), "网购卫兵");
			break;
		case 10:
			Tools.phone(this, cmsg.getPhone());
			break;
		default:
			break;
		}
	}

	public void addToBlackList(String phoneNum) {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		requestContent.put("phonenumbers", phoneNum);

		HttpConnection.requestService("blacklist", "add",
				requestContent, new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							if (!jsonObj.isNull("status")
									&& jsonObj.getInt("status") == 1) {
								showMsg("添加成功");
							} else {
								showMsg("添加失败");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Both title buttons also land here, so each of the three exits reports the seen ids
		// before finishing.
		read();
		finish();
	}

	private List<String> readeds;

	public void read() {
		if (readeds == null || readeds.size() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String msg : readeds) {
			sb.append(msg + ",");
		}
		String ids = sb.toString();
		// Each id was appended with a trailing comma, so for readeds holding 12 and 15 the text
		// 12,15, becomes 12,15.
		if (ids.contains(",")) {
			ids = sb.deleteCharAt(sb.length() - 1).toString();
		}

		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("id", ids);
		HttpConnection.requestService("message", "readed",
				requestContent, new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						// The missed-call counter is reset and the list reloaded whatever the
						// reply contains.
						mUpf.setMissedCallCount(0);
						refreshView();
					}
				});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			int firstVisiblePosition = view.getFirstVisiblePosition();
			// The pull list's header row is taken off.
			if (firstVisiblePosition > 0) {
				firstVisiblePosition--;
			}
			int lastVisiblePosition = view.getLastVisiblePosition();
			// The end passed to setRead is exclusive. With positions 3 to 8 visible, this becomes
			// setRead(2, 8), which covers data rows 2 to 7, the rows at list positions 3 to 8.
			setRead(firstVisiblePosition, lastVisiblePosition);
		}
	}

	public void setRead(int from, int to) {
		// Indices past the end of data are skipped. Only rows with isnew of 1 that are not yet
		// listed are added, so readeds holds no duplicates.
		for (int i = from; i < to; i++) {
			if (i < data.size()) {
				CallMessage msg = data.get(i);
				if (msg.getIsnew().equals("1") && !readeds.contains(msg.getId())) {
					readeds.add(msg.getId());
				}
			}
		}
	}

}
