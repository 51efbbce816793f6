/*
 * Shows AboutAdapter's rows and acts on a tap by position in onItemClick. The back button and the
 * title text both close the screen.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.Constants;
import com.wang.phonenumb.R;
import com.wang.phonenumb.adapter.AboutAdapter;
import com.wang.phonenumb.util.Tools;

/**
 * 关于: the AboutAdapter rows. 帮助 and 使用条款与隐私政策 have no screen and do nothing.
 */
public class AboutActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitleText("关于");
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
		ListView list = (ListView) findViewById(R.id.about_list);
		list.setAdapter(new AboutAdapter(this));
		list.setOnItemClickListener(this);
	}

	/**
	 * Positions follow AboutAdapter's data.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:// 去评分
			// Opens this app's own store page, found by its package name, through a market URI.
			Intent market = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()));
			startActivity(market);
			break;
		case 1:// 欢迎界面
			Intent guide = new Intent();
			guide.setClass(this, UserGuideActivity.class);
			guide.putExtra("params", "about");
			startActivity(guide);
			// The same slide transition openActivtiy uses, set by hand because this intent carries
			// an extra.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case 2:// 分享网购卫兵
			// No recipient is given, so the user picks one in the composer.
			Tools.sms(this, "", Constants.SHARE_CONTENT);
			break;
		case 3:// 捐赠我们
			// Cases 3 and 4 go through openActivtiy, which builds an intent without extras.
			openActivtiy(DonateActivity.class);
			break;
		case 4:// 功能介绍
			openActivtiy(FunctionIntroductionActivity.class);
			break;
		default:
			break;
		}
	}
}
