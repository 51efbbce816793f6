/*
 * Shows the signed-in user's home list: an account header followed by the bound numbers, which are
 * always read back from the local PNDataBase rather than taken straight from the network reply. On
 * each resume, and on pull-to-refresh, getBindNumb asks the server for user/base. It stores the
 * message counts in UserPerference and the account and number rows in the database, then rebuilds
 * the adapter from getHomeList. Adapter events and the title share button open MenuActivity with a
 * "from" code, after registering this fragment as its static listener. The chosen item comes back
 * through onMenuItemClick, which shares, takes a photo or accepts a number. The accept action uses
 * the id and pnid stored earlier by onVnumChange.
 */
package com.wang.phonenumb.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wang.phonenumb.Constants;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.BindNumbAdapter;
import com.wang.phonenumb.data.Account;
import com.wang.phonenumb.data.BigItem;
import com.wang.phonenumb.data.BindPhoneNumb;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.util.Tools;
import com.wang.phonenumb.view.CusPullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click, scroll, pull-list, adapter and menu listener at once, so each event source
 * calls back into this one object.
 */
public class MainUserFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener, CusPullListView.IXListViewListener,
		BindNumbAdapter.OnUserEventListener,
		MenuActivity.OnMenuItemClickListener {
	private static final String WX_APP_ID = Constants.APP_ID;

	/**
	 * Taken from the "from" argument; 1 selects a mode with no server calls, which shows goLogin
	 * and hides the unread badge and the system message icon.
	 */
	private int from;
	private CusPullListView mUserNumbList;
	private TextView mUserEmialCount;
	private ImageView loading_progress;
	private BindNumbAdapter mAdapter;
	/**
	 * True only while a pull-to-refresh request is pending; it keeps the title spinner hidden, and
	 * the reply clears it.
	 */
	private boolean isRefresh;
	private UserPerference mupf;
	private TextView main_title_text;
	private View main_title_share;
	private PNDataBase db;
	private ImageView system_msg;
	private TextView goLogin;
	private Context context;
	Bitmap bitmap;
	/**
	 * Set by onVnumChange and read later by acceptVnum when msg_ok or menu item 5 is chosen.
	 */
	private String id;
	private String pnid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fagment_main, null);
		// Needs an arguments bundle; without one, getArguments() returns null and this line
		// throws.
		from = getArguments().getInt("from");
		mupf = new UserPerference(getActivity());
		context = getActivity();
		initWidget(root);
		isRefresh = false;
		// A footer "add" image with the fixed id 0x01234567, which onClick matches to open
		// PreRegisterActivity on page 1.
		ImageView add_btn = new ImageView(getActivity());
		add_btn.setImageResource(R.drawable.list_add_normal);
		add_btn.setPadding(0, 10, 0, 10);
		add_btn.setId(0x01234567);
		add_btn.setOnClickListener(this);
		mUserNumbList.addFooterView(add_btn);
		db = new PNDataBase(getActivity());
		// The database is opened first because getHomeList reads it, so locally stored rows appear
		// before any network reply.
		mAdapter = new BindNumbAdapter(this, getHomeList());
		mAdapter.setOnUserEventListener(this);
		mUserNumbList.setAdapter(mAdapter);
		mUserEmialCount.setOnClickListener(this);
		return root;
	}

	public void dismissProgress() {
		loading_progress.setVisibility(View.GONE);
		main_title_text.setVisibility(View.VISIBLE);
		main_title_text.setText("HOME");
	}

	public void showProgress() {
		loading_progress.setVisibility(View.VISIBLE);
		main_title_text.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getBindNumb();
	}

	/**
	 * In mode 1 only the pull animation is stopped; otherwise the base request runs and its reply
	 * drives the whole refresh.
	 */
	private void getBindNumb() {
		if (from == 1) {
			dismissProgress();
			onLoad();
		} else {
			if (!isRefresh) {
				showProgress();
			}
			String user = new UserPerference(getActivity()).getCurrUser();
			Map<String, String> requestContent = new HashMap<String, String>();
			requestContent.put("mainaccount", user);
			HttpConnection.requestService("user", "base", requestContent,
					new NetResponseListener() {

						@Override
						public void onNetResponse(String result) {
							// Checked before isRefresh is reset, so the spinner is hidden only if
							// showProgress ran for this request.
							if (!isRefresh) {
								dismissProgress();
							}
							isRefresh = false;
							// On an empty reply the list is left as it is; onLoad still runs so
							// the pull header does not stay spinning.
							if (result == null || result.equals("")
									|| result.length() == 0) {
								if (getActivity() != null) {
									Toast.makeText(getActivity(), "网络连接错误,请重试",
											Toast.LENGTH_SHORT).show();
								}
								onLoad();
								return;
							}
							try {
								JSONObject objRes = new JSONObject(result);
								int unread = 0;
								if (!objRes.isNull("messagecount")) {
									JSONObject obj = objRes
											.getJSONObject("messagecount");
									// The order is received, missed, blocked, system; for example
									// 2, 1, 0 and 3 give an unread total of 6 for the badge.
									int[] count = {
											obj.getInt("receivedcount"),
											obj.getInt("missedcount"),
											obj.getInt("blockedcount"),
											obj.getInt("sysmsgcount") };
									mupf.setMissedCallCount(count[1]);
									mupf.setInterceptCallCount(count[2]);
									mupf.setRecevieredCallCount(count[0]);
									mupf.setSystemMsgCount(count[3]);
									unread = count[0] + count[1] + count[2]
											+ count[3];
								}
								if (!objRes.isNull("accountinfo")) {
									JSONObject obj = objRes
											.getJSONObject("accountinfo");
									String nickname = obj.getString("nickname");
									String avatar = obj.getString("avatar");
									String mainaccount = obj
											.getString("mainaccount");
									int blockstatus = obj.getInt("blockstatus");
									mupf.setUserName(obj.getString("nickname"));
									if (blockstatus == 0) {
										mupf.setLocalBlack(false);
									} else {
										mupf.setLocalBlack(true);
									}
									// The badge is updated only when accountinfo is present; if
									// messagecount was absent, unread stays 0 and the badge is
									// hidden.
									if (unread > 0) {
										mUserEmialCount.setVisibility(View.VISIBLE);
										mUserEmialCount.setText(unread + "");
									} else {
										mUserEmialCount.setVisibility(View.GONE);
									}
									db.insertAccount(nickname, avatar,
											mainaccount, blockstatus, unread);
								}

								if (!objRes.isNull("virtualnumberinfo")) {
									JSONArray array = objRes
											.getJSONArray("virtualnumberinfo");
									// Each entry in virtualnumberinfo is written to the database
									// as one bound number row.
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = (JSONObject) array
												.get(i);
										String vid = obj.getString("vid");
										String numb = obj
												.getString("realphonenumber");
										String vnumb = obj
												.getString("virtualnumber");
										String nickname = obj
												.getString("virtualnumbernickname");
										int state = obj.getInt("switch");
										db.insertBindNumb(vid, numb, vnumb,
												nickname, state);
									}
								}
							} catch (JSONException e) {
								// Parsing stops at the first bad field, but anything already
								// stored stays, and the refresh steps below still run.
								e.printStackTrace();
							}
							((MainActivity) context).refreshUserAction();
							onLoad();
							// Rebuilt from the database, so it reflects the rows just inserted
							// together with the ones already stored.
							mAdapter.refreshData(getHomeList());
						}
					});
		}
	}

	/**
	 * The account header is always first, with TYPE_ACCOUNT, and the bound numbers follow; two
	 * numbers therefore give a three-item list.
	 */
	public List<BigItem> getHomeList() {
		Account account = db.getAccount();
		ArrayList<BigItem> bindNumbs = db.getBindNumb();
		BigItem bItem = new BigItem();
		bItem.account = account;
		bItem.layoutType = BigItem.Type.TYPE_ACCOUNT;
		List<BigItem> bigItems = new ArrayList<BigItem>();
		bigItems.add(bItem);
		bigItems.addAll(bindNumbs);
		return bigItems;
	}

	/**
	 * Status 1 shows a success toast and 0 a failure toast; other codes are silent, and no local
	 * name is changed here.
	 */
	private void changeUserNickName(String name) {
		showProgress();
		String user = new UserPerference(getActivity()).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("nickname", name);
		HttpConnection.requestService("user", "editnickname", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						dismissProgress();
						// The reply can arrive after the fragment is detached, when getActivity()
						// returns null; then no toast is shown.
						if (getActivity() == null) {
							return;
						}
						if (result == null || result.equals("")
								|| result.length() == 0) {
							Toast.makeText(getActivity(), "网络连接错误,请重试", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						try {
							JSONObject objRes = new JSONObject(result);
							int status = objRes.getInt("status");
							switch (status) {
							case 0:
								Toast.makeText(getActivity(), "昵称修改失败！", Toast.LENGTH_SHORT)
										.show();
								break;
							case 1:
								Toast.makeText(getActivity(), "昵称修改成功！", Toast.LENGTH_SHORT)
										.show();
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initWidget(View root) {
		mUserNumbList = (CusPullListView) root.findViewById(R.id.main_listNumb);
		loading_progress = (ImageView) root
				.findViewById(R.id.loading_home_progress);
		mUserEmialCount = (TextView) root.findViewById(R.id.user_emial_count);
		main_title_share = root.findViewById(R.id.main_title_share);
		main_title_text = (TextView) root.findViewById(R.id.main_title_text);
		system_msg = (ImageView) root.findViewById(R.id.system_msg);
		goLogin = (TextView) root.findViewById(R.id.goLogin);

		if (from == 1) {
			goLogin.setVisibility(View.VISIBLE);
			mUserEmialCount.setVisibility(View.GONE);
			system_msg.setVisibility(View.GONE);
		} else {
			goLogin.setVisibility(View.GONE);
			mUserEmialCount.setVisibility(View.VISIBLE);
			system_msg.setVisibility(View.VISIBLE);
		}
		// Loading more is disabled, which is why onLoadMore has no body.
		mUserNumbList.setPullLoadEnable(false);
		mUserNumbList.setOnScrollListener(this);
		mUserNumbList.setXListViewListener(this);
		main_title_share.setOnClickListener(this);
		system_msg.setOnClickListener(this);
		goLogin.setOnClickListener(this);
		root.findViewById(R.id.main_title_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Shared by the activity-launching cases; the share case builds its own intent.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.system_msg:
			i.setClass(getActivity(), MesageActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.user_emial_count:
			i.setClass(getActivity(), MesageActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.goLogin:
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.main_title_right:
			((MainActivity) getActivity()).changeView(1);
			break;
		case R.id.main_title_share:
			Intent intent = new Intent(context, MenuActivity.class);
			// Registered before starting because MenuActivity keeps only the last listener set,
			// and its buttons call that one.
			MenuActivity.setOnMenuItemClickListener(this);
			intent.putExtra("from", 1);
			context.startActivity(intent);
			break;
		case 0x01234567:
			i.putExtra("page", 1);
			i.setClass(getActivity(), PreRegisterActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_top_out);
			break;
		case R.id.msg_ok:
			if(id != null && pnid != null && !id.equals("")){
				acceptVnum(id, pnid);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onRefresh() {
		// Set before the request so the reply skips the title spinner, since the pull header
		// already shows progress.
		isRefresh = true;
		getBindNumb();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Called on every reply path and in mode 1, so both the refresh and the load-more animations
	 * end.
	 */
	private void onLoad() {
		mUserNumbList.stopRefresh();
		mUserNumbList.stopLoadMore();
	}

	@Override
	public void onIconClick() {
		// Code 2 opens the header menu, whose photo buttons return codes 3 and 4 to
		// onMenuItemClick.
		Intent intent = new Intent(context, MenuActivity.class);
		MenuActivity.setOnMenuItemClickListener(this);
		intent.putExtra("from", 2);
		context.startActivity(intent);
	}

	@Override
	public void onUserNameChange(String name) {
		changeUserNickName(name);
	}

	private Location getLocation() {
		// 1.制定定位服务
		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// 2.制定定位参数
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置获得位置精度
		criteria.setAltitudeRequired(false); // 设置是否需要得到海平面高度
		criteria.setBearingRequired(false); // 设置是否需要得到方向
		criteria.setCostAllowed(true); // 允许付费获得位置
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// 3.获得符合参数的最佳定位方式提供者
		String provider = locationManager.getBestProvider(criteria, false);
		return locationManager.getLastKnownLocation(provider);
	}

	/**
	 * Posts lottery/accept with the current user; status 1 shows a success toast and any other
	 * status a failure toast, while an empty reply shows nothing.
	 */
	private void acceptVnum(String id, String pnid) {
		String user = new UserPerference(context).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("id", id);
		requestContent.put("pnid", pnid);
		HttpConnection.requestService("lottery", "accept", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						if (result == null || result.equals("")) {
							return;
						}
						try {
							JSONObject objRes = new JSONObject(result);
							if (1 == objRes.getInt("status")) {
								Toast.makeText(context, "发送成功", 150).show();
							} else {
								Toast.makeText(context, "发送失败", 150).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}

	@Override
	public void onVnumChange(String content, String id, String pnid) {
		// Stored even when content is null; the menu opens only when there is text to show on its
		// msg_local button.
		this.id = id;
		this.pnid = pnid;
		if(content != null){
			Intent intent = new Intent(context, MenuActivity.class);
			intent.putExtra("from", 3);
			MenuActivity.setOnMenuItemClickListener(this);
			intent.putExtra("msg", content);
			context.startActivity(intent);
		}
	}

	public void showInfo() {
	}

	@Override
	public void onMenuItemClick(int what) {
		// The codes match MenuActivity's handlers; 6 to 11 fall to the default case and are
		// ignored here.
		switch (what) {
		case 0:// 分享朋友圈
			share(true);
			break;
		case 1:// 分享朋友
			share(false);
			break;
		case 2:// 分享短信
			Tools.sms(context, "", "这是我@网购卫兵 获得的虚拟号码，以后网购用它，我的手机号码就不会泄露了。");
			break;
		case 3:
			((MainActivity) context).takePhoto();
			break;
		case 4:
			((MainActivity) context).selectFromLocal();
			break;
		case 5:
			if(pnid != null && !pnid.equals("") && id != null && !id.equals("")){
				acceptVnum(id, pnid);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns before registering or sending if the database has no first number or its vnumb is
	 * null.
	 */
	public void share(boolean isTimeline) {
		IWXAPI api = WXAPIFactory.createWXAPI(getActivity(),
				WX_APP_ID, true);
		BindPhoneNumb numb = db.getFirstNumb();
		if (numb != null && numb.vnumb != null) {
			api.registerApp(WX_APP_ID);
		} else {
			return;
		}
		String titlmsg = numb.vnumb + "\n" + "这是我@网购卫兵 获得的虚拟号码，以后网购用它，我的手机号码就不会泄露了。";

		String url = "http://fl.act.qq.com/29287/addev/h5/49915";

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage mediaMessage = new WXMediaMessage(
				webpage);
		mediaMessage.description = titlmsg;
		// The thumbnail is a screenshot of the current activity.
		mediaMessage.thumbData = MainActivity
				.takeScreenShot(getActivity());
		mediaMessage.mediaObject = webpage;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// For the timeline scene the title carries the number text; otherwise the scene keeps its
		// default and a fixed title is used.
		if (isTimeline) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			mediaMessage.title = titlmsg;
		} else {
			mediaMessage.title = "网购卫兵让您购物更放心";
		}
		// The current time in milliseconds serves as the transaction id, so each request gets a
		// distinct one.
		req.transaction = "" + System.currentTimeMillis();
		req.message = mediaMessage;
		api.sendReq(req);
	}
}
