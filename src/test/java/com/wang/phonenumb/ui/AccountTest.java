/*
 * Tests the account screens end to end: login, remembered login, browsing without an account,
 * password reset by SMS, password change, logout and the gesture lock. Each test first registers
 * PHONE with the server. It then either logs in through LoginActivity or stores the user with
 * loggedIn so it can start deeper screens directly. Helpers type into fields by id, read tips
 * back, tap cells of the home grid and draw on a gesture pad. waitFor covers server round trips,
 * and screen checks that run after a delay are reached by advancing the main looper's clock.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

import java.time.Duration;

import org.junit.Test;

public class AccountTest extends AppTestBase {
	/**
	 * Registered in every test; other 11-digit numbers stand for accounts that are malformed or
	 * unknown.
	 */
	private static final String PHONE = "13800138000";

	/**
	 * setText also fires the field's text watchers, as typing would.
	 */
	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void enter(LoginActivity login, int action) {
		// Sends a single Enter key event to the password field; callers choose down or up, and
		// oneEnterLogsInOnce sends both.
		login.findViewById(R.id.login_pasd).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
	}

	/** Logs in on login with 登陆 and returns the screen it opens. */
	private <T extends Activity> T logIn(LoginActivity login, String pasd, Class<T> next) {
		type(login, R.id.login_user, PHONE);
		type(login, R.id.login_pasd, pasd);
		// The button must already be enabled once both fields hold text.
		assertTrue(login.findViewById(R.id.login_login).isEnabled());
		login.findViewById(R.id.login_login).performClick();
		return next(login, next);
	}

	private MainActivity logIn(String pasd) {
		// Uses a fresh LoginActivity and expects MainActivity to follow.
		return logIn(start(LoginActivity.class, null), pasd, MainActivity.class);
	}

	/** Opens the home screen's grid (更多) and taps the cell labelled label. */
	private void tapGrid(MainActivity main, String label) {
		// settle lets the grid appear before its cell is looked up by label.
		findText(main, "更多").performClick();
		settle();
		GridView grid = (GridView) main.findViewById(R.id.user_actionGrid);
		View cell = findText(main, label);
		// Calls the grid's item click listener as a tap would, with the cell's position as both
		// position and id.
		int pos = grid.getPositionForView(cell);
		grid.performItemClick(cell, pos, pos);
	}

	/** Drags a finger over the pad's points in order, then lets the screen's delayed check run. */
	private void draw(Activity a, int padId, int... points) {
		View pad = a.findViewById(padId);
		assertTrue(pad.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// Computes each centre the same way NinePointLineView does, so every event lands
			// inside the intended circle.
			float x = (points[i] % 3 + 0.5f) * pad.getWidth() / 3;
			float y = (points[i] / 3 + 0.5f) * pad.getHeight() / 3;
			// All events share one time; the first is the down and the rest are moves, and the up
			// repeats the last point.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == points.length - 1) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Advances the main looper's clock by a second so callbacks the screen posted with a delay
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void logInWithInitialPassword() throws Exception {
		String pasd = register(PHONE, "101");
		logIn(pasd);
		// A successful login stores the phone as the current user.
		assertEquals(PHONE, new UserPerference(context).getCurrUser());
	}

	@Test
	public void logInErrors() throws Exception {
		String pasd = register(PHONE, "101");
		LoginActivity login = start(LoginActivity.class, null);
		// This number is rejected before any request, so the tip is already set without waiting.
		type(login, R.id.login_user, "12345678901");
		type(login, R.id.login_pasd, pasd);
		enter(login, KeyEvent.ACTION_DOWN);
		assertEquals("请输入正确的账号", text(login, R.id.login_tip));
		type(login, R.id.login_user, PHONE);
		type(login, R.id.login_pasd, "");
		enter(login, KeyEvent.ACTION_DOWN);
		assertEquals("请输入密码", text(login, R.id.login_tip));
		// A wrong password does reach the server, hence waitFor, and the password field gets the
		// edittext_errored background.
		type(login, R.id.login_pasd, pasd + "9");
		login.findViewById(R.id.login_login).performClick();
		waitFor(() -> text(login, R.id.login_tip).equals("账号或密码错误,请重新填写"));
		assertEquals(R.drawable.edittext_errored,
				shadowOf(login.findViewById(R.id.login_pasd).getBackground()).getCreatedFromResId());
		type(login, R.id.login_user, "13900000000");
		login.findViewById(R.id.login_login).performClick();
		waitFor(() -> text(login, R.id.login_tip).equals("无此账号"));
		// Neither failed attempt started a screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void oneEnterLogsInOnce() throws Exception {
		String pasd = register(PHONE, "101");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_user, PHONE);
		type(login, R.id.login_pasd, pasd);
		enter(login, KeyEvent.ACTION_DOWN);
		// The up that ends the same press must not log in a second time: after MainActivity,
		// nothing else is started.
		enter(login, KeyEvent.ACTION_UP);
		next(login, MainActivity.class);
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberPasswordFillsTheNextLogin() throws Exception {
		String pasd = register(PHONE, "101");
		LoginActivity login = start(LoginActivity.class, null);
		((CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
		logIn(login, pasd, MainActivity.class);
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals(PHONE, text(again, R.id.login_user));
		assertEquals(pasd, text(again, R.id.login_pasd));
		assertTrue(((CheckBox) again.findViewById(R.id.login_remember)).isChecked());

		((CheckBox) again.findViewById(R.id.login_remember)).setChecked(false);
		// Unchecked this time, so the next LoginActivity keeps the number but shows an empty
		// password and an unchecked box.
		logIn(again, pasd, MainActivity.class);
		LoginActivity third = start(LoginActivity.class, null);
		assertEquals(PHONE, text(third, R.id.login_user));
		assertEquals("", text(third, R.id.login_pasd));
		assertFalse(((CheckBox) third.findViewById(R.id.login_remember)).isChecked());
	}

	@Test
	public void rememberedLoginNeedsOnlyTheButton() throws Exception {
		String pasd = register(PHONE, "101");
		LoginActivity login = start(LoginActivity.class, null);
		((CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
		logIn(login, pasd, MainActivity.class);
		LoginActivity again = start(LoginActivity.class, null);
		// With both fields filled from storage, the button is enabled at once.
		assertTrue(again.findViewById(R.id.login_login).isEnabled());
		again.findViewById(R.id.login_login).performClick();
		next(again, MainActivity.class);
	}

	@Test
	public void lookAroundWithoutAccount() {
		LoginActivity login = start(LoginActivity.class, null);
		findText(login, "随便看看").performClick();
		MainActivity main = next(login, MainActivity.class);
		// This path gives MainActivity the from extra set to 1.
		assertEquals(1, main.getIntent().getIntExtra("from", 0));
		// Nothing is asked of the server: no progress in the title.
		assertEquals(View.GONE, main.findViewById(R.id.loading_home_progress).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.system_msg).getVisibility());
		View goLogin = main.findViewById(R.id.goLogin);
		assertTrue(goLogin.isShown());
		// goLogin finishes MainActivity and leaves the LoginActivity underneath unfinished.
		goLogin.performClick();
		assertTrue(main.isFinishing());
		assertFalse(login.isFinishing());
	}

	/** On GetLostPasdActivity: number, code (the stand-in's unless code is given), new password twice, 确定. */
	private void resetPassword(GetLostPasdActivity get, String code, String pasd) {
		type(get, R.id.bind_numb, PHONE);
		findText(get, "获得验证码").performClick();
		// The send button's caption changes once the server answers, so the code is read only
		// after the SMS exists.
		waitFor(() -> text(get, R.id.bind_sendSMS).startsWith("重发验证码"));
		type(get, R.id.bind_authCode, code == null ? server.lastSms(PHONE) : code);
		// The new-password fields must be shown by this point.
		assertTrue(get.findViewById(R.id.getPasd_new).isShown());
		type(get, R.id.getPasd_new, pasd);
		type(get, R.id.getPasd_new_re, pasd);
		findText(get, "确定").performClick();
	}

	@Test
	public void forgottenPassword() throws Exception {
		register(PHONE, "101");
		LoginActivity login = start(LoginActivity.class, null);
		findText(login, "忘记密码").performClick();
		GetLostPasdActivity get = next(login, GetLostPasdActivity.class);
		resetPassword(get, null, "abc12345");
		waitFor(() -> "密码修改成功".equals(toast()));
		// A successful reset closes the screen, and the new password then logs in.
		assertTrue(get.isFinishing());
		logIn("abc12345");
	}

	@Test
	public void forgottenPasswordWrongCode() throws Exception {
		register(PHONE, "101");
		GetLostPasdActivity get = start(GetLostPasdActivity.class, null);
		// A code the server never sent keeps the screen open and shows a toast.
		resetPassword(get, "000000", "abc12345");
		waitFor(() -> "手机号和验证码不匹配,请重试".equals(toast()));
		assertFalse(get.isFinishing());
	}

	@Test
	public void changePassword() throws Exception {
		String pasd = loggedIn(PHONE, "101");
		MainActivity main = start(MainActivity.class, null);
		tapGrid(main, "修改密码");
		ModifyPasswordActivity mod = next(main, ModifyPasswordActivity.class);
		type(mod, R.id.modifyPasd_old, pasd);
		// A space and an ampersand reach the server as typed.
		type(mod, R.id.modifyPasd_new, "abc 1&2345");
		type(mod, R.id.modifyPasd_new_re, "abc 1&2345");
		findText(mod, "确定").performClick();
		// The toast ends with a full-width '！', unlike the tip checked next.
		waitFor(() -> "密码修改成功！".equals(toast()));
		// The tip stays shown after the fields are emptied.
		findText(mod, "密码修改成功");
		// The old-password field is emptied after success.
		assertEquals("", text(mod, R.id.modifyPasd_old));
		logIn("abc 1&2345");
	}

	@Test
	public void changePasswordWrongOldIsMarked() throws Exception {
		loggedIn(PHONE, "101");
		ModifyPasswordActivity mod = start(ModifyPasswordActivity.class, null);
		type(mod, R.id.modifyPasd_old, "999999x");
		type(mod, R.id.modifyPasd_new, "abc12345");
		type(mod, R.id.modifyPasd_new_re, "abc12345");
		findText(mod, "确定").performClick();
		// A wrong old password is reported in that field's tip, and the field gets
		// edittext_errored.
		waitFor(() -> text(mod, R.id.modifyPasd_old_tip).equals("您输入的原始密码错误"));
		assertEquals(R.drawable.edittext_errored,
				shadowOf(mod.findViewById(R.id.modifyPasd_old).getBackground()).getCreatedFromResId());
	}

	@Test
	public void logOut() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = start(MainActivity.class, null);
		tapGrid(main, "注销");
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		// Logging out stores a fixed number as the current user instead of clearing it, and the
		// splash screen then leads to LoginActivity.
		assertEquals("10000000000", new UserPerference(context).getCurrUser());
		next(start(SplashActivity.class, null), LoginActivity.class);
	}

	@Test
	public void gestureLock() throws Exception {
		loggedIn(PHONE, "101");
		PassWordManagerActivity manager = start(PassWordManagerActivity.class, null);
		findText(manager, "手势密码").performClick();
		SetSudokuActivity set = next(manager, SetSudokuActivity.class);
		// Points 0, 1, 2, 5, 8: the top row, then down the right column.
		draw(set, R.id.sudoku_ninePointView, 0, 1, 2, 5, 8);
		assertEquals("请再次输入手势密码", text(set, R.id.sudoku_toast));
		draw(set, R.id.sudoku_ninePointView, 0, 1, 2, 5, 8);
		assertEquals("手势密码设置成功", toast());
		assertTrue(set.isFinishing());
		// The gesture is stored as its indices in drawn order.
		assertEquals("01258", new UserPerference(context).getGesturePassword());

		// Starting from the splash screen now opens SudokuLoginActivity.
		SudokuLoginActivity lock = next(start(SplashActivity.class, null), SudokuLoginActivity.class);
		// The lock screen shows the number with its last four digits masked.
		assertEquals("1380013****", text(lock, R.id.login_sudoku_numb));
		draw(lock, R.id.login_sudoku_ninePointView, 0, 1, 2, 5, 8);
		next(lock, MainActivity.class);
	}

	@Test
	public void gestureMismatchAndWrongGesture() throws Exception {
		loggedIn(PHONE, "101");
		SetSudokuActivity set = start(SetSudokuActivity.class, null);
		draw(set, R.id.sudoku_ninePointView, 0, 1, 2);
		// The second drawing differs from the first, so nothing is stored and the screen stays
		// open.
		draw(set, R.id.sudoku_ninePointView, 0, 4, 8);
		assertEquals("两次输入不一致,请重新输入!", text(set, R.id.sudoku_toast));
		assertFalse(set.isFinishing());
		assertEquals("", new UserPerference(context).getGesturePassword());

		UserPerference upf = new UserPerference(context);
		// The gesture is stored and switched on directly, without going through SetSudokuActivity.
		upf.setGesturePassword("012");
		upf.setIsOpenGesturePassword(true);
		SudokuLoginActivity lock = start(SudokuLoginActivity.class, null);
		draw(lock, R.id.login_sudoku_ninePointView, 0, 4, 8);
		assertEquals("密码错误,请重试!", text(lock, R.id.login_sudoku_toast));
		assertNull(shadowOf(lock).getNextStartedActivity());
	}

	@Test
	public void forgottenGestureLogsInToSetANewOne() throws Exception {
		String pasd = loggedIn(PHONE, "101");
		new UserPerference(context).setGesturePassword("012");
		SudokuLoginActivity lock = start(SudokuLoginActivity.class, null);
		findText(lock, "忘记手势密码").performClick();
		LoginActivity login = next(lock, LoginActivity.class);
		// LoginActivity opens with MODEL 0, and logging in there leads to SetSudokuActivity
		// instead of MainActivity.
		assertEquals(0, login.getIntent().getIntExtra("MODEL", -1));
		logIn(login, pasd, SetSudokuActivity.class);
	}

	@Test
	public void passwordManagerRows() throws Exception {
		loggedIn(PHONE, "101");
		UserPerference upf = new UserPerference(context);
		upf.setGesturePassword("012");
		upf.setIsOpenGesturePassword(true);
		PassWordManagerActivity manager = start(PassWordManagerActivity.class, null);
		findText(manager, "修改手势密码").performClick();
		ModifySetSudokuActivity modify = next(manager, ModifySetSudokuActivity.class);
		// The current gesture must be drawn first: a wrong one keeps the screen with a tip, and
		// the right one moves on to SetSudokuActivity.
		draw(modify, R.id.sudoku_ninePointView, 0, 4, 8);
		assertEquals("手势密码验证失败,请重试!", text(modify, R.id.sudoku_toast));
		draw(modify, R.id.sudoku_ninePointView, 0, 1, 2);
		next(modify, SetSudokuActivity.class);
		// manager is still live, so its other rows can be tapped after the gesture flow.
		findText(manager, "修改密码").performClick();
		next(manager, ModifyPasswordActivity.class);
		findText(manager, "找回密码").performClick();
		next(manager, GetLostPasdActivity.class);
	}
}
