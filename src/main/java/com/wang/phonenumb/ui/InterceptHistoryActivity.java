/*
 * Shows the logged-in account's intercepted calls. onCreate asks the server for the
 * "message/block" list. onNetResponse replaces the local type-2 rows in PNDataBase with that list,
 * and refresh reloads the adapter from the database. Pull-to-refresh, deletes and the read report
 * all end by calling refreshView again, so the database is what the list shows. Menu choices come
 * back through onMenuItemClick after MenuActivity is started with a static listener. Actions on a
 * single row use cmsg, the last row tapped.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.ReceivedCallAdapter;
import com.wang.phonenumb.adapter.ReceivedCallAdapter.OnItemTouchListener;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.ui.MenuActivity.OnMenuItemClickListener;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.CusPullListView.IXListViewListener;
import com.wang.phonenumb.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists intercepted calls, stored as message type 2. Each server load replaces the local rows. New
 * rows the user has scrolled past are collected in readeds and reported as read when the back key
 * or a title button is pressed.
 */
public class InterceptHistoryActivity extends BaseActivity implements
		NetResponseListener, IXListViewListener, OnItemTouchListener,
		OnMenuItemClickListener, OnClickListener, OnScrollListener {
	private ReceivedCallAdapter adapter;
	private PNDataBase db;
	private LoadingView loading;
	/**
	 * Same list the adapter holds; refresh swaps in a fresh database query each time, and setRead
	 * indexes it by list position.
	 */
	private List<CallMessage> data;
	private TextView clear;
	private CusPullListView listView;

	/**
	 * Row last tapped in onItemClick; menu codes 8 to 10 act on its phone number, so they depend
	 * on a tap having set it first.
	 */
	private CallMessage cmsg;

	/**
	 * setRead checks contains before adding, so each id is held once.
	 */
	private List<String> readeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercept_history);
		setTitleText("拦截历史");
		listView = (CusPullListView) findViewById(R.id.history_list);
		// Pull-up loading is turned off, so only the pull-down gesture reaches onRefresh.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(this);
		loading = (LoadingView) findViewById(R.id.respond_hit);

		findViewById(R.id.phone_bind).setVisibility(View.GONE);

		clear = (TextView) findViewById(R.id.bind_complete);
		clear.setVisibility(View.VISIBLE);
		clear.setText("清空");
		clear.setOnClickListener(this);
		// Passes the same message type, 2, that the database calls in this class use.
		adapter = new ReceivedCallAdapter(this, listView, 2);
		adapter.setOnItemTouchListener(this);
		db = new PNDataBase(this);

		readeds = new ArrayList<String>();

		// Starts empty so the adapter has a list before the first server reply arrives.
		data = new ArrayList<CallMessage>();
		adapter.setData(data);
		listView.setAdapter(adapter);

		findViewById(R.id.title_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		findViewById(R.id.title_text_2).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// The loading view stays up until refresh finds at least one row.
		showProgress();
		refreshView();
	}

	/**
	 * Requests the block list for the current account; the reply comes back to this activity's
	 * onNetResponse.
	 */
	private void refreshView() {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		HttpConnection.requestService("message", "block", requestContent, this);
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
		showNetErrorToast(result);
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
			if (status == 1) {
				// replace the locally cached intercepted calls with the server list
				db.deleteMsg(2);
				JSONArray array = obj.getJSONArray("list");
				// Every element needs all seven keys; a missing one throws JSONException, which
				// ends the loop and falls back to refresh with only the rows inserted so far.
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject) array.get(i);
					String id = object.getString("id");
					String time = object.getString("calltime");
					String numb = object.getString("fromphonenumber");
					String mobileArea = object.getString("mobilearea");
					int operator = object.getInt("operator");
					String mid = object.getString("pnid");
					String isnew = object.getString("isnew");
					db.insertMsg(2, id, "", numb, time, isnew,
							operator, mobileArea, mid);
				}
				refresh();
			} else {
				// A status other than 1 leaves the database untouched and turns the loading view
				// into the empty-list label.
				onLoadComplete();
				loading.setProgressVisiable(View.GONE);
				loading.setText("暂无记录");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be parsed still rebuilds the list from the local rows.
			refresh();
		}
	}

	/**
	 * Stops the pull indicator and rebuilds the list from type-2 rows. When rows exist, setRead(0,
	 * 10) collects new rows at positions 0 to 9, since the loop end is exclusive.
	 */
	private void refresh() {
		onLoadComplete();
		data = db.getAllMessageaByType("2");
		adapter.setData(data);
		adapter.notifyDataSetChanged();
		if (data != null && data.size() > 0) {
			dismissProgress();
			setRead(0, 10);
		} else {
			// An empty result reuses the loading view as an empty-state label, with its spinner
			// hidden.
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

	/**
	 * Asks the server to delete messages of the given type, "all" or "readed" from the menu. With
	 * an empty list nothing is sent. The reply only chooses the toast text; the list is reloaded
	 * in every case, even when the reply cannot be parsed.
	 */
	public void delMsg(final String type) {
		if (data == null || data.size() == 0) {
			return;
		}
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("type", type);
		HttpConnection.requestService("message", "delall", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						try {
							JSONObject jobj = new JSONObject(result);
							int status = jobj.getInt("status");
							if (status != 1) {
								showMsg("清空失败");
							} else {
								showMsg("已清空");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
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
		HttpConnection.requestService("message", "del", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						if (result == null || result.equals("") || result.length() == 0) {
							showMsg("删除失败");
							return;
						}
						try {
							JSONObject obj = new JSONObject(result);
							int status = obj.getInt("status");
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
		refreshView();
	}

	@Override
	public void onItemClick(CallMessage msg) {
		cmsg = msg;
		Intent intent = new Intent(this, MenuActivity.class);
		MenuActivity.setOnMenuItemClickListener(this);
		intent.putExtra("from", 5);
		startNewActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_complete:
			Intent intent = new Intent(this, MenuActivity.class);
			MenuActivity.setOnMenuItemClickListener(this);
			intent.putExtra("from", 4);
			startNewActivity(intent);
			break;
		}
	}

	@Override
	public void onMenuItemClick(int what) {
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

	/**
	 * Adds one number to the account's blacklist. A reply whose status is missing or null counts
	 * as a failure. The list is not reloaded afterwards.
	 */
	public void addToBlackList(String phoneNum) {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		requestContent.put("phonenumbers", phoneNum);
		HttpConnection.requestService("blacklist", "add", requestContent,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.isNull("status")) {
								showMsg("添加失败");
								return;
							}
							int status = jsonObj.getInt("status");
							if (status == 1) {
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
		// The back key reports read ids, as the title buttons do.
		read();
		finish();
	}

	/**
	 * Joins the collected ids into one request. For example, ids a and b build "a,b,", and the
	 * trailing comma is dropped to give "a,b". Any reply, success or not, resets the intercept
	 * count to 0 and reloads the list. Nothing is sent when no id has been collected.
	 */
	public void read() {
		if (readeds == null || readeds.size() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String msg : readeds) {
			sb.append(msg + ",");
		}
		String ids = sb.toString();
		if (ids.contains(",")) {
			ids = sb.deleteCharAt(sb.length() - 1).toString();
		}
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("id", ids);
		HttpConnection.requestService("message", "readed", requestContent,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						mUpf.setInterceptCallCount(0);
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
		// Only a finished scroll is handled, so ids are collected once per stop rather than on
		// every scroll step.
		if (scrollState == SCROLL_STATE_IDLE) {
			int from = view.getFirstVisiblePosition();
			// The pull list's header row is taken off.
			if (from > 0) {
				from--;
			}
			// setRead stops before to, so with first visible 3 and last 8 the positions checked
			// are 2 to 7.
			int to = view.getLastVisiblePosition();
			setRead(from, to);
		}
	}

	/**
	 * Adds the ids of rows in [from, to) whose isnew flag is "1". Positions past the end of data
	 * are skipped, so callers may pass a range longer than the list.
	 */
	public void setRead(int from, int to) {
		for (int i = from; i < to; i++) {
			if (i < data.size()) {
				CallMessage msg = data.get(i);
				if (msg.getIsnew().equals("1")
						&& !readeds.contains(msg.getId())) {
					readeds.add(msg.getId());
				}
			}
		}
	}
}
