/*
 * Shared base for the app's screens. onCreate creates the UserPerference held in mUpf, so
 * subclasses can use it only after calling super.onCreate. The title-bar helpers look views up by
 * id in the layout the subclass has set, so they work only after setContentView.
 */
package com.wang.phonenumb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Base of every screen: the preferences in mUpf, the title bar's text and busy indicator, toasts
 * and the screen transitions.
 */
public class BaseActivity extends FragmentActivity {
	protected UserPerference mUpf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUpf = new UserPerference(this);
	}

	public UserPerference getUserPerference() {
		return mUpf;
	}

	/**
	 * No null check here: the layout must have title_text_2.
	 */
	public void setTitleText(String text) {
		((TextView) findViewById(R.id.title_text_2)).setText(text);
	}

	/**
	 * Shows the title bar's title_progress. A layout without one (PreRegisterActivity draws its own
	 * title bar and calls this through super) shows nothing here.
	 */
	public void showProgress() {
		View progress = findViewById(R.id.title_progress);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void dismissProgress() {
		View progress = findViewById(R.id.title_progress);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showNetErrorToast(String result) {
		// Only a null or empty result shows the toast.
		if (result == null || result.length() == 0) {
			Toast.makeText(this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the screen with no transition of its own; callers set theirs after it.
	 */
	public void startNewActivity(Intent intent) {
		startActivity(intent);
	}

	/**
	 * Builds a bare intent with no extras and slides the new screen in.
	 */
	public void openActivtiy(Class<?> c) {
		Intent i = new Intent();
		i.setClass(this, c);
		startActivity(i);
		// overridePendingTransition applies to the startActivity or finish call just before it,
		// which is why it follows them in each helper.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void startActivityWithFade(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
	}

	public void finishWithFade() {
		finish();
		overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
	}

	/**
	 * Finishes the screen; callers set their own transition after it.
	 */
	public void cusFinish() {
		finish();
	}
}
