/*
 * Shows the current user's received calls. A "received" request to the server rewrites the local
 * database, and refresh() then reads the list back from that database into the adapter. Ids of
 * rows that come into view while still flagged new are collected in readeds. read() sends them as
 * one "readed" request when the screen is left. The clear button and item taps open MenuActivity,
 * whose choice comes back through onMenuItemClick to delete, blacklist, text or call.
 * Pull-to-refresh and every successful change rerun the same fetch.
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
 * 已接电话
 */

public class ReceivedCallActivity extends BaseActivity implements
		NetResponseListener, IXListViewListener,
		OnItemTouchListener, OnMenuItemClickListener, OnClickListener,
		OnScrollListener {
	private CusPullListView listView;
	private ReceivedCallAdapter adapter;
	private PNDataBase db;
	/**
	 * List the adapter shows. refresh() replaces it with whatever the database returns, so it can
	 * become null.
	 */
	private List<CallMessage> data;
	/**
	 * Ids of new calls seen on screen and not yet reported to the server. Duplicates are kept out
	 * by setRead.
	 */
	private List<String> readeds;

	private LoadingView loading;
	/**
	 * Call whose menu is open, set by onItemClick. Menu cases 8 to 10 read it.
	 */
	private CallMessage cmsg;
	private TextView clear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_received_call);
		setTitleText("已接电话");
		listView = (CusPullListView) findViewById(R.id.receivedcall_list);
		// Only pull-to-refresh is used, which is why onLoadMore is empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnScrollListener(this);
		loading = (LoadingView) findViewById(R.id.respond_hit);

		findViewById(R.id.phone_bind).setVisibility(View.GONE);

		clear = (TextView) findViewById(R.id.bind_complete);
		clear.setVisibility(View.VISIBLE);
		clear.setText("清空");
		clear.setOnClickListener(this);

		findViewById(R.id.title_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(R.id.title_text_2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		adapter = new ReceivedCallAdapter(this, listView, 0);
		adapter.setOnItemTouchListener(this);
		db = new PNDataBase(this);
		readeds = new ArrayList<String>();
		data = new ArrayList<CallMessage>();
		// The adapter gets an empty list before the first reply arrives, so it never starts with
		// no data.
		adapter.setData(data);
		listView.setAdapter(adapter);
		showProgress();
		refreshView();
	}

	public void refreshView() {
		Map<String, String> requestContent = new HashMap<String, String>();
		UserPerference perference = new UserPerference(this);
		String user = perference.getCurrUser();
		requestContent.put("mainaccount", user);
		HttpConnection.requestService("message", "received", requestContent,
				this/* this=NetResponseListener */);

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
		// If any element lacks one of these keys, getString or getInt throws. The loop stops, rows
		// already inserted stay, and the catch shows what the database holds.
		showNetErrorToast(result);
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
			if (status == 1) {
				// deleteMsg(0) runs before the inserts, and refresh reads back type "0". The list
				// shown is therefore what the database returns for that type after this reply.
				db.deleteMsg(0);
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
					String endtime = object.getString("endtime");
					db.insertMsg(0, id, endtime, numb, time, isnew, operator,
							mobileArea, mid);
				}
				refresh();
			} else {
				// A status other than 1 stops the pull spinner and turns the loading view into the
				// "no records" text. The database is not touched.
				onLoadComplete();

				loading.setProgressVisiable(View.GONE);
				loading.setText("暂无记录");
			}
		} catch (JSONException e) {

			e.printStackTrace();
			refresh();
		}

	}

	private void refresh() {
		data = db.getAllMessageaByType("0");
		onLoadComplete();
		adapter.setData(data);
		adapter.notifyDataSetChanged();
		// On an empty or null result, the loading view stays visible with its spinner hidden and
		// shows the "no records" text.
		if (data != null && data.size() > 0) {
			dismissProgress();
			// The first screen of rows counts as seen without any scrolling. With 3 rows, only
			// indexes 0 to 2 pass the size check in setRead.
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

	@Override
	public void onBackPressed() {
		// Queued read ids reach the server here, on back press, and from the title buttons.
		read();
		finish();
	}

	// 阅读
	public void read() {
		// With nothing queued, no request is made.
		if (readeds != null && readeds.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (String msg : readeds) {
				sb.append(msg + ",");
			}
			String ids = sb.toString();
			// With ids "5" and "9" the builder holds "5,9,", and dropping the last character sends
			// "5,9".
			if (ids.contains(","))
				ids = sb.deleteCharAt(sb.length() - 1).toString();
			UserPerference perference = new UserPerference(this);
			String user = perference.getCurrUser();
			Map<String, String> requestContent = new HashMap<String, String>();
			requestContent.put("mainaccount", user);
			requestContent.put("id", ids);
			HttpConnection.requestService("message", "readed", requestContent,
					new NetResponseListener() {

						@Override
						public void onNetResponse(String result) {
							// Any reply, failed or not, resets the stored received-call count and
							// reloads the list.
							mUpf.setRecevieredCallCount(0);
							refreshView();
						}
					});

		}

	}

	// 删除
	public void delMsg(String type) {
		// Clearing is only sent when rows are on screen. "all" or "readed" comes from
		// onMenuItemClick.
		if (data != null && data.size() != 0) {
			UserPerference perference = new UserPerference(this);
			String user = perference.getCurrUser();
			Map<String, String> requestContent = new HashMap<String, String>();
			requestContent.put("mainaccount", user);
			requestContent.put("type", type);

			HttpConnection.requestService("message", "delall", requestContent,
					new NetResponseListener() {

						public void onNetResponse(String result) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getInt("status") != 1) {
									showMsg("清空失败");
								} else
									showMsg("已清空");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The list is reloaded whatever the outcome, including when the reply
							// cannot be parsed.
							refreshView();

						}

					});
		}
	}

	// 单条
	@Override
	public void onItemDel(CallMessage msg) {

		UserPerference perference = new UserPerference(this);
		String user = perference.getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("id", msg.getId());
		HttpConnection.requestService("message", "del", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						// An empty reply counts as a failure and skips parsing.
						if (result == null || result.equals("")
								|| result.length() == 0) {
							showMsg("删除失败");
							return;
						}
						try {
							JSONObject jsonObj = new JSONObject(result);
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
		// A reload is requested at once as well, without waiting for the delete reply. A status of
		// 1 triggers a second one.
		refreshView();
	}

	@Override
	public void onItemClick(CallMessage msg) {
		cmsg = msg;
		Intent intent = new Intent(this, MenuActivity.class);
		// MenuActivity takes its listener through a static setter, so the listener must be set
		// before the menu starts. The "from" value, 5 here and 4 for the clear button, tells
		// MenuActivity which menu it is opening.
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
		switch (what) {
		case 6:// 删除全部
			delMsg("all");
			break;
		case 7:// 删除已读
			delMsg("readed");
			break;
		case 8:// 加入黑名单
			// Cases 8 to 10 depend on cmsg having been set by an earlier item click.
			addToBlackList(cmsg.getPhone());
			break;

		case 9:// 短信
			Tools.sms(this, cmsg.getPhone(), "网购卫兵");
			break;
		case 10:// 电话
			Tools.phone(this, cmsg.getPhone());
			break;
		default:
			break;
		}

	}

	public void addToBlackList(String phoneNum) {
		Map<String, String> requestContent = new HashMap<String, String>();
		UserPerference perference = new UserPerference(this);
		String user = perference.getCurrUser();
		requestContent.put("mainaccount", user);
		requestContent.put("phonenumbers", phoneNum);
		HttpConnection.requestService("blacklist", "add", requestContent,
				new NetResponseListener() {

					public void onNetResponse(String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							// isNull is checked first because getInt would throw on a null or
							// missing status. Any value other than 1 reports failure.
							if (jsonObj.isNull("status")
									|| jsonObj.getInt("status") != 1) {
								showMsg("添加失败");
							} else {
								showMsg("添加成功");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Rows are queued as read only after scrolling stops, not on every frame.
		if (scrollState == SCROLL_STATE_IDLE) {
			int firstVisiblePosition = view.getFirstVisiblePosition();
			// The pull list's header row is taken off.
			if (firstVisiblePosition > 0) {
				firstVisiblePosition--;
			}
			int lastVisiblePosition = view.getLastVisiblePosition();
			// The end index is exclusive in setRead. First 3 and last 8 become from 2 and to 8, so
			// indexes 2 to 7 are checked.
			setRead(firstVisiblePosition, lastVisiblePosition);
		}

	}

	public void setRead(int from, int to) {
		for (int i = from; i < to; i++) {
			// Positions past the data list, such as a footer row, are skipped.
			if (i < data.size()) {
				CallMessage msg = data.get(i);
				// Only rows whose isnew is "1" are queued, and each id only once.
				if (msg.getIsnew().equals("1") && !readeds.contains(msg.getId())) {
					readeds.add(msg.getId());
				}
			}
		}
	}
}
