/*
 * Shows the user's call and system messages as one sectioned, pull-to-refresh list. refershView
 * asks the server for the message list, then on a worker thread rewrites the local store from the
 * reply and calls reloadData. reloadData rebuilds the rows from the store and hands them to
 * mHandler on the main thread. Rows scrolled into view while new are queued by id in readeds or
 * sysreadeds, and read and readSysmsg report them when the user leaves. Row and menu actions
 * (delete, clear, blacklist, SMS, call) each send one request, and most of them refresh the list
 * afterwards.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.MessageAdapter;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.CallMessage;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.SlideListViewTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MesageActivity extends BaseActivity implements
		CusPullListView.IXListViewListener, View.OnClickListener,
		MessageAdapter.OnItemTouchListener,
		MenuActivity.OnMenuItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Pull-to-refresh list; pull-to-load-more is turned off in onCreate, which is why onLoadMore
	 * is empty.
	 */
	private CusPullListView msg_list;
	private TextView clear_msg;
	/**
	 * isExit is set on leaving and stops the store rewrite; isRequesting keeps one list request in
	 * flight at a time and is cleared in mHandler.
	 */
	private boolean isExit, isRequesting;
	/**
	 * Intent extra that picks the section order in reloadData: 2 puts received calls first, 3
	 * missed, 4 blocked, and anything else uses the order received, missed, blocked. A value of 1
	 * also sends the user to SplashActivity on exit.
	 */
	private int from = 0;
	private ArrayList<CallMessage> messages;
	private MessageAdapter adapter;
	private PNDataBase db;
	/**
	 * Row picked in onItemClick; the blacklist, SMS and call actions read its phone.
	 */
	private CallMessage cmsg;
	/**
	 * Ids of new rows seen on screen, with calls in readeds and system messages in sysreadeds,
	 * waiting to be reported to the server on exit.
	 */
	private ArrayList<String> readeds, sysreadeds;
	private ImageView phone_bind;
	/**
	 * Sticky section header drawn over the top of the list; onScroll sets its visibility and text.
	 */
	private View msg_title_cover;
	private TextView message_title_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mesage);
		setTitleText("消息中心");
		db = new PNDataBase(this);
		init();
		// Pull-to-load-more stays off, so only onRefresh triggers loading.
		msg_list.setPullLoadEnable(false);
		msg_list.setXListViewListener(this);
		msg_list.setOnScrollListener(this);
		readeds = new ArrayList<String>();
		sysreadeds = new ArrayList<String>();
		messages = new ArrayList<CallMessage>();
		adapter = new MessageAdapter(this);
		adapter.setOnItemTouchListener(this);
		// reloadData fills a new list off the main thread, so the list shown is not changed under
		// it; the adapter takes the new list in mHandler.
		adapter.setMessages(messages);
		msg_list.setAdapter(adapter);
		// The first fetch; rows appear once the server reply has been handled and mHandler swaps
		// the list in.
		refershView();
	}

	private void init() {
		from = getIntent().getIntExtra("from", 0);
		msg_list = (CusPullListView) findViewById(R.id.msg_list);
		phone_bind = (ImageView) findViewById(R.id.phone_bind);
		clear_msg = (TextView) findViewById(R.id.bind_complete);
		phone_bind.setVisibility(View.GONE);
		clear_msg.setVisibility(View.VISIBLE);
		clear_msg.setText("清空");
		msg_title_cover = findViewById(R.id.msg_title_cover);
		message_title_title = (TextView) findViewById(R.id.message_title_title);
		clear_msg.setOnClickListener(this);
		// The scaled paging touch slop is the distance a finger must move before
		// SlideListViewTouchListener treats the touch as a slide rather than a tap.
		ViewConfiguration configuration = ViewConfiguration.get(this);
		int touchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
		SlideListViewTouchListener touchListener = new SlideListViewTouchListener(
				msg_list, touchSlop);
		msg_list.setOnTouchListener(touchListener);
		touchListener.setOnItemTouchListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.title_text_2).setOnClickListener(this);
	}

	/**
	 * Runs on the worker thread started in refershView. Rows are rebuilt from the local store,
	 * with a type 4 row as each section title. The title text is carried in the phone field. A
	 * null list from the store leaves out both its title and its rows. System messages always come
	 * last. The rows go into a new local list, which mHandler makes the shown one on the main
	 * thread, so the main thread never reads a list that is being filled.
	 */
	public void reloadData() {
		ArrayList<CallMessage> messages = new ArrayList<CallMessage>();
		List<CallMessage> recList = db
				.getAllMessageaByType("0");
		List<CallMessage> misList = db
				.getAllMessageaByType("1");
		List<CallMessage> blockList = db
				.getAllMessageaByType("2");
		List<CallMessage> sysList = db
				.getAllMessageaByType("3");
		// Each branch adds the same three sections, with a title row only for lists the store
		// returned non-null, and the branches differ only in order. For example, from 3 with all
		// lists present gives: missed title, missed rows, received title, received rows, blocked
		// title, blocked rows.
		if (from == 2) {
			if (recList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("已接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(recList);
			}
			if (misList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("未接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(misList);
			}
			if (blockList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("拦截电话");
				message.setType(4);
				messages.add(message);
				messages.addAll(blockList);
			}
		} else if (from == 3) {

			if (misList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("未接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(misList);
			}
			if (recList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("已接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(recList);
			}
			if (blockList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("拦截电话");
				message.setType(4);
				messages.add(message);
				messages.addAll(blockList);
			}
		} else if (from == 4) {

			if (blockList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("拦截电话");
				message.setType(4);
				messages.add(message);
				messages.addAll(blockList);
			}
			if (recList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("已接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(recList);
			}
			if (misList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("未接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(misList);
			}
		} else {

			if (recList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("已接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(recList);
			}
			if (misList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("未接来电");
				message.setType(4);
				messages.add(message);
				messages.addAll(misList);
			}
			if (blockList != null) {
				CallMessage message = new CallMessage();
				message.setPhone("拦截电话");
				message.setType(4);
				messages.add(message);
				messages.addAll(blockList);
			}
		}
		if (sysList != null) {
			CallMessage message = new CallMessage();
			message.setPhone("系统消息");
			message.setType(4);
			messages.add(message);
			messages.addAll(sysList);
		}
		// UI work, and queueing the first rows as read, is handed to mHandler, which runs on the
		// main thread.
		mHandler.obtainMessage(0, messages).sendToTarget();
	}

	/**
	 * A second call while a request is pending does not queue another; it only stops the pull
	 * spinner and the progress bar, and the pending request's reply updates the list.
	 */
	private void refershView() {
		if (isRequesting) {
			onLoad();
			dismissProgress();
			return;
		}
		isRequesting = true;
		showProgress();
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();

		requestContent.put("mainaccount", user);
		HttpConnection.requestService("message", "list", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						// Parsing and database writes run on a new thread. onLoad below stops the
						// spinner as soon as the reply arrives, without waiting for this thread.
						new Thread() {
							public void run() {
								JSONObject obj;
								try {
									obj = new JSONObject(result);
									int status = obj.getInt("status");
									// A failed status or a missing list leaves the store as it is
									// and redraws from it. A JSONException partway through falls
									// to the reloadData at the end, so the list still redraws with
									// whatever was written.
									if (status != 1) {
										reloadData();
										return;
									} else {
										if (obj.isNull("list") || isExit) {
											reloadData();
											return;
										} else {
											// The local store is wiped only when status is 1, a
											// list is present and the screen is not being left
											// (handleResult stops at isExit). It is then refilled
											// from the response, so it mirrors the server.
											db.deleteMsg();
											JSONObject jslist = obj.getJSONObject("list");
											if (!jslist.isNull("received")) {
												handleResult(
														jslist.getJSONArray("received"),
														0);
											}
											if (!jslist.isNull("missed")) {
												handleResult(
														jslist.getJSONArray("missed"),
														1);
											}
											if (!jslist.isNull("block")) {
												handleResult(
														jslist.getJSONArray("block"),
														2);
											}
											if (!jslist.isNull("sysmsg")) {
												handleResult(
														jslist.getJSONArray("sysmsg"),
														3);
											}

										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								reloadData();
							}
						}.start();

						onLoad();
					}
				});
	}

	/**
	 * Synchronized on the activity, so the four section arrays are written one at a time. isExit
	 * is checked before each item, so leaving the screen stops the insert partway through. System
	 * messages (type 3) keep title and maid and get operator 1 with an empty area. Call types keep
	 * area and operator with an empty title and maid.
	 */
	private synchronized void handleResult(JSONArray array, int type) {
		if (array != null)
			try {
				for (int i = 0; i < array.length(); i++) {
					if (isExit)
						break;
					JSONObject object = (JSONObject) array.get(i);
					if (type == 3) {
						String id = object.getString("id");
						String mid = object.getString("maid");
						String title = object.getString("title");
						String isnew = object.getString("isnew");
						String numb = object.getString("content");
						String time = object.getString("dateline");
						db.insertMsg(3, id, title, numb,
								time, isnew, 1, "", mid);
					} else {
						String id = object.getString("id");
						String time = object.getString("calltime");
						String numb = object.getString("fromphonenumber");
						String mobileArea = object.getString("mobilearea");
						int operator = object.getInt("operator");
						String isnew = object.getString("isnew");
						db.insertMsg(type, id, "", numb, time, isnew,
								operator, mobileArea, "");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Built as a field on the main thread, so handleMessage runs there. The message code is
	 * ignored; obj is the list reloadData built.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Clearing isRequesting here, on the main thread after the rows are built, is what
			// lets the next refershView send a request.
			isRequesting = false;
			dismissProgress();
			messages = (ArrayList<CallMessage>) msg.obj;
			// Queues the new rows among list indexes 0 to 9 as read, since the first screenful is
			// seen without any scroll.
			setRead(0, 10);
			adapter.setMessages(messages);
			adapter.notifyDataSetChanged();

		}
	};

	@Override
	public void onRefresh() {
		refershView();
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Both stop calls are made, so the pull header and the footer reset whichever one was active.
	 */
	private void onLoad() {
		msg_list.stopRefresh();
		msg_list.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_del_all:
			delMsg("all");
			break;
		case R.id.msg_del_readed:
			delMsg("readed");
			break;
		case R.id.msg_to_blacklist:
			addToBlackList(cmsg.getPhone());
			break;
		case R.id.msg_sms_anwser:
			Tools.sms(this, cmsg.getPhone(), null);
			break;
		case R.id.msg_phone_anwser:
			Tools.phone(this, cmsg.getPhone());
			break;
		case R.id.title_text_2:
		case R.id.title_back:
			// Same exit path as onBackPressed: mark exit, report the queued read ids, and close.
			isExit = true;
			// Cleared so that the refresh each read callback starts is not swallowed by the
			// in-flight guard, while isExit keeps it from wiping the store.
			isRequesting = false;
			read();
			readSysmsg();
			if (from == 1) {
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.bind_complete: {
			Intent intent = new Intent(this, MenuActivity.class);
			// The listener is stored statically on MenuActivity and must be registered before the
			// menu opens. from 4 asks it for the clear menu, whose items come back as codes 6 and
			// 7.
			MenuActivity.setOnMenuItemClickListener(this);
			intent.putExtra("from", 4);
			startNewActivity(intent);
			break;
		}
		}

	}

	@Override
	public void onBackPressed() {
		isExit = true;
		isRequesting = false;
		read();
		readSysmsg();
		if (from == 1) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
		}
		finish();

	}

	/**
	 * Joins the queued ids with commas and drops the trailing comma, so ["12","15"] is sent as
	 * "12,15". When the server replies, whatever the content, it zeroes the stored received-call
	 * count and refreshes. An empty queue sends nothing.
	 */
	public void read() {
		if (readeds == null || readeds.size() == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (String msg : readeds) {
			sb.append(msg + ",");
		}
		String ids = sb.toString();
		if (ids.contains(","))
			ids = sb.deleteCharAt(sb.length() - 1).toString();
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();

		requestContent.put("mainaccount", user);
		requestContent.put("id", ids);
		HttpConnection.requestService("message", "readed", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						mUpf.setRecevieredCallCount(0);
						refershView();
					}

				});

	}

	/**
	 * Same as read, but for system message ids. The request carries type sysmsg, and the reply
	 * zeroes the system message count.
	 */
	public void readSysmsg() {
		if (sysreadeds == null || sysreadeds.size() == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (String msg : sysreadeds) {
			sb.append(msg + ",");
		}
		String ids = sb.toString();
		if (ids.contains(","))
			ids = sb.deleteCharAt(sb.length() - 1).toString();
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();

		requestContent.put("mainaccount", user);
		requestContent.put("id", ids);
		// Type sysmsg: the ids are system messages.
		requestContent.put("type", "sysmsg");
		HttpConnection.requestService("message", "readed", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						mUpf.setSystemMsgCount(0);
						refershView();

					}

				});

	}

	/**
	 * Type is "all" or "readed", as passed by the click and menu handlers. The list is refreshed
	 * after any reply, even one that fails to parse.
	 */
	public void delMsg(String type) {
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();

		requestContent.put("mainaccount", user);
		requestContent.put("type", type);

		HttpConnection.requestService("message", "delall", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int status = jsonObj.getInt("status");
							if (status != 1) {
								showMsg("清空失败");
							} else {
								showMsg("已清空");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						refershView();

					}

				});

	}

	@Override
	public void onItemDel(CallMessage msg) {
		String type = null;
		switch (msg.getType()) {
		case 0:
			type = "received";
			break;
		case 1:
			type = "missed";
			break;
		case 2:
			type = "block";
			break;
		case 3:
			type = "sysmsg";
			break;
		}
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("type", type);
		requestContent.put("id", msg.getId());
		HttpConnection.requestService("message", "del", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						// An empty or null reply is shown as a failed delete. The list is
						// refreshed only when status is 1.
						if (result == null || result.equals("")
								|| result.length() == 0) {
							showMsg("删除失败");
						} else {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int status = jsonObj.getInt("status");
								switch (status) {
								case 1:
									showMsg("删除成功");
									refershView();
									break;
								default:
									showMsg("删除失败");
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				});
	}

	@Override
	public void onItemClick(int position) {
		// The list's first row is not a message, so positions after it shift down by one: position
		// 3 reads messages index 2. Position 0 stays 0.
		if (position > 0) {
			position--;
		}
		if (position >= messages.size() || position < 0) {
			return;
		}
		CallMessage message = messages.get(position);
		// section titles
		if (message.getType() == 4) {
			return;
		}
		// system messages
		if (message.getType() == 3) {
			return;
		}
		this.cmsg = message;
		Intent intent = new Intent(this, MenuActivity.class);
		MenuActivity.setOnMenuItemClickListener(this);
		intent.putExtra("from", 5);
		// from 5 opens the per-row menu, whose choices return through onMenuItemClick as codes 8
		// to 10 using cmsg.
		startNewActivity(intent);

	}

	public void addToBlackList(String phoneNum) {
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(this).getCurrUser();
		requestContent.put("mainaccount", user);
		requestContent.put("phonenumbers", phoneNum);

		HttpConnection.requestService("blacklist", "add", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(final String result) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							// A reply without status counts as a failure. A reply that fails to
							// parse shows no message.
							if (!jsonObj.isNull("status")) {
								int status = jsonObj.getInt("status");
								if (status == 1) {
									showMsg("添加成功");
								} else {
									showMsg("添加失败");
								}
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position 0 is the list's first, non-message row, and positions past the data show no
		// header. Otherwise position p reads messages[p - 1]: for firstVisibleItem 5, messages[4]
		// is read, and a type 1 row there shows the missed-calls title.
		if (firstVisibleItem >= messages.size() || firstVisibleItem == 0) {
			msg_title_cover.setVisibility(View.INVISIBLE);
		} else {
			CallMessage message = messages.get(firstVisibleItem - 1);
			switch (message.getType()) {
			case 0:
				msg_title_cover.setVisibility(View.VISIBLE);
				message_title_title.setText("已接来电");
				break;
			case 1:
				msg_title_cover.setVisibility(View.VISIBLE);
				message_title_title.setText("未接来电");
				break;
			case 2:
				msg_title_cover.setVisibility(View.VISIBLE);
				message_title_title.setText("拦截来电");
				break;
			case 3:
				msg_title_cover.setVisibility(View.VISIBLE);
				message_title_title.setText("系统消息");
				break;
			case 4:
				// A title row shows its own section name, which reloadData stored in the phone
				// field.
				msg_title_cover.setVisibility(View.VISIBLE);
				message_title_title.setText(message.getPhone());
				break;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int firstVisiblePosition = view.getFirstVisiblePosition();
			// The header row is taken off, as onItemClick does.
			if (firstVisiblePosition > 0) {
				firstVisiblePosition--;
			}
			int lastVisiblePosition = view.getLastVisiblePosition();
			// setRead treats the end as exclusive, so the last visible position itself is not
			// queued.
			setRead(firstVisiblePosition, lastVisiblePosition);
		}
	}

	/**
	 * Scans rows from index from up to, not including, to, and stops at the list end. Only rows
	 * whose isnew is "1" are queued, and contains skips ids already queued. Type 3 ids go to
	 * sysreadeds, all others to readeds. Title rows (type 4) are skipped before this.
	 */
	public void setRead(int from, int to) {
		for (int i = from; i < to; i++) {
			if (i >= messages.size())
				break;
			CallMessage msg = messages.get(i);
			if (msg.getType() == 4) {
				continue;
			}
			if (!msg.getIsnew().equals("1")) {
				continue;
			}
			if (msg.getType() == 3
					|| msg.getType() == 4) {
				if (!sysreadeds.contains(msg.getId()))
					sysreadeds.add(msg.getId());
			} else {
				if (!readeds.contains(msg.getId()))
					readeds.add(msg.getId());
			}
		}
	}
}
