/*
 * Robolectric tests that start the app's screens and follow each start to the screen it leads to.
 * They cover the launcher start routed by what is stored, the update check and the crash log. They
 * also cover the registration path: picking a city and virtual number, the SMS code in
 * RegisterActivity, then the guide, menu or login. Each test hands a screen to next() with the
 * class expected to follow, and waits with waitFor() for views that depend on network replies.
 * submit() is the shared path through RegisterActivity. The tests read the code that was sent from
 * server.lastSms and set the offered version with server.setLatestVersion.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wang.phonenumb.App;
import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartUpTest extends AppTestBase {

	/**
	 * App.update is static, so an offer set by one test, such as
	 * updateCheckAnswerLandsInAppUpdate, would still be there when startRoutesByWhatIsStored
	 * asserts it is null.
	 */
	@After
	public void noUpdate() {
		App.update = null;
	}

	private SplashActivity launch() {
		// Builds the same main/launcher intent the home screen sends, so SplashActivity routes as
		// on a normal start.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, SplashActivity.class);
		return start(SplashActivity.class, launch);
	}

	private boolean shows(Activity a, String text) {
		// Searches the whole window's view tree; a null from findText means no view shows that
		// text.
		return findText(a.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void freshInstallShowsCitiesAndFirstNumbers() {
		// A header stored with no group id asks from group 0.
		new UserPerference(context).setHeader("010", "0_");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, SplashActivity.class);
		SplashActivity splash = start(SplashActivity.class, launch);
		PreRegisterActivity pre = next(splash, PreRegisterActivity.class);
		// The splash marks this first-run start with page -1, while a start from LoginActivity's
		// 如何使用 carries 0 on to RegisterActivity.
		assertEquals(-1, pre.getIntent().getIntExtra("page", 0));
		// The city list and the first batch of numbers arrive from the network, so both are polled
		// for rather than asserted at once.
		waitFor(() -> findText(pre.getWindow().getDecorView(), "北京") != null);
		waitFor(() -> findText(pre.getWindow().getDecorView(), "17001000101") != null);
	}

	@Test
	public void startRoutesByWhatIsStored() throws Exception {
		UserPerference upf = new UserPerference(context);
		// Run before, logged out: no current user.
		upf.setNotFisrtLoad();
		// With no current user the launch goes to login, and with no newer version set on the
		// server no update is recorded.
		next(launch(), LoginActivity.class);
		assertNull(App.update);
		// Once a user is stored the launch goes to MainActivity; turning on the gesture password
		// then sends the same launch to SudokuLoginActivity.
		loggedIn("13800138000", "101");
		next(launch(), MainActivity.class);
		upf.setIsOpenGesturePassword(true);
		next(launch(), SudokuLoginActivity.class);
	}

	@Test
	public void updateCheckAnswerLandsInAppUpdate() {
		// vcode 99 is set so the offer counts as newer; the fields of the reply must then show up
		// unchanged in App.update.
		server.setLatestVersion(99, "2.0", "更快更稳", "3M");
		next(launch(), PreRegisterActivity.class);
		assertEquals("2.0", App.update.vname);
		assertEquals(99, App.update.vcode);
		assertEquals("更快更稳", App.update.describe);
	}

	@Test
	public void uncaughtExceptionReachesCrashlyticsLog() throws Exception {
		launch();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker-7");
		// join() makes sure the worker has died and its exception has been handled before the log
		// is read.
		worker.start();
		worker.join();
		// The first entry under the Crashlytics tag must name the thread and carry the exception
		// with its message.
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("Crashlytics").get(0);
		assertTrue(item.msg.contains("worker-7"));
		assertTrue(item.msg.contains("IllegalStateException: boom"));
	}

	/** Types the number, asks for the code, types the one the stand-in sent (or code) and taps 完成. */
	private void submit(RegisterActivity reg, String phone, String code) {
		((EditText) reg.findViewById(R.id.bind_numb)).setText(phone);
		TextView action = (TextView) reg.findViewById(R.id.prerig_title_action);
		// After the number is typed, the title action must be enabled and acts as the code
		// request.
		assertTrue(action.isEnabled());
		action.performClick();
		TextView sms = (TextView) reg.findViewById(R.id.bind_sendSMS);
		// The code request is asynchronous; only after the label reads 验证码已发送 does server.lastSms
		// hold the code that was sent.
		waitFor(() -> sms.getText().toString().equals("验证码已发送"));
		((EditText) reg.findViewById(R.id.bind_authCode)).setText(code == null ? server.lastSms(phone) : code);
		// Once the code is sent, the same action reads 完成 and submits.
		assertEquals("完成", action.getText().toString());
		action.performClick();
	}

	@Test
	public void registerNewAccount() throws Exception {
		PreRegisterActivity pre = next(launch(), PreRegisterActivity.class);
		waitFor(() -> shows(pre, "17001000101"));
		// Switching to 上海 loads that city's numbers, of which 17002100205 is in the first batch.
		findText(pre, "选择城市").performClick();
		findText(pre, "上海").performClick();
		waitFor(() -> shows(pre, "17002100205"));
		findText(pre, "换一批").performClick();
		// The next batch goes on after 205 and wraps around.
		waitFor(() -> shows(pre, "17002100206"));
		// 205 is gone after 换一批, so the new batch replaces the list rather than adding to it.
		assertFalse(shows(pre, "17002100205"));
		ListView list = (ListView) pre.findViewById(R.id.prerig_listview);
		View row = findText(pre, "17002100202");
		// performItemClick needs a position, taken here from the row found by its text.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		findText(pre, "下一步").performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		// The chosen row's vid reaches RegisterActivity as a string extra.
		assertEquals("202", reg.getIntent().getStringExtra("vid"));

		// A null code means the one the server actually sent.
		submit(reg, "13800138000", null);
		UserGuideActivity guide = next(reg, UserGuideActivity.class);
		assertEquals("13800138000", new UserPerference(context).getCurrUser());
		// After registering, the last SMS to the number holds the initial password rather than the
		// code, and status 1 shows that login accepts it.
		JSONObject login = new JSONObject(http("user.php?act=login&phonenumber=13800138000&password="
				+ server.lastSms("13800138000")));
		assertEquals(1, login.getInt("status"));

		findText(guide, "查看使用引导").performClick();
		((ViewPager) guide.findViewById(R.id.guide_viewPager)).setCurrentItem(3);
		settle();
		findText(guide, "开始使用").performClick();
		next(guide, MainActivity.class);
	}

	@Test
	public void cityWithoutNumbersKeepsNoChoice() {
		// Started directly with no intent, bypassing the splash.
		PreRegisterActivity pre = start(PreRegisterActivity.class, null);
		waitFor(() -> shows(pre, "17001000101"));
		findText(pre, "选择城市").performClick();
		findText(pre, "深圳").performClick();
		// A dashed number without an extension part shows as given.
		waitFor(() -> shows(pre, "0755-88881234"));
		pre.findViewById(R.id.prerig_city).performClick();
		findText(pre, "杭州").performClick();
		// 杭州 has no numbers, so nothing is chosen; 下一步 then only toasts and starts no screen.
		waitFor(() -> shows(pre, "抱歉,该城市暂无数据,敬请期待"));
		findText(pre, "下一步").performClick();
		assertEquals("请先选择虚拟号", toast());
		assertNull(shadowOf(pre).getNextStartedActivity());
	}

	@Test
	public void registrationClosesTheNumberPicker() {
		PreRegisterActivity pre = next(launch(), PreRegisterActivity.class);
		waitFor(() -> shows(pre, "17001000101"));
		findText(pre, "下一步").performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		submit(reg, "13800138000", null);
		next(reg, UserGuideActivity.class);
		// Reaching the guide after registration must also finish the number picker left below it.
		assertTrue(pre.isFinishing());
	}

	@Test
	public void registerFromHowToUseEndsWithMenu() {
		LoginActivity login = start(LoginActivity.class, null);
		findText(login, "如何使用").performClick();
		PreRegisterActivity pre = next(login, PreRegisterActivity.class);
		waitFor(() -> shows(pre, "17001000101"));
		findText(pre, "下一步").performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		// From login's 如何使用, the page extra reaching RegisterActivity is 0, and success then opens
		// MenuActivity instead of going straight to the guide.
		assertEquals(0, reg.getIntent().getIntExtra("page", -1));
		submit(reg, "13800138000", null);
		MenuActivity menu = next(reg, MenuActivity.class);
		// Back is held until the menu's button is used.
		reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(reg.isFinishing());
		// Only the menu's button finishes the menu and lets RegisterActivity go on to the guide,
		// with the current user stored by then.
		findText(menu, "注册成功，进入网购卫兵").performClick();
		assertTrue(menu.isFinishing());
		next(reg, UserGuideActivity.class);
		assertEquals("13800138000", new UserPerference(context).getCurrUser());
	}

	@Test
	public void wrongCodeMarksTheFields() {
		PreRegisterActivity pre = start(PreRegisterActivity.class, null);
		waitFor(() -> shows(pre, "17001000101"));
		findText(pre, "下一步").performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		// With a code that does not match, both fields get the error background, the action
		// returns to 获取验证码 for a new request and no screen is started.
		submit(reg, "13800138000", "000000");
		waitFor(() -> "手机号和验证码不匹配,请确认后重试".equals(toast()));
		assertEquals(R.drawable.edittext_errored,
				shadowOf(reg.findViewById(R.id.bind_numb).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.edittext_errored,
				shadowOf(reg.findViewById(R.id.bind_authCode).getBackground()).getCreatedFromResId());
		assertEquals("获取验证码", ((TextView) reg.findViewById(R.id.prerig_title_action)).getText().toString());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void registeredNumberGoesToLogin() throws Exception {
		// The number is registered before the UI runs, so this registration is answered as already
		// registered: a toast, LoginActivity, and both the register screen and the picker
		// finished.
		register("13800138000", "108");
		PreRegisterActivity pre = start(PreRegisterActivity.class, new Intent(context, PreRegisterActivity.class)
				.putExtra("page", -1));
		waitFor(() -> shows(pre, "17001000101"));
		findText(pre, "下一步").performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		submit(reg, "13800138000", null);
		next(reg, LoginActivity.class);
		assertEquals("手机号已注册,请直接登陆", toast());
		assertTrue(reg.isFinishing());
		assertTrue(pre.isFinishing());
	}

	@Test
	public void guideBackGoesHomeExceptFromAbout() {
		AboutActivity about = start(AboutActivity.class, null);
		ListView list = (ListView) about.findViewById(R.id.about_list);
		View row = findText(about, "欢迎界面");
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		UserGuideActivity guide = next(about, UserGuideActivity.class);
		// The same back event serves both guides; opened from About's 欢迎界面, back only closes the
		// guide, while a guide started on its own goes on to MainActivity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		guide.dispatchKeyEvent(back);
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		UserGuideActivity first = start(UserGuideActivity.class, null);
		first.dispatchKeyEvent(back);
		next(first, MainActivity.class);
	}
}
