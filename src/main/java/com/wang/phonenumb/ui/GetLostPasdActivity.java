/*
 * Password recovery screen. The user enters an 11-digit account number and requests an SMS code
 * through the "sendsms" service, whose reply supplies a temporaryid. The user then submits the
 * number, that id, a 6-character code and the new password typed twice to the
 * "user"/"lostpassword" service. A successful code request starts a RefrechThread that lowers
 * mCurrTime once a second and posts message 288 to mHandler, which relabels and locks or unlocks
 * the send button on the main thread. Validation runs in order: number, then code, then passwords,
 * each marking its own field and tip.
 */
package com.wang.phonenumb.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.view.CustomEdit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLostPasdActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	private TextView bind_complete;
	private CustomEdit mPhoneNumb;
	private Button mSendSms;
	private TextView getPasd_new_tip_1;
	private TextView getPasd_new_tip_2;
	private TextView getPasd_new_tip_3;
	/**
	 * Id read from the last parsed "sendsms" reply and sent back with the password request; it
	 * stays 0 if no reply was parsed.
	 */
	private int temporaryid;
	private EditText mAuthCode;// 验证码
	/**
	 * Countdown in seconds, shared by RefrechThread and mHandler; the button stays unclickable
	 * while it is above 0, and -1 ends the countdown thread. RefrechThread decrements it through
	 * CURR_TIME, so a value set meanwhile on the main thread is not overwritten.
	 */
	private volatile int mCurrTime = 60;
	/**
	 * Works only because mCurrTime is a volatile int, and lets RefrechThread decrement it
	 * atomically.
	 */
	private static final AtomicIntegerFieldUpdater<GetLostPasdActivity> CURR_TIME = AtomicIntegerFieldUpdater
			.newUpdater(GetLostPasdActivity.class, "mCurrTime");
	/**
	 * Shown only while the number has 11 digits and the code has 6 characters; both text watchers
	 * keep it in sync.
	 */
	private View bind_numbView;
	/**
	 * Filled in getPasd from the code the user typed, trimmed.
	 */
	private String mServerAuthCode;
	private EditText mNewPasd;
	private EditText mReNewPasd;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent only by RefrechThread after each tick; the label shows the remaining seconds,
			// and once the counter is 0 or below the button is relabelled and made clickable
			// again.
			case 288:
				mSendSms.setText("重发验证码(" + mCurrTime + "秒后)");
				if (mCurrTime > 0) {
					mSendSms.setClickable(false);
				} else {
					mSendSms.setText("获得验证码");
					mSendSms.setClickable(true);
				}
				break;
			}
		};
	};
	/**
	 * The current countdown thread; a RefrechThread stops when it finds that this no longer points
	 * to it.
	 */
	private volatile RefrechThread t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_lost_pasd);
		setTitleText("找回密码");
		bind_complete = (TextView) findViewById(R.id.bind_complete);
		getPasd_new_tip_1 = (TextView) findViewById(R.id.getPasd_new_tip_1);
		getPasd_new_tip_2 = (TextView) findViewById(R.id.getPasd_new_tip_2);
		getPasd_new_tip_3 = (TextView) findViewById(R.id.getPasd_new_tip_3);
		mPhoneNumb = (CustomEdit) findViewById(R.id.bind_numb);
		mSendSms = (Button) findViewById(R.id.bind_sendSMS);
		mAuthCode = (EditText) findViewById(R.id.bind_authCode);
		bind_numbView = findViewById(R.id.bind_numbView);
		mNewPasd = (EditText) findViewById(R.id.getPasd_new);
		mReNewPasd = (EditText) findViewById(R.id.getPasd_new_re);
		findViewById(R.id.phone_bind).setVisibility(View.GONE);
		bind_complete.setVisibility(View.VISIBLE);
		bind_complete.setText("确定");
		findViewById(R.id.title_back).setVisibility(View.GONE);

		// 重新设置后退图标的显示
		TextView tv_back = (TextView) findViewById(R.id.title_text_2);
		tv_back.setText("去登陆");
		// The margin is in pixels and is changed on the existing params object in onCreate, before
		// the first layout.
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) tv_back.getLayoutParams();
		para.leftMargin = 18;
		tv_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same exit and slide-down animation as onBackPressed.
				cusFinish();
				overridePendingTransition(0, R.anim.push_bottom_out);
			}
		});

		bind_complete.setOnClickListener(this);
		mSendSms.setOnClickListener(this);
		mAuthCode.addTextChangedListener(this);
		mPhoneNumb.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit clears the red error style that checkNum may have set and restores the
				// blue hint.
				mPhoneNumb.setPadding(30, 0, 0, 0);
				mPhoneNumb.setBackgroundResource(R.drawable.edittext_focused);
				getPasd_new_tip_1.setTextColor(getResources().getColor(R.color.blue));
				getPasd_new_tip_1.setText("请输入您的账号");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Spaces are removed before counting, so a 13-character entry with two spaces
				// counts as 11 digits and turns the send button's text to the enabled colour.
				String phoneNumber = mPhoneNumb.getText().toString().replaceAll(" ", "");
				String code = mAuthCode.getText().toString();
				if (phoneNumber != null && phoneNumber.length() == 11) {
					mSendSms.setTextColor(getResources().getColor(R.color.city_support));
				} else {
					mSendSms.setTextColor(getResources().getColor(R.color.white));
				}
				if (phoneNumber != null && phoneNumber.length() == 11 && code != null && code.length() == 6) {
					bind_numbView.setVisibility(View.VISIBLE);
				} else {
					bind_numbView.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The counter is set to 60 here; a non-empty reply handled in getAuthCode sets it to 120
		// and starts the countdown, and focus moves to the code field.
		case R.id.bind_sendSMS:
			// 检验手机号
			if (checkNum()) {
				getAuthCode();
				mCurrTime = 60;
				mPhoneNumb.clearFocus();
				mAuthCode.requestFocus();
			}
			break;
		case R.id.bind_complete:
			// The && chain stops at the first failed check, so only that field gets error styling;
			// with a valid number and an empty code, checkData does not run.
			if (checkNum() && checkCode() && checkData()) {
				getPasd();
			}
			break;
		}
	}

	/**
	 * Returns true only for exactly 11 characters after removing spaces; empty and wrong-length
	 * input get the same red tip.
	 */
	public boolean checkNum() {
		boolean ok = false;
		String phoneNumber = mPhoneNumb.getText().toString().replaceAll(" ", "");
		if (phoneNumber == null || phoneNumber.equals("")) {
			mPhoneNumb.setBackgroundResource(R.drawable.edittext_errored);
			mPhoneNumb.setPadding(30, 0, 0, 0);
			getPasd_new_tip_1.setTextColor(getResources().getColor(R.color.red));
			getPasd_new_tip_1.setText("请输入您的账号");
		} else if (phoneNumber.length() != 11) {
			mPhoneNumb.setBackgroundResource(R.drawable.edittext_errored);
			mPhoneNumb.setPadding(30, 0, 0, 0);
			getPasd_new_tip_1.setTextColor(getResources().getColor(R.color.red));
			getPasd_new_tip_1.setText("请输入您的账号");
		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Accepts any 6 characters; 5 or 7 characters, like an empty field, mark the field red and
	 * return false.
	 */
	public boolean checkCode() {
		boolean ok = false;
		String code = mAuthCode.getText().toString();
		if (code != null && !code.equals("")) {
			if (code.length() != 6) {
				mAuthCode.setBackgroundResource(R.drawable.edittext_errored);
				mAuthCode.setPadding(30, 0, 0, 0);
				getPasd_new_tip_2.setTextColor(getResources().getColor(R.color.red));
				getPasd_new_tip_2.setText("请输入验证码");
			} else {
				ok = true;
			}
		} else {
			mAuthCode.setBackgroundResource(R.drawable.edittext_errored);
			mAuthCode.setPadding(30, 0, 0, 0);
			getPasd_new_tip_2.setTextColor(getResources().getColor(R.color.red));
			getPasd_new_tip_2.setText("请输入验证码");
		}
		return ok;
	}

	/**
	 * Checks in order: empty new password (red field, no message), fewer than 6 characters (tip
	 * via showInfo(1)), empty repeat, then equality; each failure returns at once, so later fields
	 * keep their previous style.
	 */
	public boolean checkData() {
		boolean ok = false;
		String newpsd = mNewPasd.getText().toString();
		String rnewpsd = mReNewPasd.getText().toString();
		if (newpsd == null || newpsd.equals("")) {
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			return ok;
		} else if (newpsd.length() < 6) {
			showInfo(1);
			return ok;
		}
		mNewPasd.setBackgroundResource(R.drawable.edittext_right);
		mNewPasd.setPadding(30, 0, 0, 0);
		if (rnewpsd == null || rnewpsd.equals("")) {
			mReNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mReNewPasd.setPadding(30, 0, 0, 0);
			return ok;
		}
		mReNewPasd.setBackgroundResource(R.drawable.edittext_right);
		mReNewPasd.setPadding(30, 0, 0, 0);
		if (!rnewpsd.equals(newpsd)) {
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mReNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			mReNewPasd.setPadding(30, 0, 0, 0);
			showMsg("两次密码输入不一致");
			return ok;
		} else {
			mReNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mReNewPasd.setPadding(30, 0, 0, 0);
			mNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mNewPasd.setPadding(30, 0, 0, 0);
			ok = true;
		}
		return ok;
	}

	/**
	 * Case 1 shows the short-password tip; case 4 empties both password fields and restores their
	 * normal background.
	 */
	private void showInfo(int what) {
		switch (what) {
		case 1:
			getPasd_new_tip_3.setTextColor(getResources().getColor(R.color.red));
			getPasd_new_tip_3.setText("您输入的密码长度小于6位");
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			break;

		case 4:
			mNewPasd.setText("");
			mReNewPasd.setText("");
			mNewPasd.setBackgroundResource(R.drawable.edittext_normal);
			mNewPasd.setPadding(30, 0, 0, 0);
			mReNewPasd.setBackgroundResource(R.drawable.edittext_normal);
			mReNewPasd.setPadding(30, 0, 0, 0);
			break;
		}
	}

	/**
	 * Sends the space-free number, the stored temporaryid as text, the trimmed code and the new
	 * password.
	 */
	private void getPasd() {
		final String phoneNumber = mPhoneNumb.getText().toString().replaceAll(" ", "");
		final String newpassword = mNewPasd.getText().toString();
		mServerAuthCode = mAuthCode.getText().toString().trim();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", phoneNumber);
		requestContent.put("temporaryid", temporaryid + "");
		requestContent.put("verifiycode", mServerAuthCode);
		requestContent.put("newpassword", newpassword);
		HttpConnection.requestService("user", "lostpassword", requestContent, new NetResponseListener() {
			@Override
			public void onNetResponse(String result) {
				if (result != null && !result.equals("") && result.length() != 0) {
					try {
						JSONObject obj = new JSONObject(result);
						int status = obj.getInt("status");
						// Status 1 closes the screen, 0 reports a number/code mismatch, and any
						// other status is ignored; a reply without a readable status shows the
						// network error.
						switch (status) {
						case 0:
							// 手机号和验证码不匹配,请重试
							showMsg("手机号和验证码不匹配,请重试");
							break;
						case 1:
							showMsg("密码修改成功");
							cusFinish();
							overridePendingTransition(0, R.anim.push_bottom_out);
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showMsg("网络连接错误,请重试");
					}
				} else {
					Toast.makeText(GetLostPasdActivity.this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * An empty or null reply stops a running countdown by setting the counter to -1: the thread
	 * wakes, decrements to -2 and posts 288, so the handler resets the button and the loop ends.
	 */
	private void getAuthCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phonenumber", mPhoneNumb.getText().toString().trim().replaceAll(" ", ""));
		HttpConnection.requestService("sendsms", params, new NetResponseListener() {
			@Override
			public void onNetResponse(String result) {
				if (result == null || result.equals("") || result.length() == 0) {
					if (t != null && t.isAlive()) {
						mCurrTime = -1;
					}
				} else {
					// The field is assigned and the counter set before start, so the new thread
					// passes both its loop test and its t == this check, while any older thread
					// sees itself replaced and stops.
					t = new RefrechThread();
					mCurrTime = 120;
					t.start();
					try {
						JSONObject obj = new JSONObject(result);
						// If parsing fails, the reply is handled as a failed one, which stops
						// the countdown that has already started.
						temporaryid = obj.getInt("temporaryid");
					} catch (JSONException e) {
						e.printStackTrace();
						onNetResponse(null);
					}
				}
			}
		});
	}

	/**
	 * Sleeps 1 s, decrements and posts message 288 until the counter reaches 0; starting from 120,
	 * that gives 120 ticks and the last one shows 0. A thread that a newer one replaced, or that
	 * onDestroy released, ends after its sleep without a tick.
	 */
	class RefrechThread extends Thread {
		@Override
		public void run() {
			super.run();
			// A counter already at 0 or below ends the thread before it sleeps again.
			while (mCurrTime > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (t != this)
					break;
				CURR_TIME.decrementAndGet(GetLostPasdActivity.this);
				// Posting instead of touching the button here keeps view updates on the main
				// thread.
				mHandler.sendEmptyMessage(288);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Registered only on the code field; it repeats the visibility rule of the number watcher but
	 * leaves the send button's colour alone.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String phoneNumber = mPhoneNumb.getText().toString().replaceAll(" ", "");
		String code = mAuthCode.getText().toString();
		if (phoneNumber != null && phoneNumber.length() == 11 && code != null && code.length() == 6) {
			bind_numbView.setVisibility(View.VISIBLE);
		} else {
			bind_numbView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a running countdown; its thread ends after its current second.
		t = null;
	}

	/**
	 * Leaves with the same slide-down animation as the "去登陆" title text.
	 */
	@Override
	public void onBackPressed() {
		cusFinish();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

}
