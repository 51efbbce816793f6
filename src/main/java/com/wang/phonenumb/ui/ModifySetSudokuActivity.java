/*
 * Confirms the user's current gesture before a new one may be set. Each finished drawing is shown
 * on the grid by marking its cells. After one second, the handler compares the digit string with
 * the stored gesture password. A match opens SetSudokuActivity and closes this screen, and a
 * mismatch clears the drawing and asks again.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.SudokuAdapter;
import com.wang.phonenumb.view.NinePointLineView;
import com.wang.phonenumb.view.OnNinePointLineListener;

/**
 * 修改手势设置密码界面
 */
public class ModifySetSudokuActivity extends BaseActivity implements
		OnNinePointLineListener {

	/**
	 * Built with the activity on the main thread, so handleMessage may update views; it reads only
	 * msg.obj, the drawn digit string.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String numb = (String) msg.obj;
			UserPerference upf = new UserPerference(ModifySetSudokuActivity.this);
			String pwd = upf.getGesturePassword();
			if (numb.equals(pwd)) {
				mToastView.setText("手势密码验证成功");
				Intent i = new Intent();
				i.setClass(ModifySetSudokuActivity.this, SetSudokuActivity.class);
				startActivity(i);
				finish();
			} else {
				nineView.finishDraw();
				mToastView.setText("手势密码验证失败,请重试!");
			}
		}
	};

	private NinePointLineView nineView;
	private TextView mToastView;
	private GridView mTagView;
	private SudokuAdapter mAdapter;
	private boolean isSelected[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_sudoku);
		setTitleText("修改手势密码");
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
		// A fresh array clears the cells from the previous attempt. Each character is used as a
		// cell index, so the view must report only digits 0 to 8; for 0148, cells 0, 1, 4 and 8
		// are set.
		isSelected = new boolean[9];
		char[] array = numb.toCharArray();
		for (int i = 0; i < array.length; i++) {
			int j = Integer.parseInt(array[i] + "");
			isSelected[j] = true;
		}
		mAdapter.setIsShow(isSelected);
		mAdapter.notifyDataSetChanged();

		// The one-second delay keeps the marked grid on screen before the check runs.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = 0x120;
				message.obj = numb;
				mHandler.sendMessage(message);
			}
		}, 1000);
	}
}
