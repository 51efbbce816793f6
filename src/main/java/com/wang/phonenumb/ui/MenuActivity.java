/*
 * Shows a small menu screen whose layout is chosen by the "from" extra. Each button in those
 * layouts calls a handler here, which passes a fixed code to one static OnMenuItemClickListener
 * and closes the screen. A caller must register the listener before starting the activity, and
 * because it is static the last caller to register wins. A touch that reaches the activity outside
 * any button closes it without a callback.
 */
package com.wang.phonenumb.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.wang.phonenumb.R;

public class MenuActivity extends Activity {

	private int from;
	/**
	 * Static, so it is shared by every instance and also survives after the screen that set it is
	 * gone.
	 */
	private static OnMenuItemClickListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		from = getIntent().getIntExtra("from", 0);// 打开那个菜单
		View view = null;
		switch (from) {
		case 1:// 主界面菜单
			view = getLayoutInflater().inflate(R.layout.menu_main, null);
			break;
		case 2:// 点击头像
			view = getLayoutInflater().inflate(R.layout.menu_header, null);
			break;
		case 3:
			// Code 3 puts the "msg" extra on the msg_local button, which is how MainUserFragment
			// shows the number change text.
			view = getLayoutInflater().inflate(R.layout.menu_main_msg, null);
			Button msg = (Button) view.findViewById(R.id.msg_local);
			msg.setText(getIntent().getStringExtra("msg"));
			break;
		case 4:
			view = getLayoutInflater().inflate(R.layout.menu_msg, null);
			break;
		case 5:
			view = getLayoutInflater().inflate(R.layout.menu_msg_option, null);
			break;
		case 6:// 注册成功后
			view = getLayoutInflater().inflate(R.layout.menu_register, null);
			break;
		default:
			break;
		}
		setContentView(view);
	}

	public static void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int what);
	}

	// 静态注册的点击事件
	public void exitbutton1(View v) {
		finish();
	}

	public void exitbutton0(View v) {
		finish();
	}

	/**
	 * Codes sent: 0 timeline share, 1 friend share, 2 SMS, 3 camera, 4 gallery, 5 accept; 6 to 11
	 * are defined below for other listeners.
	 */
	public void sharePenyouquan(View v) {
		listener.onMenuItemClick(0);
		finish();
	}

	public void sharePenyou(View v) {
		listener.onMenuItemClick(1);
		finish();
	}

	public void shareSms(View v) {
		listener.onMenuItemClick(2);
		finish();
	}

	public void takePhoto(View v) {
		listener.onMenuItemClick(3);
		finish();
	}

	public void localPhoto(View v) {
		listener.onMenuItemClick(4);
		finish();
	}
	public void acceptVnum(View v) {
		listener.onMenuItemClick(5);
		finish();
	}
	public void clearAllMsg(View v) {
		listener.onMenuItemClick(6);
		finish();
	}
	public void clearReadedMsg(View v) {
		listener.onMenuItemClick(7);
		finish();
	}
	public void addToBlacklist(View v) {
		listener.onMenuItemClick(8);
		finish();
	}
	public void smsAnwser(View v) {
		listener.onMenuItemClick(9);
		finish();
	}
	public void phoneAnwser(View v) {
		listener.onMenuItemClick(10);
		finish();
	}
	public void registerOk(View v) {
		listener.onMenuItemClick(11);
		finish();
	}
	/**
	 * An overload for layout click handlers that closes the menu without notifying the listener.
	 */
	public void finish(View v){
		super.finish();
	}
}
