/*
 * Shows a notification screen whose body text comes from the launching intent's "content" extra;
 * both title controls close it, and go opens SplashActivity and then finishes.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;

public class NotifiyReceiverActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifiy_receiver);
		setTitleText("通知");
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.title_text_2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView view = (TextView) findViewById(R.id.receiver_content);
		// With no "content" extra, getStringExtra returns null and the TextView shows empty text.
		view.setText(getIntent().getStringExtra("content"));
	}
	
	/**
	 * Public with a single View parameter, the signature an android:onClick layout attribute
	 * needs; finishing after startActivity removes this screen from the back stack.
	 */
	public void go(View v){
		Intent i = new Intent();
		i.setClass(this, SplashActivity.class);
		startActivity(i);
		finish();
	}
}
