/*
 * Collects a phone number and an SMS verification code and registers them with the server through
 * HttpConnection. The phone field's watcher checks for an 11-digit mobile number and enables the
 * title action. A click on that action requests a code, which starts RefrechThread; the thread
 * ticks mCurrTime down and posts message 288 to mHandler to refresh the resend label. Once a
 * 6-digit code is typed against a valid number, the action reads "完成", and a click sends the
 * register request, whose "status" field picks the next screen or error display. A page of 0
 * routes success through MenuActivity and a delayed LoginThread before goMainActivity; other pages
 * call goMainActivity at once.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.util.PhoneNumbFormat;
import com.wang.phonenumb.view.CustomEdit;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher, MenuActivity.OnMenuItemClickListener {
	private CustomEdit mPhoneNumb;
	private Button mSendSms;
	private EditText mAuthCode;
	/**
	 * Read from the "vid" intent extra and sent unchanged as the "vid" field of the register
	 * request.
	 */
	private String vid;
	private Button bind_Numb;
	/**
	 * Set true only by onTextChanged, when the stripped number has 11 characters and passes
	 * isMobileNO. The code watcher needs it before it offers "完成".
	 */
	private boolean isNumbOK = false;
	private TextView tv_back, tv_action;
	private ImageView prerig_title_progress;
	/**
	 * Intent extra, defaulting to 0. A value of 0 or -1 stores the number as current user and
	 * opens UserGuideActivity. Any other value sends "mainaccount" and opens MainActivity.
	 */
	private int page;
	private String groupid;
	/**
	 * The current countdown thread. It is volatile so a running RefrechThread sees its
	 * replacement, or onDestroy's null, in its t != this check.
	 */
	private volatile RefrechThread t;
	/**
	 * Countdown seconds for resending the code. Setting it to -1 makes RefrechThread leave its
	 * loop after its current one-second sleep. RefrechThread decrements it through CURR_TIME, so a
	 * value set meanwhile on the main thread is not overwritten.
	 */
	private volatile int mCurrTime = 120;
	/**
	 * The updater needs mCurrTime to be a volatile, non-static int field of exactly that name;
	 * renaming it makes class initialisation throw.
	 */
	private static final AtomicIntegerFieldUpdater<RegisterActivity> CURR_TIME = AtomicIntegerFieldUpdater
			.newUpdater(RegisterActivity.class, "mCurrTime");
	/**
	 * Filled from the sendsms reply. It stays 0 until a reply parses, and is sent as a decimal
	 * string on register.
	 */
	private int temporaryid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// initData runs before initView, but each one only reads the intent and preferences, so
		// neither depends on the other's fields.
		initData();
		initView();
	}

	public void initData() {
		vid = this.getIntent().getStringExtra("vid");
		// The group id is looked up in preferences by the "acode" intent extra.
		groupid = this.getUserPerference().getGroupId(this.getIntent().getStringExtra("acode"));
	}

	private void initView() {
		mPhoneNumb = (CustomEdit) findViewById(R.id.bind_numb);
		mSendSms = (Button) findViewById(R.id.bind_sendSMS);
		mAuthCode = (EditText) findViewById(R.id.bind_authCode);
		bind_Numb = (Button) findViewById(R.id.bind_Numb);
		tv_back = (TextView) findViewById(R.id.prerig_title_back);
		tv_action = (TextView) findViewById(R.id.prerig_title_action);
		prerig_title_progress = (ImageView) findViewById(R.id.prerig_title_progress);
		mPhoneNumb.addTextChangedListener(this);
		tv_back.setOnClickListener(this);
		tv_action.setOnClickListener(this);
		Intent intent = getIntent();
		// Without an intent, page keeps its default of 0.
		if (intent != null)
			page = intent.getIntExtra("page", 0);
		tv_back.setText("选号码");
		tv_action.setText("获取验证码");
		// The action stays disabled until onTextChanged accepts a number.
		tv_action.setEnabled(false);
		mAuthCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    // Any edit clears an errored background left by status 3 or 5. Padding is set
			    // again because a new background resource can replace the view's padding.
			    mAuthCode.setBackgroundResource(R.drawable.edittext_bg);
			    mSendSms.setEnabled(false);
			    mAuthCode.setPadding(30,0,0,0);
				// For example, a valid number with "123456" enables "完成". Deleting one digit
				// leaves 5 characters and restores the disabled "获取验证码".
				if (isNumbOK && s.length() == 6) {
					tv_action.setEnabled(true);
					tv_action.setText("完成");
				} else {
					tv_action.setEnabled(false);
					tv_action.setText("获取验证码");
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			    mAuthCode.setPadding(30,0,0,0);
			}
			@Override
			public void afterTextChanged(Editable s) {
			    mAuthCode.setPadding(30,0,0,0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prerig_title_back:
			this.finish();
			break;
		case R.id.prerig_title_action:
			// Every action click stops a running countdown first; with mCurrTime at -1, the
			// thread's loop exits after its sleep.
			if (t != null && t.isAlive())
				mCurrTime = -1;
			// One view serves both steps, so its enabled state and label decide between
			// registering and requesting a new code.
			if (tv_action.isEnabled() && tv_action.getText().toString().equals("完成")) {
				prerig_title_progress.setVisibility(View.VISIBLE);
				tv_action.setVisibility(View.GONE);
                registerUser();
			} else {
				getAuthCode();
				tv_action.setEnabled(false);
				mSendSms.setText("正在请求验证码");
				mPhoneNumb.clearFocus();
				mAuthCode.requestFocus();
			}
			break;
		}
	}
	
	private void goMainActivity() {
		Intent i = new Intent();
		// Page 0 or -1 is the first-account path, so the entered number, spaces removed, becomes
		// the stored current user.
		if (page == 0 | page == -1) {
			UserPerference preference = new UserPerference(this);
			preference.setCurrUser(mPhoneNumb.getText().toString().replaceAll(" ", ""));
			i.setClass(this, UserGuideActivity.class);
		} else {
			i.setClass(this, MainActivity.class);
		}
		startActivityWithFade(i);
		// PreRegisterActivity exposes a static reference, which is finished here so that back
		// navigation does not return to it.
		if (PreRegisterActivity.pActivity != null)
			PreRegisterActivity.pActivity.finish();
		finishWithFade();
	}
	
	private void registerUser() {
	    String verifiycode = mAuthCode.getText().toString().trim();
        // Spaces are removed so the number sent is the same 11 characters that onTextChanged
        // checked.
        String phoneNumber = mPhoneNumb.getText().toString().replaceAll(" ", "");
        Map<String,String> requestContent = new HashMap<String, String>();
        requestContent.put("phonenumber", phoneNumber);
        requestContent.put("temporaryid", "" + temporaryid);
        requestContent.put("vid", vid);
        requestContent.put("groupid", groupid);
        requestContent.put("verifiycode", verifiycode);
        // Only added accounts, where page is neither 0 nor -1, name the current user as the main
        // account.
        if (!(page == 0 || page == -1)) {
            requestContent.put("mainaccount", getUserPerference().getCurrUser());
        }
        HttpConnection.requestService("user", "register", requestContent, new NetResponseListener() {
            
            @Override
            public void onNetResponse(String result) {
            	// The progress spinner is swapped back for the action before the result is
            	// checked, so every outcome shows the action again.
            	prerig_title_progress.setVisibility(View.GONE);
				tv_action.setVisibility(View.VISIBLE);
                if (result == null || result.equals("") || result.length() == 0) {
                    Toast.makeText(RegisterActivity.this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject objRes = new JSONObject(result);
                    // A missing "status" throws JSONException and reaches the catch. A status
                    // outside 1 to 5 leaves the screen unchanged.
                    switch (objRes.getInt("status")) {
                    case 1: // 注册成功
                        
                        if (page == 0 ) {
                            // Setting this flag makes onKeyDown swallow the back key until
                            // navigation finishes. The activity registers itself as menu listener
                            // so that item 11 later starts LoginThread.
                            isRegisterOk = true;
                            Intent intent = new Intent(RegisterActivity.this, MenuActivity.class);
                            MenuActivity.setOnMenuItemClickListener(RegisterActivity.this);
                            intent.putExtra("from", 6);
                            startNewActivity(intent);
                        } else {
                            goMainActivity();
                            showMsg("添加成功");
                        }
                        break;
                    case 2: // 手机号已注册，请直接登录
                        tv_action.setEnabled(false);
                        showMsg("手机号已注册,请直接登陆");
                        RegisterActivity.this.openActivtiy(LoginActivity.class);
                        if (PreRegisterActivity.pActivity != null)
                            PreRegisterActivity.pActivity.finish();
                        finish();
                        break;
                    case 3: // 验证码失效，请重新获取
                        // An expired code marks the code field as errored and re-enables "获取验证码",
                        // so the next click asks for a new code.
                        mAuthCode.setBackgroundResource(R.drawable.edittext_errored);
                        mAuthCode.setPadding(30,0,0,0);
                        mSendSms.setEnabled(false);
                        mSendSms.setText("验证码");
                        tv_action.setEnabled(true);
                        tv_action.setText("获取验证码");
						prerig_title_progress.setVisibility(View.GONE);
						tv_action.setVisibility(View.VISIBLE);
                        showMsg("验证码失效,请重发");
                        break;
                    case 4: // 请先选择虚拟号码
                        tv_action.setEnabled(false);
                        tv_action.setText("注册");
                        showMsg("请先选择虚拟号码");
                        break;
                    case 5: // 手机号和验证码不匹配，请确认后重试
                        // A mismatch marks both fields as errored and resets both helper buttons
                        // to their prompt text.
                        mPhoneNumb.setBackgroundResource(R.drawable.edittext_errored);
                        mPhoneNumb.setPadding(30,0,0,0);
                        bind_Numb.setEnabled(false);
                        bind_Numb.setText("输入手机号码");
                        mAuthCode.setBackgroundResource(R.drawable.edittext_errored);
                        mAuthCode.setPadding(30,0,0,0);
                        mSendSms.setEnabled(false);
                        mSendSms.setText("验证码");
                        tv_action.setEnabled(true);
                        tv_action.setText("获取验证码");
                        showMsg("手机号和验证码不匹配,请确认后重试");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMsg("网络连接错误,请重试");
                }
            }
        });
	}
	
	private void getAuthCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phonenumber", mPhoneNumb.getText().toString().replaceAll(" ", "").trim());
		HttpConnection.requestService("sendsms", params, new NetResponseListener() {
            
            @Override
            public void onNetResponse(String result) {
                // This path also runs from the JSON catch below, through onNetResponse(null), so a
                // reply that cannot be parsed is handled like no reply.
                if (result == null || result.equals("") || result.length() == 0) {
                    if (t != null && t.isAlive())
                        mCurrTime = -1;
                    // The action is re-enabled so the user can request again.
                    tv_action.setEnabled(true);
                    mSendSms.setText("验证码");
                    Toast.makeText(RegisterActivity.this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                mSendSms.setText("验证码已发送");
                // The countdown starts before the id is parsed. If parsing fails, the reply is
                // handled as a failed one, which stops the countdown.
                t = new RefrechThread();
                // The counter is reset to 120 before start, so the loop condition holds. A
                // previous thread, now replaced in t, leaves at its identity check.
                mCurrTime = 120;
                t.start();
                try {
                    JSONObject obj = new JSONObject(result);
                    temporaryid = obj.getInt("temporaryid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    onNetResponse(null);
                }
            }
        });
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mPhoneNumb.setPadding(30,0,0,0);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit first resets the number state and the action, and then derives them again
		// from the new text.
		isNumbOK = false;
		bind_Numb.setText("输入手机号码");
		mSendSms.setText("验证码");
		bind_Numb.setEnabled(false);
		mPhoneNumb.setPadding(30,0,0,0);
		tv_action.setEnabled(false);
		tv_action.setText("获取验证码");
		// Spaces are ignored in the length check, so an entry of 13 characters with two spaces
		// counts as 11.
		if (s.toString().replaceAll(" ", "").length() == 11) {
			if (!PhoneNumbFormat.isMobileNO(s.toString().replaceAll(" ", ""))) {
				mPhoneNumb.setBackgroundResource(R.drawable.edittext_errored);
			} else {
				// A new valid number stops a countdown still running for the previous one.
				if (t != null && t.isAlive())
					mCurrTime = -1;
				bind_Numb.setText("输入正确");
				isNumbOK = true;
				mPhoneNumb.setBackgroundResource(R.drawable.edittext_right);
				bind_Numb.setEnabled(true);
				tv_action.setEnabled(true);
			}
		} else if (s.toString().replaceAll(" ", "").length() > 11) {
			mPhoneNumb.setBackgroundResource(R.drawable.edittext_errored);
		} else {
			mPhoneNumb.setBackgroundResource(R.drawable.edittext_bg);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
        mPhoneNumb.setPadding(30,0,0,0);
	}
	
	private boolean isRegisterOk;
	/**
	 * Waits one second off the main thread and then sends 272, so goMainActivity runs in mHandler.
	 */
	class LoginThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(272);
		}
	}

	// Counts the resend timer down once per second
	class RefrechThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Starting at 120 with no outside change, the loop sends 120 messages, the last one
			// when mCurrTime has reached 0.
			while (mCurrTime > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A countdown that a newer one replaced, or that onDestroy released, ends here.
				if (t != this)
					break;
				// If -1 was set during the sleep, this makes it -2; the handler still treats that
				// as finished.
				CURR_TIME.decrementAndGet(RegisterActivity.this);
				mHandler.sendEmptyMessage(288);
			}
		}
	}

	/**
	 * Created during field initialisation with the no-argument constructor, so it is bound to the
	 * looper of the thread building the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 288:
				// The label shows the seconds left. At zero or below, it returns to "验证码" and the
				// action is enabled again.
				mSendSms.setText("重发验证码(" + mCurrTime + "秒)");
				if (mCurrTime <= 0) {
					mSendSms.setText("验证码");
					tv_action.setEnabled(true);
				}
				break;
			case 272:
				goMainActivity();
				break;
			}
		};
	};

	@Override
	public void onMenuItemClick(int what) {
		// Only menu item 11 is handled; it starts the delayed move on through LoginThread.
		switch (what) {
		case 11:
			new LoginThread().start();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a running countdown; its thread ends after its current second.
		t = null;
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back is blocked only after a page-0 registration succeeds, so the user cannot leave
        // while the menu and login steps run.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRegisterOk) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    };
}
