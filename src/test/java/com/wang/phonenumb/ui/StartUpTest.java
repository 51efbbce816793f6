package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.wang.phonenumb.AppTestBase;

import org.junit.Test;

public class StartUpTest extends AppTestBase {

	@Test
	public void freshInstallShowsCitiesAndFirstNumbers() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, SplashActivity.class);
		SplashActivity splash = start(SplashActivity.class, launch);
		PreRegisterActivity pre = next(splash, PreRegisterActivity.class);
		assertEquals(-1, pre.getIntent().getIntExtra("page", 0));
		waitFor(() -> findText(pre.getWindow().getDecorView(), "北京") != null);
		waitFor(() -> findText(pre.getWindow().getDecorView(), "17001000101") != null);
	}
}
