/*
 * Drives the home screen under Robolectric against the server reached through the inherited http
 * and server helpers. Each test seeds the account with loggedIn, bind or direct http calls,
 * launches through SplashActivity with open(), then works the list's view holders and checks
 * views, toasts, started intents or what the server stored. The controller in ctl is shared by the
 * helpers, so open() must run before refresh, pick, avatar or shareMenu; these pause, stop and
 * resume it to act out another screen covering the home. Replies land off the main thread, so
 * every check of their effect goes through waitFor or answered.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.lib.pullrightlib.PullToRefreshHorizontalScrollView;
import com.wang.phonenumb.App;
import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.Constants;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.BindNumbAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Makes InputMethodManager.isActive() answer true in every test of this class, as it would on a
 * device while a field is being edited.
 */
@Config(shadows = HomeTest.ShadowIme.class)
public class HomeTest extends AppTestBase {
	/**
	 * The main account of every test; the header and the rows show it grouped 3-4-4, so
	 * 13800138000 reads "138 0013 8000".
	 */
	private static final String PHONE = "13800138000";
	/**
	 * Controller of the MainActivity that the latest open() or direct build made; the helpers
	 * pause, resume, stop and destroy through it, so it must belong to the activity they are
	 * handed.
	 */
	private ActivityController<MainActivity> ctl;

	/**
	 * On a device the input method serves the window's focused editor, so isActive() is true while
	 * the user edits a field; Robolectric's answers false.
	 */
	@Implements(InputMethodManager.class)
	public static class ShadowIme extends ShadowInputMethodManager {
		@Implementation
		protected boolean isActive() {
			return true;
		}
	}

	@After
	public void clearStatics() {
		// App.update is static and outlives a test in the same JVM, so it is cleared after each
		// one to keep state from leaking into the next.
		App.update = null;
	}

	// ---- the jobs ----

	@Test
	public void homeListShowsAccountHeaderAndOneRowPerNumber() throws Exception {
		// Virtual number id 101 shows as 17001000101 and 103 as 17001000103, as the asserts below
		// expect.
		loggedIn(PHONE, "101");
		bind("13900139000", "103");
		// The nickname is set on the server before the screen opens, so the very first user/base
		// reply already carries it.
		http("user.php?act=editnickname&mainaccount=" + PHONE + "&nickname=%E5%B0%8F%E7%8E%8B");
		MainActivity main = open();
		assertEquals("小王", header(main).user_name.getText().toString());
		assertEquals("138 0013 8000", header(main).user_numb.getText().toString());
		// Only bound-number rows are collected, so the account header is not counted among the
		// two.
		List<BindNumbAdapter.BindViewHolder> rows = rows(main);
		assertEquals(2, rows.size());
		assertEquals("138 0013 8000", rows.get(0).numb.getText().toString());
		assertEquals("17001000101", rows.get(0).vnumb_s.getText().toString());
		assertEquals("网购使用", rows.get(0).name.getText().toString());
		// A freshly bound number starts switched on.
		assertTrue(rows.get(0).box.isChecked());
		assertEquals("139 0013 9000", rows.get(1).numb.getText().toString());
		assertEquals("17001000103", rows.get(1).vnumb_s.getText().toString());
	}

	/** Slip: a dashed virtual number without an extension part threw in getView. */
	@Test
	public void aDashedVirtualNumberWithoutExtensionShowsAsGiven() throws Exception {
		loggedIn(PHONE, "401");
		MainActivity main = open();
		assertEquals("0755-88881234", rows(main).get(0).vnumb_s.getText().toString());
	}

	@Test
	public void pullToRefreshAsksAgainAndBadgeShowsTheSumOfUnread() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		TextView badge = (TextView) main.findViewById(R.id.user_emial_count);
		assertFalse(badge.isShown());
		// one of each kind and a second missed call: 1 + 2 + 1 + 1
		http("blacklist.php?act=add&mainaccount=" + PHONE + "&phonenumbers=15900000003");
		http("user.php?act=intercept&mainaccount=" + PHONE + "&status=1");
		server.call("17001000101", "15900000001", true);
		server.call("17001000101", "15900000002", false);
		server.call("17001000101", "15900000002", false);
		server.call("17001000101", "15900000003", true);
		server.addSysMsg(PHONE, "通知", "欢迎使用");
		// The badge appears only after the pulled reply with the counts has been handled on the
		// main thread, hence the wait rather than a direct check.
		pullDown(main);
		waitFor(() -> badge.isShown());
		assertEquals("5", badge.getText().toString());
	}

	@Test
	public void emptyReplyShowsNetErrorAndStopsThePullHeader() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		// With the server gone the refresh gets no reply at all, which the screen must treat as a
		// network error.
		stopServer();
		pullDown(main);
		waitFor(() -> "网络连接错误,请重试".equals(toast()));
		// A null here means the pull header's refreshing label is gone, not merely hidden behind
		// the error.
		assertNull(findText(list(main), "正在刷新..."));
		// the rows stored earlier still show
		assertEquals(1, rows(main).size());
		// A server that takes the request and never answers ends the same way.
		try (ServerSocket silent = new ServerSocket(0)) {
			// The next request goes to this bound socket, which is never accepted or answered, so
			// it can only end by timing out; the socket is closed when the block ends.
			System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			// Clears the earlier identical toast so the wait below cannot pass on the first
			// failure's message.
			ShadowToast.reset();
			pullDown(main);
			waitFor(() -> "网络连接错误,请重试".equals(toast()));
		}
	}

	/** Slip: looking around without an account, a pull never stopped its header. */
	@Test
	public void aPullWhileLookingAroundStopsTheHeader() {
		// Extra from=1 opens the home without an account; setup() runs create, start and resume.
		ctl = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("from", 1)).setup();
		MainActivity main = ctl.get();
		// Lets any posts made during startup run before the pull, so the header state checked
		// afterwards comes from the pull alone.
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(main);
		assertNull(findText(list(main), "正在刷新..."));
	}

	@Test
	public void renamingTheAccountSendsOnceAndTheNextBaseHasTheName() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		TextView name = header(main).user_name;
		// Focus and a click make the field editable before the new text is typed and Enter is
		// pressed.
		name.requestFocus();
		name.performClick();
		name.setText("小王");
		enter(name);
		waitFor(() -> "昵称修改成功！".equals(toast()));
		settle();
		// enter() sends both a key down and a key up; exactly one toast shows the rename went out
		// once, not once per key event.
		assertEquals(1, ShadowToast.shownToastCount());
		refresh(main);
		// The refresh rebuilds the header view, so a different view showing the name proves the
		// name came back from the server rather than from leftover text.
		assertNotSame(name, header(main).user_name);
		assertEquals("小王", header(main).user_name.getText().toString());
	}

	/** Slip: a rename whose request failed after the home screen was gone built its toast on no activity and threw. */
	@Test
	public void aRenameFailingAfterTheHomeIsGoneDoesNotThrow() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		TextView name = header(main).user_name;
		name.requestFocus();
		name.performClick();
		name.setText("小王");
		// Makes the rename request fail once it finally runs.
		stopServer();
		// The request waits behind this one until the screen is destroyed.
		CountDownLatch gone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocker holds the queue until the latch
		// is released after destroy.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gone.await();
			} catch (InterruptedException e) {
			}
		});
		// The finally releases the latch even if enter or destroy throws, so the executor is never
		// left blocked for later tests.
		try {
			enter(name);
			ctl.pause().stop().destroy();
		} finally {
			gone.countDown();
		}
		// The queued request now fails with the activity destroyed; the test passes as long as its
		// handling throws nothing.
		settle();
	}

	@Test
	public void renamingAnOpenNumberSendsItsNickname() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		TextView name = rows(main).get(0).name;
		name.requestFocus();
		name.performClick();
		name.setText("淘宝");
		enter(name);
		// number() reads the first bound number's field straight from the server, so the wait ends
		// once the nickname was stored there.
		waitFor(() -> "淘宝".equals(number("virtualnumbernickname")));
		refresh(main);
		assertEquals("淘宝", rows(main).get(0).name.getText().toString());
	}

	@Test
	public void aClosedNumbersNicknameIsNotEditable() throws Exception {
		loggedIn(PHONE, "101");
		// The number is closed before the screen opens, so its row is built in the closed state.
		http("phonenumber.php?act=close&mainaccount=" + PHONE + "&vid=101");
		MainActivity main = open();
		TextView name = rows(main).get(0).name;
		name.requestFocus();
		name.performClick();
		name.setText("淘宝");
		enter(name);
		settle();
		// An empty nickname on the server shows that Enter on the closed row sent nothing.
		assertEquals("", number("virtualnumbernickname"));
	}

	@Test
	public void switchingANumberOffAndOnShowsTheStopViewWhileOff() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		assertFalse(rows(main).get(0).stop.isShown());
		// Clicking the switch turns the number off; the stop view then shows and the server's
		// switch field reads 0.
		rows(main).get(0).box.performClick();
		waitFor(() -> rows(main).get(0).stop.isShown());
		assertEquals("0", number("switch"));
		// After the refresh the row is rebuilt from the server's reply, so these checks prove the
		// state was stored, not just drawn.
		refresh(main);
		assertFalse(rows(main).get(0).box.isChecked());
		assertTrue(rows(main).get(0).stop.isShown());
		rows(main).get(0).box.performClick();
		waitFor(() -> !rows(main).get(0).stop.isShown());
		refresh(main);
		assertTrue(rows(main).get(0).box.isChecked());
		assertEquals("1", number("switch"));
	}

	@Test
	public void pullingARowSidewaysOffersALuckyNumberToAccept() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		PullToRefreshHorizontalScrollView row = rows(main).get(0).mPullRefreshScrollView;
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// Drags along the row's vertical middle from 10 px inside its right edge to 10 px inside
		// its left; a row at x 0 and 480 wide is dragged from 470 to 10.
		int y = at[1] + row.getHeight() / 2;
		drag(main, at[0] + row.getWidth() - 10, y, at[0] + 10, y);
		// The menu covers the home, so the home is paused here and resumed once the menu is
		// answered.
		ctl.pause();
		MenuActivity menu = next(main, MenuActivity.class);
		assertEquals(3, menu.getIntent().getIntExtra("from", 0));
		assertEquals("恭喜您抽中吉祥号码17001000102,是否更换为这个号码?",
				((TextView) menu.findViewById(R.id.msg_local)).getText().toString());
		menu.findViewById(R.id.msg_ok).performClick();
		assertTrue(menu.isFinishing());
		waitFor(() -> "发送成功".equals(toast()));
		// Resuming asks user/base again, and the row shows the accepted number once that reply
		// arrives.
		ctl.resume();
		waitFor(() -> "17001000102".equals(rows(main).get(0).vnumb_s.getText().toString()));
	}

	@Test
	public void sharingSendsTheVirtualNumberToWeChatOrBySms() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		pick(main, shareMenu(main), "朋友圈");
		pick(main, shareMenu(main), "微信好友");
		List<String> sent = new ArrayList<>();
		// Every WXAPI log entry is either a send request or a registerApp line; the registrations
		// may come any number of times but only the two sends are kept.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) {
			if (item.msg.startsWith("sendReq ")) {
				sent.add(item.msg);
			} else {
				assertEquals("registerApp " + Constants.APP_ID, item.msg);
			}
		}
		assertEquals(2, sent.size());
		String page = " url=http://fl.act.qq.com/29287/addev/h5/49915 ";
		String text = "17001000101\n" + Constants.SHARE_CONTENT;
		// The 朋友圈 share goes out with scene=1 and the friend share with scene=0; the first uses
		// the number and share text as its title, the second a fixed title.
		assertTrue(sent.get(0), sent.get(0).startsWith("sendReq app=" + Constants.APP_ID + " scene=1 "));
		assertTrue(sent.get(0), sent.get(0).contains(" title=" + text + " description=" + text + page));
		assertTrue(sent.get(1), sent.get(1).startsWith("sendReq app=" + Constants.APP_ID + " scene=0 "));
		assertTrue(sent.get(1), sent.get(1).contains(" title=网购卫兵让您购物更放心 description=" + text + page));
		for (String req : sent) {
			// Reads the size after the last "thumb=" (six characters) to the end of the message,
			// so thumb must be the last field; it must lie between 1 and 32768 bytes.
			int thumb = Integer.parseInt(req.substring(req.lastIndexOf("thumb=") + 6));
			assertTrue(req, thumb > 0 && thumb <= 32 * 1024);
		}
		pick(main, shareMenu(main), "短信");
		Intent sms = nextIntent(main);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(Constants.SHARE_CONTENT, sms.getStringExtra("sms_body"));
	}

	@Test
	public void aPhotoTakenForTheAvatarIsSavedAndShownInTheHeader() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		Intent camera = avatar(main, "拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 96 x 96 bitmap in the "data" extra is what a camera returns for a capture without an
		// output file.
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		pictureTaken(main, camera, new Intent().putExtra("data", photo));
	}

	@Test
	public void aLocalPictureForTheAvatarIsSavedAndShownInTheHeader() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		Intent gallery = avatar(main, "本地");
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// Registers 64 bytes under the picked Uri so the content resolver can open it when the
		// result is handled.
		shadowOf(context.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[64]));
		pictureTaken(main, gallery, new Intent().setData(picture));
	}

	@Test
	public void addingANumberRegistersItUnderTheAccountAndListsIt() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		main.findViewById(0x01234567).performClick();
		PreRegisterActivity pre = next(main, PreRegisterActivity.class);
		assertEquals(1, pre.getIntent().getIntExtra("page", 0));
		// Waits until the pre-register page has loaded and shows the number it offers.
		waitFor(() -> findText(pre.getWindow().getDecorView(), "17001000102") != null);
		pre.findViewById(R.id.prerig_title_action).performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		TextView action = (TextView) reg.findViewById(R.id.prerig_title_action);
		((TextView) reg.findViewById(R.id.bind_numb)).setText("13900139000");
		// The first click of the title action asks for an SMS code; once the label leaves its
		// requesting text, the code the server sent is typed in and the same action now reads 完成.
		action.performClick();
		TextView sendSms = (TextView) reg.findViewById(R.id.bind_sendSMS);
		waitFor(() -> !sendSms.getText().toString().equals("正在请求验证码"));
		((TextView) reg.findViewById(R.id.bind_authCode)).setText(server.lastSms("13900139000"));
		assertEquals("完成", action.getText().toString());
		action.performClick();
		waitFor(() -> "添加成功".equals(toast()));
		// A successful registration returns to a new MainActivity; ctl still belongs to the old
		// one, so no ctl helper is used after this.
		MainActivity home = next(reg, MainActivity.class);
		answered(home);
		List<BindNumbAdapter.BindViewHolder> rows = rows(home);
		assertEquals(2, rows.size());
		assertEquals("139 0013 9000", rows.get(1).numb.getText().toString());
		assertEquals("17001000102", rows.get(1).vnumb_s.getText().toString());
	}

	@Test
	public void theTitleBarsButtonsSwitchBetweenTheListAndTheActionGrid() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		main.findViewById(R.id.main_title_right).performClick();
		// Runs the posted visibility changes so isShown reflects the switch.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.user_actionGrid).isShown());
		assertFalse(list(main).isShown());
		main.findViewById(R.id.main_title_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list(main).isShown());
		assertFalse(main.findViewById(R.id.user_actionGrid).isShown());
	}

	@Test
	public void theFirstHomeOfTheDayOffersANewerVersion() throws Exception {
		// The server now reports version 2, named 1.1, with its notes and size, which the home
		// checks when it opens.
		server.setLatestVersion(2, "1.1", "修复已知问题", "2.0M");
		loggedIn(PHONE, "101");
		MainActivity main = open();
		// The offer is raised while open() runs, so it is the latest dialog by the time the home
		// is answered.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
		assertEquals("修复已知问题", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = nextIntent(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://service.example/download/phonenumb-1.1.apk", view.getDataString());
		// later that day
		open();
		// The second open shows no new dialog, so the count of dialogs ever shown stays at one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theMessageIconOpensTheMessages() throws Exception {
		loggedIn(PHONE, "101");
		MainActivity main = open();
		main.findViewById(R.id.system_msg).performClick();
		assertEquals(MesageActivity.class.getName(), nextIntent(main).getComponent().getClassName());
	}

	// ---- helpers ----

	/** Starts the app as the launcher does with the stored user and waits for the home list. */
	private MainActivity open() {
		// A launcher intent to SplashActivity; with a stored user the splash starts MainActivity,
		// whose intent is then used to build the home.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, SplashActivity.class);
		Intent i = nextIntent(start(SplashActivity.class, launch));
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// Builds the home with the splash's intent so it gets the same extras, replacing ctl.
		ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
		MainActivity main = ctl.get();
		answered(main);
		return main;
	}

	/** Leaves the screen and comes back, as after another screen: the list asks user/base again. */
	private void refresh(MainActivity main) {
		// A pause followed by a resume is enough for the list to ask user/base again.
		ctl.pause().resume();
		answered(main);
	}

	/** Waits for the answer to user/base: the title shows again in place of the progress, and the list is laid out. */
	private void answered(MainActivity main) {
		// The title reappears once the progress is hidden at the end of the reply; idling then
		// lays out the rows so header() and rows() can find them.
		waitFor(() -> main.findViewById(R.id.main_title_text).isShown());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds phone with virtual number vid to the logged-in account through the stand-in. */
	private void bind(String phone, String vid) throws Exception {
		// sendsms hands back a temporaryid that register needs together with the code the server
		// last texted to that phone; groupid is always 0 here.
		String tid = new JSONObject(http("sendsms.php?phonenumber=" + phone)).get("temporaryid").toString();
		http("user.php?act=register&mainaccount=" + PHONE + "&phonenumber=" + phone + "&temporaryid=" + tid
				+ "&vid=" + vid + "&groupid=0&verifiycode=" + server.lastSms(phone));
	}

	/** A field of the account's first number in the stand-in's user/base reply. */
	private String number(String field) {
		try {
			// Checked exceptions are wrapped so the method can be called inside waitFor lambdas.
			return new JSONObject(http("user.php?act=base&mainaccount=" + PHONE)).getJSONArray("virtualnumberinfo")
					.getJSONObject(0).get(field).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.main_listNumb);
	}

	/**
	 * Finds the header by its view holder tag among the laid-out children only; null if it is not
	 * among them.
	 */
	private BindNumbAdapter.AccountViewHolder header(Activity main) {
		ListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof BindNumbAdapter.ViewHolder && ((BindNumbAdapter.ViewHolder) tag).accountViewHolder != null) {
				return ((BindNumbAdapter.ViewHolder) tag).accountViewHolder;
			}
		}
		return null;
	}

	/**
	 * Row holders are collected in child order, so index 0 is the topmost visible bound number.
	 */
	private List<BindNumbAdapter.BindViewHolder> rows(Activity main) {
		List<BindNumbAdapter.BindViewHolder> rows = new ArrayList<>();
		ListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof BindNumbAdapter.ViewHolder && ((BindNumbAdapter.ViewHolder) tag).bindViewHolder != null) {
				rows.add(((BindNumbAdapter.ViewHolder) tag).bindViewHolder);
			}
		}
		return rows;
	}

	private void enter(View field) {
		// A down and up pair, as a hardware key sends, so a handler on either event sees it.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** A finger drawn across the screen from (x0, y0) to (x1, y1) in small steps. */
	private void drag(Activity a, float x0, float y0, float x1, float y1) {
		// All events share one down time and each move comes 10 ms after the last; with 30 steps
		// from x 470 to 10, step 15 lands at 470 + (10 - 470) * 15 / 30 = 240.
		long down = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		int steps = 30;
		for (int i = 1; i <= steps; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 10 + 10, MotionEvent.ACTION_UP, x1, y1, 0));
		// Runs what the gesture posted, such as the refresh request or a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the home list down from its top. */
	private void pullDown(MainActivity main) {
		int[] at = new int[2];
		list(main).getLocationInWindow(at);
		// Starts 5 px below the list's top, 100 px in, and drags 245 px straight down.
		drag(main, at[0] + 100, at[1] + 5, at[0] + 100, at[1] + 250);
	}

	/** Taps a button of the menu, which closes it: the home screen shows again and asks user/base. */
	private void pick(MainActivity main, MenuActivity menu, String button) {
		// The home was paused when the menu opened, so it is resumed here once the menu is
		// finishing.
		findText(menu, button).performClick();
		assertTrue(menu.isFinishing());
		ctl.resume();
		answered(main);
	}

	/** Taps the avatar and picks button of the menu; returns the picker started for a result. */
	private Intent avatar(MainActivity main, String button) {
		// The avatar click opens the menu with from=2; the home is paused as the menu covers it.
		header(main).user_icon.performClick();
		ctl.pause();
		MenuActivity menu = next(main, MenuActivity.class);
		assertEquals(2, menu.getIntent().getIntExtra("from", 0));
		findText(menu, button).performClick();
		// The chosen button starts a picker for a result, and the intent of that start is
		// returned.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** The picker covered the screen and returns result: the picture is saved and the header, rebuilt by user/base, shows it. */
	private void pictureTaken(MainActivity main, Intent picker, Intent result) {
		// The picker covers the whole screen, so the home is stopped, not just paused, before the
		// result arrives.
		ctl.stop();
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
		// Restart and resume ask user/base again, which rebuilds the header with the saved
		// picture.
		ctl.restart().resume();
		answered(main);
		String path = new UserPerference(context).getUserIconPath();
		assertTrue(new File(path).exists());
		Bitmap shown = ((BitmapDrawable) header(main).user_icon.getDrawable()).getBitmap();
		// The shown bitmap must have been decoded from the saved path, proving the header reads
		// the stored file.
		assertEquals(path, shadowOf(shown).getCreatedFromPath());
	}

	/**
	 * Opens the share menu with from=1 and pauses the home under it; pick() then resumes it.
	 */
	private MenuActivity shareMenu(MainActivity main) {
		main.findViewById(R.id.main_title_share).performClick();
		ctl.pause();
		MenuActivity menu = next(main, MenuActivity.class);
		assertEquals(1, menu.getIntent().getIntExtra("from", 0));
		return menu;
	}
}
