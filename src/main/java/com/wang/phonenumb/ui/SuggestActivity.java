/*
 * Collects a feedback text and sends it to the server under the current user's account.
 * Submitting, the title's back control and the back key all close the screen with the
 * push_bottom_out exit animation. A nonblank message is sent first, and closing does not wait for
 * the reply. The reply's status only decides whether a success toast appears.
 */
package com.wang.phonenumb.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

/**
 * 意见反馈
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener {
	private EditText body;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.view_suggest);
		this.body = (EditText) findViewById(R.id.suggest_body);
		findViewById(R.id.main_title_left_2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SuggestActivity.this.cusFinish();
				SuggestActivity.this.overridePendingTransition(0, R.anim.push_bottom_out);
			}
		});
		findViewById(R.id.suggest_submit).setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		case R.id.suggest_submit:
			String msg = this.body.getText().toString().trim();
			// Blank or whitespace-only input is not sent, but the screen still closes below.
			if (msg.length() != 0) {
				submitSuggestion(msg);
			}
			cusFinish();
			overridePendingTransition(0, R.anim.push_bottom_out);
		}
	}
	@Override
	public void onBackPressed() {
		cusFinish();
		overridePendingTransition(0, R.anim.push_bottom_out);
	}
	private void submitSuggestion(String content) {
		String user = new UserPerference(context).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainAccount", user);
		requestContent.put("content", content);
		// The callback may run after this activity has finished, since the close above does not
		// wait; the toast uses the context stored in onCreate.
		HttpConnection.requestService("single", "suggestadd", requestContent, new NetResponseListener() {
			@Override
			public void onNetResponse(String result) {
				// Null or empty replies are dropped silently; status 1 shows a success toast,
				// while any other status or malformed JSON shows nothing.
				if (result != null) {
					if (result.equals(""))
						return;
					if(result.length() == 0){
						return;
					}
					try {
						int status = new JSONObject(result).getInt("status");
						switch (status) {
						case 1:
							Toast.makeText(context, "提交成功！", Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return;
			}
		});
	}
}
