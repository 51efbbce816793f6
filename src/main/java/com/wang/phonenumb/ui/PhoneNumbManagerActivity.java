/*
 * Lists the phone numbers bound to the current account. getBindNumb calls the phonenumber/lists
 * service, inserts the returned rows into PNDataBase, and refresh then fills the adapter from the
 * database rather than from the response. Pull-to-refresh fetches again. A delete request from the
 * adapter arrives in onPhoneNumDataChange and goes through delete, which calls the del service and
 * removes the number locally once the server confirms. loadingView serves as both the progress
 * indicator and the empty or error message.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.PhoneNumbAdapter;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.instance.PhoneNumb;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.LoadingView;
import com.wang.phonenumb.view.SlideListViewTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumbManagerActivity extends BaseActivity implements
		View.OnClickListener, PhoneNumbAdapter.OnPhoneNumDataChangeListener,
		CusPullListView.IXListViewListener {

	private CusPullListView mPhoneList;
	private PNDataBase db;
	/**
	 * Replaced by each database reload and handed to the adapter through setPhoneList;
	 * onPhoneNumDataChange looks up positions in this list.
	 */
	private List<PhoneNumb> allNumbs;
	private PhoneNumbAdapter adapter;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_numb_manager);
		setTitleText("手机号码管理");
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.title_text_2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		db = new PNDataBase(PhoneNumbManagerActivity.this);
		mPhoneList = (CusPullListView) findViewById(R.id.phone_list);
		ViewConfiguration configuration = ViewConfiguration.get(this);
		// The density-scaled paging touch slop from the system configuration is passed to the
		// list's slide touch listener.
		int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		SlideListViewTouchListener slListener = new SlideListViewTouchListener(mPhoneList, touchSlop);
		mPhoneList.setOnTouchListener(slListener);
		loadingView = (LoadingView) findViewById(R.id.respond_hit);
		allNumbs = new ArrayList<PhoneNumb>();
		adapter = new PhoneNumbAdapter(PhoneNumbManagerActivity.this, allNumbs);
		adapter.setOnPhoneNumDataChangeListener(this);
		// The indicator goes up before the request; dismissProgress in the response callback takes
		// it down.
		showProgress();
		getBindNumb();
		mPhoneList.setAdapter(adapter);
		mPhoneList.setPullLoadEnable(false);
		mPhoneList.setXListViewListener(this);
		findViewById(R.id.phone_bind).setOnClickListener(this);
		// This replaces the anonymous listener set on title_text_2 above; both finish the
		// activity.
		findViewById(R.id.title_text_2).setOnClickListener(this);
	}

	/**
	 * On an empty response it shows a toast and "网络异常" and does not refresh. On status 0 it
	 * refreshes from the database without writing the list. A parse error still refreshes
	 * from the database, keeping rows inserted before the error.
	 */
	private void getBindNumb() {
		UserPerference upf = new UserPerference(this);
		String mainAccount = upf.getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", mainAccount);
		HttpConnection.requestService("phonenumber", "lists", requestContent,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						// Progress is dismissed before the result is checked, so it comes down on
						// every path.
						dismissProgress();
						if (result == null || result.equals("")
								|| result.length() == 0) {
							Toast.makeText(PhoneNumbManagerActivity.this,
									"网络连接错误,请重试", Toast.LENGTH_SHORT)
									.show();
							loadingView.setProgressVisiable(View.GONE);
							loadingView.setText("网络异常");
							return;
						}
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							// A missing "status" counts as success; only an explicit 0 skips the list.
							if (!jsonObj.isNull("status")
									&& jsonObj.getInt("status") == 0) {
								refresh();
								return;
							}
							// Rows are inserted one at a time, and nothing here clears the table
							// first.
							JSONArray array = jsonObj.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.get(i);
								String numb = obj.getString("phonenumber");
								int tele = obj.getInt("operator");
								String vid = obj.getString("vid");
								db.insertPhoneNumb(numb, tele, vid);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						refresh();
					}
				});
	}

	/**
	 * Reloads the whole list from the database, updates the adapter and stops the pull header. It
	 * then shows "暂无记录" when no rows are stored and hides the loading view otherwise; for example,
	 * after a response with two numbers the view is hidden.
	 */
	public void refresh() {
		allNumbs = db.getPhoneNumb();
		adapter.setPhoneList(allNumbs);
		adapter.notifyDataSetChanged();
		onload();
		if (allNumbs==null || allNumbs.size() <=0) {
			loadingView.setProgressVisiable(View.GONE);
			loadingView.setText("暂无记录");
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops both the refresh and load-more indicators; it runs after every refresh even though
	 * load-more is disabled.
	 */
	protected void onload() {
		mPhoneList.stopRefresh();
		mPhoneList.stopLoadMore();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only redraws with the adapter's current data; it queries neither the server nor the
		// database.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_text_2:
			finish();
			break;
		case R.id.phone_bind:
			Intent i = new Intent();
			// page 2 makes PreRegisterActivity label its back control "取消".
			i.putExtra("page",2);
			i.setClass(PhoneNumbManagerActivity.this, PreRegisterActivity.class);
			startNewActivity(i);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
			break;
		}
	}

	public void showLoadProgress() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void dismissLoadProgress() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Sends the del request for one number. On status 1 the number is removed from both local
	 * tables and the adapter reloads; any other status shows a failure toast. getBindNumb is
	 * called right after the request is issued, outside the callback, so it does not wait for the
	 * delete response.
	 */
	private void delete(final String numb) {
		UserPerference upf = new UserPerference(this);
		String mainAccount = upf.getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", mainAccount);
		requestContent.put("phonenumber", numb);
		HttpConnection.requestService("phonenumber", "del", requestContent,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						if (result == null || result.equals("")
								|| result.length() == 0) {
							Toast.makeText(PhoneNumbManagerActivity.this,
									"网络连接错误,请重试", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							// A response without "status" throws here and is only logged, with no
							// toast.
							int status = jsonObj.getInt("status");
							switch (status) {
							case 1:
								Toast.makeText(PhoneNumbManagerActivity.this,
										"删除成功！", Toast.LENGTH_SHORT).show();
								db.deleBindNumb(numb);
								db.delePhoneNumb(numb);
								allNumbs = db.getPhoneNumb();
								adapter.setPhoneList(allNumbs);
								adapter.notifyDataSetChanged();
								break;
							default:
								Toast.makeText(PhoneNumbManagerActivity.this,
										"删除失败！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		getBindNumb();
	}

	@Override
	public void onPhoneNumDataChange(int position) {
		// Positions at or past the list size are ignored; with 3 numbers, position 3 does nothing.
		if (position < allNumbs.size()) {
			String numb = allNumbs.get(position).getNumb();
			delete(numb);
		}
	}


	@Override
	public void onRefresh() {
		// A pull-down fetches the list from the server again.
		getBindNumb();
	}

	/**
	 * Load-more is disabled in onCreate, so this callback does nothing.
	 */
	@Override
	public void onLoadMore() {
	}
}
