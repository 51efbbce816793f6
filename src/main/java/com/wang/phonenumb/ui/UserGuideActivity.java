/*
 * Shows a four-page swipeable guide that leads into MainActivity. onCreate marks the app as past
 * its first run, inflates the pages once and hands them to GuideAdapter. The last page's button
 * and the top and bottom views send their clicks to onClick. When opened with params "about", any
 * click or key just closes the guide. Otherwise the top view or the button starts MainActivity
 * with a fade, and the bottom view fades guide_home out and hides it when the animation ends.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

/**
 * 引导页说明界面
 */
public class UserGuideActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private View[] allViews;
	private Button mGuideBtn;
	private View guide_home;
	private View guide_top;
	private View guide_bot;
	private boolean isFromAbout;
	private Animation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		UserPerference perference = new UserPerference(this);
		// 设置已经不是第一次运行的标识
		perference.setNotFisrtLoad();

		ViewPager pager = (ViewPager) findViewById(R.id.guide_viewPager);
		guide_home = findViewById(R.id.guide_home);
		guide_top = findViewById(R.id.top);
		guide_bot = findViewById(R.id.bot);

		String extra = getIntent().getStringExtra("params");
		// A missing or different params value leaves isFromAbout false, giving the first-run
		// behaviour.
		if (extra != null && extra.equals("about")) {
			isFromAbout = true;
		}

		// Array order is the swipe order; the fourth page is inflated from guide_item5.
		allViews = new View[4];
		allViews[0] = getLayoutInflater().inflate(R.layout.guide_item1, null);
		allViews[1] = getLayoutInflater().inflate(R.layout.guide_item2, null);
		allViews[2] = getLayoutInflater().inflate(R.layout.guide_item3, null);
		allViews[3] = getLayoutInflater().inflate(R.layout.guide_item5, null);

		mGuideBtn = (Button) allViews[3].findViewById(R.id.guide_btn);
		mGuideBtn.setOnClickListener(this);

		pager.setAdapter(new GuideAdapter());
		pager.setOnPageChangeListener(this);

		guide_top.setOnClickListener(this);
		guide_bot.setOnClickListener(this);
		
		animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_long);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A view animation does not change visibility, so without this guide_home would
				// show again once the fade ends.
				guide_home.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Serves the prebuilt views: each position always maps to the same View object, which is added
	 * to the pager when needed and removed again, never inflated anew.
	 */
	class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return allViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check
			// matches page to view.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = allViews[position];
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = allViews[position];
			container.removeView(view);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onClick(View v) {
		// From the about screen every registered view only closes the guide, whichever one was
		// clicked.
		if (isFromAbout) {
			finish();
		} else {
			switch (v.getId()) {
			case R.id.top:
			case R.id.guide_btn:
				Intent i = new Intent();
				i.setClass(this, MainActivity.class);
				startActivityWithFade(i);
				finishWithFade();
				break;
			case R.id.bot:
					guide_home.startAnimation(animation);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any key, including back, goes to MainActivity; opened from about, it only closes the guide.
	 * Returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isFromAbout) {
			finish();
			return true;
		}
		Intent i = new Intent();
		i.setClass(this, MainActivity.class);
		startActivityWithFade(i);
		finishWithFade();
		return true;
	}
}
