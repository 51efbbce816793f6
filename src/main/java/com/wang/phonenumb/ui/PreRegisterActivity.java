/*
 * Lets the user pick a city and then a virtual number before registering. On creation it fetches
 * the city list, selects the first city and requests that city's numbers. Picking a city from the
 * scroller or tapping "change" requests the list again, sending the maxid and groupid stored for
 * that area code. The selected VCode, marked with state 1, is sent with the city's area code and
 * the page value to RegisterActivity. The page extra sets the back label and decides whether back
 * leads to LoginActivity.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.VirtualCodeAdapter;
import com.wang.phonenumb.data.City;
import com.wang.phonenumb.data.VCode;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.view.CitysHorizontalScrollView;
import com.wang.phonenumb.view.CusPullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegisterActivity extends BaseActivity implements
		View.OnClickListener, CitysHorizontalScrollView.OnItemSelectedListener {
	private static String TAG;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static PreRegisterActivity pActivity;
	private TextView tv_back, tv_action, tv_city;
	private TextView tv_change;
	private CusPullListView prerig_listview;
	private CitysHorizontalScrollView cScrollView;
	private View tv_citys_option;
	private View respond_hit;
	/**
	 * Played when showing and hiding the city panel; outanimation's end listener sets the panel to
	 * GONE.
	 */
	private Animation inanimation, outanimation;
	private TextView loading_text;
	private ImageView loading_progress;
	private VirtualCodeAdapter adapter;
	/**
	 * The selected number, or null when none is selected; tv_action will not continue without it.
	 */
	private VCode cVCode;
	/**
	 * The current city; its aCode feeds refreshVCodeList and the register intent.
	 */
	private City cCity;
	private List<VCode> vcodes;
	private List<City> citys;
	/**
	 * Taken from the "page" extra and 0 if absent. -1 and 0 label back "去登陆", 1 and 2 label it
	 * "取消", and only -1 sends back to LoginActivity.
	 */
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pre_register);
		TAG = getClass().getSimpleName();
		pActivity = this;

		// initView must run first, because initData and the request callbacks use the views it
		// looks up.
		initView();
		initData();
	}

	public void initData() {
		citys = new ArrayList<City>();
		vcodes = new ArrayList<VCode>();
		getCityList();
		adapter = new VirtualCodeAdapter(PreRegisterActivity.this, vcodes);
		prerig_listview.setAdapter(adapter);
	}

	/**
	 * Runs after a number list loads. It either selects the first number (state 1) and enables
	 * "change", or clears the selection, disables "change" and replaces the loading text with a
	 * no-data message, leaving the overlay visible.
	 */
	@Override
	public void dismissProgress() {
		super.dismissProgress();
		if (vcodes != null && vcodes.size() > 0) {
			vcodes.get(0).state = 1;
			cVCode = vcodes.get(0);
			tv_change.setEnabled(true);
			tv_change.setTextColor(getResources().getColor(R.color.blue));
			respond_hit.setVisibility(View.GONE);
		} else {
			cVCode = null;
			tv_change.setEnabled(false);
			tv_change.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			loading_progress.setVisibility(View.GONE);
			loading_text.setText("抱歉,该城市暂无数据,敬请期待");
		}
	}

	@Override
	public void showProgress() {
		super.showProgress();
		loading_progress.setVisibility(View.VISIBLE);
		loading_text.setText("正在加载");
		respond_hit.setVisibility(View.VISIBLE);
	}

	public void initView() {
		tv_back = (TextView) findViewById(R.id.prerig_title_back);
		tv_action = (TextView) findViewById(R.id.prerig_title_action);
		tv_city = (TextView) findViewById(R.id.prerig_city);
		tv_change = (TextView) findViewById(R.id.prerig_changecity);
		prerig_listview = (CusPullListView) findViewById(R.id.prerig_listview);
		cScrollView = (CitysHorizontalScrollView) findViewById(R.id.prerig_citys);
		cScrollView.setOnItemSelectedListener(this);
		tv_citys_option = findViewById(R.id.prerig_bottom_citys);
		loading_progress = (ImageView) findViewById(R.id.load_progress);
		loading_text = (TextView) findViewById(R.id.load_text);
		respond_hit = findViewById(R.id.respond_hit);

		prerig_listview.setPullLoadEnable(false);
		prerig_listview.setPullRefreshEnable(false);

		Intent i = getIntent();
		if (i != null) {
			page = i.getIntExtra("page", 0);
		}

		switch (page) {
		case -1:
			tv_back.setText("去登陆");
			break;
		case 0:
			tv_back.setText("去登陆");
			break;
		case 1:
			tv_back.setText("取消");
			break;
		case 2:
			tv_back.setText("取消");
			break;
		}

		// The cast throws unless the image's drawable is an AnimationDrawable. It is started once
		// here; afterwards the image is only shown or hidden.
		AnimationDrawable an = (AnimationDrawable) loading_progress
				.getDrawable();
		an.start();

		tv_back.setOnClickListener(this);
		tv_action.setOnClickListener(this);
		tv_change.setOnClickListener(this);
		tv_city.setOnClickListener(this);
		prerig_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				for (VCode v : vcodes) {
					v.state = 0;
				}

				// The click position is one ahead of the vcodes index, so position 1 selects
				// vcodes.get(0). Every other entry was reset above, so only one keeps state 1.
				vcodes.get(position - 1).state = 1;
				cVCode = vcodes.get(position - 1);
				adapter.notifyDataSetChanged();
			}
		});
		inanimation = AnimationUtils
				.loadAnimation(this, R.anim.push_top_in);
		outanimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out);
		outanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tv_citys_option.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == tv_change) {
			if (cCity != null) {
				refreshVCodeList(cCity.aCode);
			}
		} else if (v == tv_back) {
			if (page == -1) {
				Intent intent = new Intent();
				intent.setClass(PreRegisterActivity.this, LoginActivity.class);
				intent.putExtra("page", -1);
				startNewActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				this.finish();
			} else {
				cusFinish();
				overridePendingTransition(0, R.anim.push_bottom_out);
			}
		} else if (v == tv_action) {
			// cCity is always set when cVCode is, because numbers are loaded only for a chosen
			// city, so reading its area code here is guarded by this check.
			if (cVCode != null) {
				Intent intent = new Intent();
				intent.putExtra("page", page);
				// The int id is sent as a string extra.
				intent.putExtra("vid", cVCode.vId + "");
				intent.putExtra("acode", cCity.aCode);
				intent.setClass(PreRegisterActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			} else {
				showMsg("请先选择虚拟号");
			}
		} else if (v == tv_city) {
			// A tap on the city label while the panel is showing plays outanimation, and its end
			// listener hides the panel.
			if (tv_citys_option.getVisibility() == View.GONE) {
				tv_citys_option.setVisibility(View.VISIBLE);
				tv_citys_option.startAnimation(inanimation);
			} else {
				tv_citys_option.startAnimation(outanimation);
			}
		}
	}

	@Override
	public void onItemSelected(City city) {
		this.cCity = city;
		tv_city.setText(city.name);
		tv_citys_option.startAnimation(outanimation);
		refreshVCodeList(city.aCode);
	}

	private void refreshVCodeList(final String aCode) {
		showProgress();

		Map<String, String> requestContent = new HashMap<String, String>();

		// The request sends whatever is stored for this area code, and the callback saves the new
		// header under aCode as maxid + "_" + groupid.
		String maxid = new UserPerference(PreRegisterActivity.this).getMaxId(
				aCode);
		String groupid = new UserPerference(PreRegisterActivity.this)
				.getGroupId(aCode);

		requestContent.put("maxid", maxid);
		requestContent.put("groupid", groupid);
		requestContent.put("areacode", aCode);
		HttpConnection.requestService("user", "changenumber", requestContent,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						// Parsing continues after the toast. A JSON error skips dismissProgress:
						// the overlay stays with a retry message, and the selection is dropped.
						showNetErrorToast(result);
						JSONObject jsObject;
						JSONObject header;
						JSONArray array;
						try {
							jsObject = new JSONObject(result);
							header = jsObject.getJSONObject("header");
							String maxid = header.getString("maxid");
							String groupid = header.getString("groupid");
							new UserPerference(PreRegisterActivity.this)
									.setHeader(aCode, maxid + "_" + groupid);

							array = jsObject.getJSONArray("data");
							// The list is cleared in place and refilled; entries missing a field
							// keep the VCode defaults.
							vcodes.clear();
							for (int i = 0; i < array.length(); i++) {
								VCode code = new VCode();
								JSONObject object = (JSONObject) array.get(i);
								if (!object.isNull("vid")) {
									code.vId = object.getInt("vid");
								}
								if (!object.isNull("virturlnumber")) {
									code.vNum = object
											.getString("virturlnumber");
								}
								if (!object.isNull("cityname")) {
									code.vCity = object.getString("cityname");
								}
								code.state = 0;
								vcodes.add(code);
							}

							// dismissProgress marks the first entry with state 1 before the
							// redraw, so it appears selected.
							dismissProgress();
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							cVCode = null;
							loading_progress.setVisibility(View.GONE);
							loading_text.setText("网络连接错误,请重试");
						}
					}
				});
	}

	private void getCityList() {
		// The city list request carries no parameters.
		HttpConnection.requestService("user", "getcitylist", null,
				new NetResponseListener() {
					@Override
					public void onNetResponse(String result) {
						showNetErrorToast(result);
						JSONArray array;
						try {
							array = new JSONArray(result);
							for (int i = 0; i < array.length(); i++) {
								City city = new City();
								JSONObject object = (JSONObject) array.get(i);
								// The id and isavaliable values are read as strings and parsed to
								// int.
								if (!object.isNull("id"))
									city.id = Integer.parseInt(object
											.getString("id"));
								if (!object.isNull("areacode"))
									city.aCode = object.getString("areacode");
								if (!object.isNull("cityname"))
									city.name = object.getString("cityname");
								if (!object.isNull("isavaliable"))
									city.state = Integer.parseInt(object
											.getString("isavaliable"));
								citys.add(city);
							}
							cScrollView.setSupportCitys(citys);
							// With no cities, nothing is selected and no number request is made.
							if (citys.size() > 0) {
								cCity = citys.get(0);
								refreshVCodeList(cCity.aCode);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							loading_progress.setVisibility(View.GONE);
							loading_text.setText("网络连接错误,请重试");
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// For page -1 only finish runs; for any other page cusFinish and the exit transition come
		// first, then finish.
		if (page != -1) {
			cusFinish();
			overridePendingTransition(0, R.anim.push_bottom_out);
		}
		finish();
	}
}
