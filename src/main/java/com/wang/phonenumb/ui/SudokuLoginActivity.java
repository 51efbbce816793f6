/*
 * Unlocks the app with a drawn nine-point gesture for the stored current user. onCreate fills the
 * header from user preferences and registers this activity as the gesture view's listener. A
 * finished pattern reaches mHandler as a Message 300 ms later; the handler compares it with the
 * stored gesture password and either opens MainActivity and closes, or shows an error and calls
 * finishDraw on the view. The forget link leads to LoginActivity instead.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.view.NinePointLineView;
import com.wang.phonenumb.view.OnNinePointLineListener;

public class SudokuLoginActivity extends BaseActivity implements
		OnNinePointLineListener, View.OnClickListener {
	
	private NinePointLineView mNineView;
	private ImageView mIcon;
	private TextView mNumb;
	private TextView mToastView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sudoku_login);
		mIcon = (ImageView) findViewById(R.id.login_sudoku_icon);
		mNumb = (TextView) findViewById(R.id.login_sudoku_numb);
		mNineView = (NinePointLineView) findViewById(R.id.login_sudoku_ninePointView);
		mNineView.setOnNinePointLineListener(this);
		findViewById(R.id.login_sudoku_forget).setOnClickListener(this);
		mToastView = (TextView) findViewById(R.id.login_sudoku_toast);
		
		// 加载头像并设置头像
		if(!getUserPerference().getUserIconPath().equals("")){
			Bitmap icon = BitmapFactory.decodeFile(getUserPerference().getUserIconPath());
			mIcon.setImageBitmap(icon);
		}
		
		// 设置手机号
		String numberPrefix = getUserPerference().getCurrUser().substring(0, 7);
		mNumb.setText(numberPrefix + "****");
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The password is read again on each attempt, and msg.what is not checked, so any
			// message sent to this handler is treated as a drawn pattern.
			String password = new UserPerference(SudokuLoginActivity.this).getGesturePassword();
			if(password.equals(msg.obj)){
				Intent i = new Intent();
				i.setClass(SudokuLoginActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}else{
				mToastView.setText("密码错误,请重试!");
				mNineView.finishDraw();
			}
		};
	};

	@Override
	public void onNinePointFinish(final String numb) {
		// The check runs 300 ms after the pattern ends, on the handler's thread, through a message
		// carrying the pattern string.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.obj = numb;
				message.what = 272;
				mHandler.sendMessage(message);
			}
		}, 300);
	}
	
	@Override
	public void onClick(View v) {
		// Only the forget link is given this listener, so every click here opens LoginActivity
		// with MODEL 0.
		Intent i = new Intent();
		i.setClass(this, LoginActivity.class);
		i.putExtra("MODEL", 0);
		startActivity(i);
	}
}
