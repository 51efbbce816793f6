/*
 * Shows a bundled HTML page from the app's assets in a WebView, under a title bar whose back icon
 * and second title text both close the screen. The page opens zoomable, starting at 200% scale on
 * a transparent background, and its load progress is forwarded to the window's progress indicator.
 */
package com.wang.phonenumb.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;

/**
 * 功能介绍界面
 */
public class FunctionIntroductionActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_introduction);
		setTitleText("功能介绍");
		
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionIntroductionActivity.this.finish();
			}
		});
		findViewById(R.id.title_text_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionIntroductionActivity.this.finish();
			}
		});
		
		WebView tipsWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = tipsWebView.getSettings();
		// 设置WebView属性
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true); // 支持缩放
		webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
		// The scale is a percentage, so 200 opens the page at twice its size; the zoom settings
		// above let the user change it afterwards.
		tipsWebView.setInitialScale(200);
		tipsWebView.setBackgroundColor(Color.TRANSPARENT); // 背景透明
		// 加载需要显示的网页
		tipsWebView.loadUrl("file:///android_asset/html/functionIntroduction.html");
		// WebView reports progress as 0 to 100 while Activity.setProgress expects 0 to 10000,
		// hence the factor of 100, e.g. 50 becomes 5000.
		tipsWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// 显示网页加载进度
				FunctionIntroductionActivity.this.setProgress(progress * 100);
			}
		});
	}
	
}
