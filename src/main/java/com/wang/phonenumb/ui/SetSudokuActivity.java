/*
 * Sets a gesture password by having the user draw the same pattern twice on a NinePointLineView.
 * Each finished drawing marks its points in isSelected for the SudokuAdapter grid. After one
 * second, a message to mHandler clears the drawing and either stores it as the first attempt or
 * compares it with that attempt. A match saves it through UserPerference and closes the screen; a
 * mismatch starts over.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.SudokuAdapter;
import com.wang.phonenumb.view.NinePointLineView;
import com.wang.phonenumb.view.OnNinePointLineListener;

public class SetSudokuActivity extends BaseActivity implements
		OnNinePointLineListener {

	private NinePointLineView nineView;
	private TextView mToastView;
	/**
	 * isFirstTime and numb form the two-step state: the first drawing is kept in numb, and the
	 * second is compared with it.
	 */
	private boolean isFirstTime = true;
	private String numb = "";
	/**
	 * One flag for each of the nine points, indexed 0 to 8, shown by the adapter grid.
	 */
	private boolean[] isSelected;
	private SudokuAdapter mAdapter;
	private GridView mTagView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sudoku);
		setTitleText("手势密码管理");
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
		nineView = (NinePointLineView) findViewById(R.id.sudoku_ninePointView);
		nineView.setOnNinePointLineListener(this);
		mToastView = (TextView) findViewById(R.id.sudoku_toast);
		mToastView.setText("请输入手势密码");
		isSelected = new boolean[9];
		mTagView = (GridView) findViewById(R.id.sudoku_grid);
		mAdapter = new SudokuAdapter(this);
		mAdapter.setIsShow(isSelected);
		mTagView.setAdapter(mAdapter);
	}

	@Override
	public void onNinePointFinish(final String numb) {
		// A new array clears the previous marks. Each character must be a digit from 0 to 8, so
		// "0148" marks indices 0, 1, 4 and 8.
		isSelected = new boolean[9];
		char[] array = numb.toCharArray();
		for (int i = 0; i < array.length; i++) {
			int j = Integer.parseInt(array[i] + "");
			isSelected[j] = true;
		}
		mAdapter.setIsShow(isSelected);
		mAdapter.notifyDataSetChanged();
		// The delay keeps the drawn pattern and the highlighted grid visible for a second before
		// finishDraw clears them.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = 288;
				message.obj = numb;
				mHandler.sendMessage(message);
			}
		}, 1000);
	}

	private Handler mHandler = new Handler() {
		// Every message is handled the same way, whatever its what value; only the posted pattern
		// in obj matters.
		public void handleMessage(android.os.Message msg) {
			nineView.finishDraw();
			if (isFirstTime) {
				mToastView.setText("请再次输入手势密码");
				SetSudokuActivity.this.numb = (String) msg.obj;
				isFirstTime = false;
			} else if (SetSudokuActivity.this.numb.equals(msg.obj)) {
				mToastView.setText("手势密码设置成功!");
				Toast.makeText(SetSudokuActivity.this, "手势密码设置成功",
						Toast.LENGTH_SHORT).show();
				UserPerference perference = new UserPerference(
						SetSudokuActivity.this);
				perference.setGesturePassword((String) msg.obj);
				SetSudokuActivity.this.finish();
			} else {
				mToastView.setText("两次输入不一致,请重新输入!");
				// After a mismatch, the next drawing becomes a new first attempt.
				isFirstTime = true;
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Another screen returning 16 for request code 16 closes this one too.
	    if (requestCode == 16 && resultCode == 16) {
	        finish();
	    }
	}
}
