/*
 * Signs a user in with a mobile number and password. Two text watchers share isNumbOK: the account
 * watcher sets it from an 11-digit check, and either watcher enables the login button once the
 * password also has more than one character. login validates locally, clears the saved credentials
 * and posts to "user/login". onNetResponse then stores the account, and the password only when
 * remember is checked, before moving to the next screen. Error tips fade in and out through a
 * handler that a short-lived thread feeds.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.util.PhoneNumbFormat;
import com.wang.phonenumb.view.CustomEdit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements OnClickListener,
		NetResponseListener, TextWatcher {
	private CustomEdit mUser;
	private EditText mPasd;
	private CheckBox mRemember;
	private Button mLogin;
	private UserPerference mUpf;
	private ImageView login_progress;

	private Animation outaAnimation;
	private Animation inanAnimation;
	private View login_tip_view;
	private TextView login_tip;

	/**
	 * Launch mode read from the MODEL extra, -1 when it is absent; only 0 changes the screen
	 * opened after login.
	 */
	private int model;

	/**
	 * True only while the account field holds an 11-digit number, counted without spaces, that
	 * passes the mobile check.
	 */
	private boolean isNumbOK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		model = getIntent().getIntExtra("MODEL", -1);
		mUser = (CustomEdit) findViewById(R.id.login_user);
		mPasd = (EditText) findViewById(R.id.login_pasd);
		mRemember = (CheckBox) findViewById(R.id.login_remember);
		mLogin = (Button) findViewById(R.id.login_login);

		login_progress = (ImageView) findViewById(R.id.login_progress);

		login_tip_view = findViewById(R.id.login_view_tip);
		login_tip = (TextView) findViewById(R.id.login_tip);

		inanAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_long);
		outaAnimation = AnimationUtils
				.loadAnimation(this, R.anim.fade_out_long);
		// Hiding the tip when the fade-out ends leaves it gone after each showTip cycle.
		outaAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				login_tip_view.setVisibility(View.GONE);
			}
		});

		mLogin.setOnClickListener(this);
		// Starts disabled; only the text watchers turn it on.
		mLogin.setEnabled(false);
		mUpf = new UserPerference(this);
		mRemember.setChecked(mUpf.isRemember());

		// 拦截EditText事件(硬件回车事件)
		mPasd.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the password field submits once, on key-down. Returning false lets the
				// field handle the key as well.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					login();
				}
				return false;
			}
		});
		
		mUser.addTextChangedListener(this);
		mPasd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mUser.setBackgroundResource(R.drawable.edittext_bg);
				mPasd.setBackgroundResource(R.drawable.edittext_bg);
				mUser.setPadding(30, 0, 0, 0);
				mPasd.setPadding(30, 0, 0, 0);
				// Both watchers enable login for a password longer than one character. Neither
				// watcher disables the button again.
				if (isNumbOK && s.length() > 1) {
					mLogin.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				mPasd.setPadding(30, 0, 0, 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
				mPasd.setPadding(30, 0, 0, 0);
			}
		});

		// Restoring the saved values fires both watchers, so a valid saved pair enables login. The
		// account is set first so that isNumbOK is already true when the password watcher checks
		// it.
		mUser.setText(mUpf.getUser());
		mPasd.setText(mUpf.getPassword());
		findViewById(R.id.login_forget).setOnClickListener(this);
		findViewById(R.id.bind_havelook).setOnClickListener(this);
		findViewById(R.id.bind_howtouse).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login:
			login();
			break;
		case R.id.bind_havelook:
			Intent intent = new Intent();
			intent.putExtra("from", 1);
			intent.setClass(this, MainActivity.class);
			startNewActivity(intent);
			LoginActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.bind_howtouse:
			Intent preRegisterIntent = new Intent();
			preRegisterIntent.putExtra("page", 0);
			preRegisterIntent.setClass(this, PreRegisterActivity.class);
			startNewActivity(preRegisterIntent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
			break;
		case R.id.login_forget:
			Intent lostPasdIntent = new Intent();
			lostPasdIntent.putExtra("page", 0);
			lostPasdIntent.setClass(this, GetLostPasdActivity.class);
			startNewActivity(lostPasdIntent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Spaces are stripped, so a formatted number such as "138 0013 8000" is checked as 11 digits.
	 * The saved user, password and remember flag are cleared before the request, so only a
	 * status-1 reply stores them again.
	 */
	public void login() {
		String user = mUser.getText().toString().replaceAll(" ", "");
		String pasd = mPasd.getText().toString();
		if (user == null || !PhoneNumbFormat.isMobileNO(user)) {
			showTip("请输入正确的账号");
			return;
		}
		if (pasd == null || pasd.equals("")) {
			showTip("请输入密码");
			return;
		}
		mUpf.setUser("");
		mUpf.setPassword("");
		mUpf.setRemember(false);
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("phonenumber", user);
		requestContent.put("password", pasd);
		HttpConnection
				.requestService(
						"user",
						"login",
						requestContent, this);
		login_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNetResponse(String result) {
		login_progress.setVisibility(View.GONE);
		if (result == null || result.equals("") || result.length() == 0) {
			showTip("网络不稳定");
			mLogin.setText("登陆");
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
			switch (status) {
			case 0:
				mUser.setBackgroundResource(R.drawable.edittext_errored);
				mPasd.setBackgroundResource(R.drawable.edittext_errored);
				mUser.setPadding(30, 0, 0, 0);
				mPasd.setPadding(30, 0, 0, 0);
				mLogin.setText("登陆");
				showTip("账号或密码错误,请重新填写");
				break;
			case 1:
				UserPerference upf = new UserPerference(this);
				// The current user is saved through a second UserPerference instance;
				// InterceptHistoryActivity reads it back with getCurrUser.
				upf.setCurrUser(mUser.getText().toString().replaceAll(" ", ""));
				mUpf.setUser(mUser.getText().toString().replaceAll(" ", ""));
				mUpf.setRemember(mRemember.isChecked());
				if (mRemember.isChecked()) {
					mUpf.setPassword(mPasd.getText().toString());
				}
				Intent intent = new Intent();
				// MODEL 0 sends the user to SetSudokuActivity; every other value opens
				// MainActivity.
				if (model == 0) {
					intent.setClass(this, SetSudokuActivity.class);
				} else {
					intent.setClass(this, MainActivity.class);
				}
				startActivityWithFade(intent);
				finishWithFade();
				break;
			case 2:
				mLogin.setText("登陆");
				showTip("无此账号");
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showTip("网络不稳定");
		}
	}

	/**
	 * Created with the activity on the main thread, so its messages run there: 0 shows the tip and
	 * fades it in, and 1 fades it out.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				login_tip_view.setVisibility(View.VISIBLE);
				login_tip_view.startAnimation(inanAnimation);
				break;
			case 1:
				login_tip_view.startAnimation(outaAnimation);
				break;
			}
		}
	};

	/**
	 * The text is set at once. A background thread posts 0, waits 1200 ms and posts 1, so each tip
	 * stays about 1.2 seconds plus the fades. Calls made close together start separate threads
	 * whose messages can interleave.
	 */
	public void showTip(final String tip) {
		login_tip.setText(tip);
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			};
		}.start();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Keeps the 30-pixel left inset on each edit of the account field.
		mUser.setPadding(30, 0, 0, 0);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mUser.setBackgroundResource(R.drawable.edittext_bg);
		mPasd.setBackgroundResource(R.drawable.edittext_bg);
		mUser.setPadding(30, 0, 0, 0);
		mPasd.setPadding(30, 0, 0, 0);
		if (s.toString().replaceAll(" ", "").length() == 11) {
			if (!PhoneNumbFormat.isMobileNO(s.toString().replaceAll(" ", ""))) {
				mUser.setBackgroundResource(R.drawable.edittext_errored);
				isNumbOK = false;
			} else {
				isNumbOK = true;
				mUser.setBackgroundResource(R.drawable.edittext_bg);
				// The password needs at least 2 characters, the same limit the password watcher
				// uses.
				if (mPasd.getText().toString() != null
						&& mPasd.getText().toString().length() > 1) {
					mLogin.setEnabled(true);
				}
			}

		} else if (s.toString().replaceAll(" ", "").length() > 11) {
			mUser.setBackgroundResource(R.drawable.edittext_errored);
			isNumbOK = false;
		} else {
			mUser.setBackgroundResource(R.drawable.edittext_bg);
			isNumbOK = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		mUser.setPadding(30, 0, 0, 0);
	}
}
