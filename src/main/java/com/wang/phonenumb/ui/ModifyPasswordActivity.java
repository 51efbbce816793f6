/*
 * Lets the signed-in user change the password. checkData validates the three fields in order, then
 * changePasd sends the old and new passwords to user/editpassword, and the reply status picks the
 * feedback through showInfo. Typing in the old or new field resets its hint to the blue prompt and
 * focused background, which undoes any red error state that showInfo set. Status 0 marks the old
 * password as wrong, status 1 shows a toast and empties the form, and any other status changes
 * nothing on screen.
 */
package com.wang.phonenumb.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Title-bar button reused as the confirm button; its clicks reach onClick.
	 */
	private TextView bind_complete;
	private EditText mOldPasd;
	private EditText mNewPasd;
	private EditText mReNewPasd;

	/**
	 * Hint lines under the fields; m_tip_s is the success line.
	 */
	private TextView m_tip_old;
	private TextView m_tip_1;
	private TextView m_tip_2;
	private TextView m_tip_s;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		setTitleText("修改密码");
		mOldPasd = (EditText) findViewById(R.id.modifyPasd_old);
		mNewPasd = (EditText) findViewById(R.id.modifyPasd_new);
		mReNewPasd = (EditText) findViewById(R.id.modifyPasd_new_re);
		findViewById(R.id.phone_bind).setVisibility(View.GONE);
		m_tip_old = (TextView) findViewById(R.id.modifyPasd_old_tip);
		m_tip_1 = (TextView) findViewById(R.id.modifyPasd_new_tip_1);
		m_tip_2 = (TextView) findViewById(R.id.modifyPasd_new_tip_2);
		m_tip_s = (TextView) findViewById(R.id.modifyPasd_new_tip_s);
		bind_complete = (TextView) findViewById(R.id.bind_complete);
		bind_complete.setVisibility(View.VISIBLE);
		bind_complete.setText("确定");
		bind_complete.setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(
				new View.OnClickListener() {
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

		mOldPasd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Hides the success line left by an earlier change as soon as the user types
				// again.
				m_tip_s.setVisibility(View.GONE);
				m_tip_old.setTextColor(getResources().getColor(R.color.blue));
				m_tip_old.setText("请输入您的原始密码");
				mOldPasd.setBackgroundResource(R.drawable.edittext_focused);
				// setBackgroundResource replaces the view's padding with the drawable's own, so
				// the left inset of 30 pixels is set again after every background change here and
				// below.
				mOldPasd.setPadding(30, 0, 0, 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mNewPasd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				m_tip_1.setTextColor(getResources().getColor(R.color.blue));
				m_tip_1.setText("请输入您的新密码");
				mNewPasd.setBackgroundResource(R.drawable.edittext_focused);
				mNewPasd.setPadding(30, 0, 0, 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Code 0 means a wrong old password, 1 a new password under six characters, and 4 resets the
	 * form after success; 2 only recolours the repeat hint, and other codes do nothing.
	 */
	private void showInfo(int what) {
		switch (what) {
		case 0:
			m_tip_old.setTextColor(getResources().getColor(R.color.red));
			m_tip_old.setText("您输入的原始密码错误");
			mOldPasd.setBackgroundResource(R.drawable.edittext_errored);
			mOldPasd.setPadding(30, 0, 0, 0);
			break;
		case 1:
			m_tip_1.setTextColor(getResources().getColor(R.color.red));
			m_tip_1.setText("您输入的密码长度小于6位");
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			break;
		case 2:
			m_tip_2.setTextColor(getResources().getColor(R.color.red));
			break;
		case 4:
			// Setting these fields fires the watchers on the old and new fields, which turn their
			// hints back to the blue prompts.
			mOldPasd.setText("");
			mNewPasd.setText("");
			mReNewPasd.setText("");
			// Shown after the fields are emptied, whose watcher hides it.
			m_tip_s.setVisibility(View.VISIBLE);
			mOldPasd.setBackgroundResource(R.drawable.edittext_normal);
			mOldPasd.setPadding(30, 0, 0, 0);
			mNewPasd.setBackgroundResource(R.drawable.edittext_normal);
			mNewPasd.setPadding(30, 0, 0, 0);
			mReNewPasd.setBackgroundResource(R.drawable.edittext_normal);
			mReNewPasd.setPadding(30, 0, 0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		changePasd();
	}

	/**
	 * Checks stop at the first failure, so fields after it keep their earlier background. For a
	 * five-character new password such as abc12, the old field is marked right and showInfo(1)
	 * shows the length error.
	 */
	public boolean checkData() {
		String old = mOldPasd.getText().toString();
		String newpsd = mNewPasd.getText().toString();
		String rnewpsd = mReNewPasd.getText().toString();
		if (old != null && !old.equals("")) {
			mOldPasd.setBackgroundResource(R.drawable.edittext_right);
			mOldPasd.setPadding(30, 0, 0, 0);
		} else {
			mOldPasd.setBackgroundResource(R.drawable.edittext_errored);
			mOldPasd.setPadding(30, 0, 0, 0);
			return false;
		}
		if (newpsd == null || newpsd.equals("")) {
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			return false;
		} else {
			if (newpsd.length() < 6) {
				showInfo(1);
				return false;
			}
			mNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mNewPasd.setPadding(30, 0, 0, 0);
		}

		if (rnewpsd == null || rnewpsd.equals("")) {
			mReNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mReNewPasd.setPadding(30, 0, 0, 0);
			return false;
		} else {
			mReNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mReNewPasd.setPadding(30, 0, 0, 0);
		}

		// A mismatch is caught only here, after each new field was already marked right above;
		// both turn red and a message is shown.
		if (!rnewpsd.equals(newpsd)) {
			mNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mReNewPasd.setBackgroundResource(R.drawable.edittext_errored);
			mNewPasd.setPadding(30, 0, 0, 0);
			mReNewPasd.setPadding(30, 0, 0, 0);
			showMsg("两次密码输入不一致");
			return false;
		} else {
			mReNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mReNewPasd.setPadding(30, 0, 0, 0);
			mNewPasd.setBackgroundResource(R.drawable.edittext_right);
			mNewPasd.setPadding(30, 0, 0, 0);
		}
		return true;
	}

	private void changePasd() {
		if (!checkData()) {
			return;
		}
		// The fields are read again after validation; the repeat field is not sent, since it
		// matched.
		String old = mOldPasd.getText().toString();
		String newPasd = mNewPasd.getText().toString();
		String user = new UserPerference(this).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("oldpassword", old);
		requestContent.put("newpassword", newPasd);
		HttpConnection.requestService("user", "editpassword",
				requestContent, new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						// An empty reply is treated as a network failure.
						if (result == null || result.equals("")
								|| result.length() == 0) {
							Toast.makeText(ModifyPasswordActivity.this,
									"网络连接错误,请重试", Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							int status = jsonObj.getInt("status");
							switch (status) {
							case 0:
								showInfo(0);
								break;
							case 1:
								Toast.makeText(ModifyPasswordActivity.this,
										"密码修改成功！", Toast.LENGTH_SHORT).show();
								showInfo(4);
								break;
							// Any other status gives no feedback.
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not JSON or lacks status is reported as a network
							// error.
							showMsg("网络连接错误,请重试");
						}
					}
				});
	}
}
