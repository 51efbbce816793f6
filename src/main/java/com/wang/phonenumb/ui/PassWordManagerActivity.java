/*
 * Lets the user switch a gesture password on or off and open screens to change it, change the
 * account password or recover a lost one. The checkbox starts from the flag stored in
 * UserPerference, and each toggle writes the flag back. The change-gesture row and its divider are
 * visible only while the checkbox is on. The phone-binding row in this layout is hidden.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

public class PassWordManagerActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	private CheckBox mGesture;
	private View chengView;
	private View mDividerView;
	private UserPerference mUpf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_word_manager);
		setTitleText("密码管理");
		mGesture = (CheckBox) findViewById(R.id.password_gesture);
		chengView = findViewById(R.id.password_changeGesture);
		mDividerView = findViewById(R.id.password_divider);
		chengView.setOnClickListener(this);
		findViewById(R.id.password_modify).setOnClickListener(this);
		findViewById(R.id.password_get).setOnClickListener(this);
		findViewById(R.id.phone_bind).setVisibility(View.GONE);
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
		mUpf = new UserPerference(this);
		boolean isOpen = mUpf.isOpenGesturePassword();
		if(isOpen){
			mGesture.setChecked(true);
			chengView.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}else{
			mGesture.setChecked(false);
			chengView.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		}
		// The listener is attached only after the saved state is applied, so restoring that state
		// neither writes the preference nor opens SetSudokuActivity.
		mGesture.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// The title controls have their own listeners, so only the three option rows reach this
		// switch; any other id is ignored.
		switch(v.getId()){
		case R.id.password_changeGesture:
			openActivtiy(ModifySetSudokuActivity.class);
			break;
		case R.id.password_modify:
			openActivtiy(ModifyPasswordActivity.class);
			break;
		case R.id.password_get:
			openActivtiy(GetLostPasdActivity.class);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// An empty stored gesture opens SetSudokuActivity first. The flag below is still saved
			// as on right away, without waiting for that screen to return.
			if(mUpf.getGesturePassword().length() == 0 ){
				Intent i = new Intent();
				i.setClass(this, SetSudokuActivity.class);
				startActivity(i);
			}
			chengView.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}else{
			chengView.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		}
		mUpf.setIsOpenGesturePassword(isChecked);
	}
	
}
