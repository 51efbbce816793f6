/*
 * Drives a logged-in MainActivity's nine-cell action grid under Robolectric, and checks each
 * screen that a cell or button opens against the test server's state. grid() builds the activity,
 * waits for loading to end, opens the grid through the title's right button and waits for all nine
 * cells. open() and badge() then act on that grid, and ctl keeps the controller so a test can
 * pause and resume the activity. Each test calls loggedIn first and seeds the server through
 * http() or server. It then compares views, toasts and started intents with what base() reports.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.Constants;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The action grid (MianNumbFragment, MainActivity's page 1) of a logged-in user and the screens
 * it opens: cloud intercept, phone numbers, About, suggestions and the call badges.
 */
public class ActionGridTest extends AppTestBase {
	/**
	 * The main account every test logs in as and sends as mainaccount; BlackListTest and its own
	 * helpers reuse it.
	 */
	static final String ME = "13800138000";
	/**
	 * Each grid() call replaces this, so only the latest MainActivity's controller is kept; the
	 * badge-return test needs it to pause and resume that activity.
	 */
	private ActivityController<MainActivity> ctl;

	/** The grid of a fresh MainActivity, shown through the title bar's right button once user/base has answered. */
	GridView grid() throws Exception {
		// setup() takes the activity through create, start and resume, so the home page is already
		// asking the server when the wait below begins.
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		// The home progress going GONE is taken as user/base having answered, and only then is the
		// title button tapped.
		waitFor(() -> main.findViewById(R.id.loading_home_progress).getVisibility() == View.GONE);
		main.findViewById(R.id.main_title_right).performClick();
		GridView grid = (GridView) main.findViewById(R.id.user_actionGrid);
		// Nine laid-out children mean every cell exists, which lets later code index getChildAt(0)
		// to getChildAt(8) directly.
		waitFor(() -> grid.getChildCount() == 9);
		return grid;
	}

	/** Taps a grid cell and returns the screen it starts. */
	<T extends Activity> T open(GridView grid, int cell, Class<T> cls) {
		// The cell index serves as both position and id. next() then takes the activity started
		// from the grid's context, which is MainActivity.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		return next((Activity) grid.getContext(), cls);
	}

	/**
	 * A hidden badge reads as "", so a count of 0 and no badge compare alike.
	 */
	static String badge(GridView grid, int cell) {
		TextView t = (TextView) grid.getChildAt(cell).findViewById(R.id.message_count);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/**
	 * Fresh user/base for ME, used as the server's view: accountinfo.blockstatus and
	 * virtualnumberinfo are read from it.
	 */
	JSONObject base() throws Exception {
		return new JSONObject(http("user.php?act=base&mainaccount=" + ME));
	}

	/** Binds phone to the account ME with the virtual number vid, as RegisterActivity does. */
	void bind(String phone, String vid) throws Exception {
		// The temporaryid from sendsms must come back in register together with the code the
		// server last sent to that phone.
		String tid = new JSONObject(http("sendsms.php?phonenumber=" + phone)).get("temporaryid").toString();
		http("user.php?act=register&phonenumber=" + phone + "&temporaryid=" + tid + "&vid=" + vid + "&groupid=0&verifiycode="
				+ server.lastSms(phone) + "&mainaccount=" + ME);
	}

	@Test
	public void cloudInterceptTogglesTheBlockStatus() throws Exception {
		// Cell 0's checkbox starts unchecked. Each tap must flip the box, the local flag and the
		// server's blockstatus (0 to 1 and back), each time confirmed by the success toast.
		loggedIn(ME, "101");
		GridView grid = grid();
		CheckBox box = (CheckBox) grid.getChildAt(0).findViewById(R.id.useraction_icon);
		assertFalse(box.isChecked());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> "修改成功！".equals(toast()));
		assertTrue(box.isChecked());
		assertTrue(new UserPerference(context).getLocalBlack());
		assertEquals(1, base().getJSONObject("accountinfo").getInt("blockstatus"));

		// Without the reset, toast() would still return the first success message, and the second
		// wait would pass at once.
		ShadowToast.reset();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> "修改成功！".equals(toast()));
		assertFalse(new UserPerference(context).getLocalBlack());
		assertEquals(0, base().getJSONObject("accountinfo").getInt("blockstatus"));
	}

	/**
	 * Slip: the badges read count[position - 6], which was filled missed, intercepted, received.
	 * A count of 0 hides its badge.
	 */
	@Test
	public void badgesShowUnreadCallsFromBaseAndOpenTheirSection() throws Exception {
		loggedIn(ME, "101");
		// Interception is turned on and 13910001234 is blacklisted, so its three calls count apart
		// from the two from 18601001234. The test expects cell 7 to show 2, cell 8 to show 3 and
		// cell 6, with nothing counted, no badge.
		http("user.php?act=intercept&mainaccount=" + ME + "&status=1");
		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=13910001234");
		for (int i = 0; i < 2; i++) {
			server.call("17001000101", "18601001234", false);
		}
		for (int i = 0; i < 3; i++) {
			server.call("17001000101", "13910001234", true);
		}
		GridView grid = grid();
		assertEquals("", badge(grid, 6));
		assertEquals("2", badge(grid, 7));
		assertEquals("3", badge(grid, 8));
		// The intercept status set over http must already show as checked cell 0 when the grid
		// first loads.
		assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.useraction_icon)).isChecked());
		Activity main = (Activity) grid.getContext();
		for (int cell = 6; cell <= 8; cell++) {
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
			// nextIntent takes the started intent, so each pass checks only the intent of its own
			// cell.
			Intent i = nextIntent(main);
			assertEquals(MesageActivity.class.getName(), i.getComponent().getClassName());
			// from is cell - 4, so cells 6, 7 and 8 start MesageActivity with from 2, 3 and 4.
			assertEquals(cell - 4, i.getIntExtra("from", 0));
		}
	}

	/** Slip: user/base stored the counts read in the message centre, but the shown grid kept its old badges. */
	@Test
	public void badgesFollowTheCountsStoredOnReturnFromTheMessages() throws Exception {
		loggedIn(ME, "101");
		http("user.php?act=intercept&mainaccount=" + ME + "&status=1");
		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=13910001234");
		server.call("17001000101", "18601001234", false);
		server.call("17001000101", "13910001234", true);
		GridView grid = grid();
		assertEquals("1", badge(grid, 7));
		assertEquals("1", badge(grid, 8));
		// Pausing before the message screen opens, and resuming after it closes, repeats
		// MainActivity leaving and regaining the foreground. The final wait expects that resume to
		// clear both badges, although only cell 7 was opened.
		ctl.pause();
		MesageActivity msg = open(grid, 7, MesageActivity.class);
		// The message list must finish loading before back is pressed, or there is nothing read to
		// store.
		waitFor(() -> msg.findViewById(R.id.title_progress).getVisibility() == View.GONE);
		msg.onBackPressed();
		ctl.resume();
		waitFor(() -> badge(grid, 7).isEmpty() && badge(grid, 8).isEmpty());
	}

	/** Slip: after a delete the adapter kept the cleared list and showed no rows until the next reply. */
	@Test
	public void phoneNumberSwipeDeleteRemovesOnlyThatRow() throws Exception {
		loggedIn(ME, "101");
		// The account then holds two numbers: ME, with virtual number 101, and 18601001234, with
		// 102. Rows show numbers grouped 3-4-4.
		bind("18601001234", "102");
		PhoneNumbManagerActivity pm = open(grid(), 3, PhoneNumbManagerActivity.class);
		ListView list = (ListView) pm.findViewById(R.id.phone_list);
		waitFor(() -> findText(list, "186 0100 1234") != null);
		findText(pm, "138 0013 8000");
		// The pull-to-refresh ListView wraps its adapter with a header. The observer goes on the
		// inner adapter and records the row count at every notify.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<Integer> shown = new ArrayList<>();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown.add(adapter.getCount());
			}
		});

		BlackListTest.swipeAndDelete(list, findText(list, "186 0100 1234"));
		waitFor(() -> "删除成功！".equals(toast()) && findText(list, "186 0100 1234") == null && shown.size() == 2);
		findText(pm, "138 0013 8000");
		assertFalse(shown.contains(0));
		// The deleted number must also be gone from the server's virtualnumberinfo.
		assertFalse(base().getJSONArray("virtualnumberinfo").toString().contains("18601001234"));
	}

	/** Slip: status 0 returned before the pull header stopped, which then spun for good, and a first load kept 正在加载. */
	@Test
	public void statusZeroStopsThePullHeader() throws Exception {
		loggedIn(ME, "101");
		GridView grid = grid();
		// Both screens are opened from the same grid and stay alive together, so one refresh
		// failure can be checked on each.
		BlackListActivity bl = open(grid, 1, BlackListActivity.class);
		PhoneNumbManagerActivity pm = open(grid, 3, PhoneNumbManagerActivity.class);
		ListView blackList = (ListView) bl.findViewById(R.id.pulltofresh);
		ListView phones = (ListView) pm.findViewById(R.id.phone_list);
		waitFor(() -> findText(bl.getWindow().getDecorView(), "暂无记录") != null && findText(phones, "138 0013 8000") != null);
		// The server replies status 0 for an account it does not know, so from here every refresh
		// fails.
		new UserPerference(context).setCurrUser("13900000000");
		for (ListView list : new ListView[] { blackList, phones }) {
			pull(list);
			// The refreshing header must be visible right after the pull, before the reply.
			// Otherwise the later wait for it to disappear proves nothing.
			assertTrue(findText(list, "正在刷新...") != null);
			waitFor(() -> findText(list, "正在刷新...") == null);
		}
		// The failed refresh must keep the rows already shown.
		findText(pm, "138 0013 8000");
		// A first load for the unknown account must end on 暂无记录, not stay on the loading text.
		PhoneNumbManagerActivity first = start(PhoneNumbManagerActivity.class, null);
		waitFor(() -> findText(first.getWindow().getDecorView(), "暂无记录") != null);
	}

	@Test
	public void phoneNumberAddBindsThroughRegistration() throws Exception {
		loggedIn(ME, "101");
		PhoneNumbManagerActivity pm = open(grid(), 3, PhoneNumbManagerActivity.class);
		pm.findViewById(R.id.phone_bind).performClick();
		// Adding a number goes through the registration screens with page 2. Their title action
		// button is tapped three times: to go on, to ask for the SMS code and to submit.
		PreRegisterActivity pre = next(pm, PreRegisterActivity.class);
		assertEquals(2, pre.getIntent().getIntExtra("page", 0));
		// The virtual number the server offers must be shown before moving on, because
		// RegisterActivity binds that number.
		waitFor(() -> findText(pre.getWindow().getDecorView(), "17001000102") != null);
		pre.findViewById(R.id.prerig_title_action).performClick();
		RegisterActivity reg = next(pre, RegisterActivity.class);
		((TextView) reg.findViewById(R.id.bind_numb)).setText("13321001234");
		reg.findViewById(R.id.prerig_title_action).performClick();
		// The app has the reply's temporaryid once the button no longer says it is asking.
		waitFor(() -> !((TextView) reg.findViewById(R.id.bind_sendSMS)).getText().toString().equals("正在请求验证码"));
		((TextView) reg.findViewById(R.id.bind_authCode)).setText(server.lastSms("13321001234"));
		reg.findViewById(R.id.prerig_title_action).performClick();
		next(reg, MainActivity.class);
		// The toast is read after MainActivity is reached, so it must be the one shown on a
		// successful bind.
		assertEquals("添加成功", toast());
		String bound = base().getJSONArray("virtualnumberinfo").toString();
		// Checks the raw JSON text, so the real and virtual numbers must appear as exact key-value
		// pairs.
		assertTrue(bound.contains("\"realphonenumber\":\"13321001234\""));
		assertTrue(bound.contains("\"virtualnumber\":\"17001000102\""));
	}

	/**
	 * The About list, set by each About test before its tapRow calls.
	 */
	ListView rows;

	/**
	 * Waits until the row's text is shown, then clicks it at the adapter position the caller
	 * gives: 0 rate, 1 guide, 2 share, 3 donate, 4 introduction.
	 */
	void tapRow(String text, int position) {
		waitFor(() -> findText(rows, text) != null);
		// The found TextView, not its row, is passed as the clicked view; only the position tells
		// the screen which row was hit.
		rows.performItemClick(findText(rows, text), position, position);
	}

	@Test
	public void aboutRowsOpenStoreGuideShareAndIntroduction() throws Exception {
		loggedIn(ME, "101");
		AboutActivity about = open(grid(), 5, AboutActivity.class);
		rows = (ListView) about.findViewById(R.id.about_list);

		tapRow("去评分", 0);
		Intent market = nextIntent(about);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The store link must name the app's package id.
		assertEquals("market://details?id=com.wang.phonenumb", market.getDataString());

		// Slip: 分享网购卫兵 did nothing.
		tapRow("分享网购卫兵", 2);
		Intent sms = nextIntent(about);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Sharing must open an SMS compose (ACTION_SENDTO) whose body is Constants.SHARE_CONTENT.
		assertEquals(Constants.SHARE_CONTENT, sms.getStringExtra("sms_body"));

		tapRow("欢迎界面", 1);
		UserGuideActivity guide = next(about, UserGuideActivity.class);
		findText(guide, "立即进入");
		// Back on the guide opened from About must only finish it, without going on to start
		// another screen.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		tapRow("功能介绍", 4);
		FunctionIntroductionActivity intro = next(about, FunctionIntroductionActivity.class);
		findText(intro, "功能介绍");
		String url = shadowOf((WebView) intro.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/functionIntroduction.html", url);
		// Opening the asset shows that the loaded URL points to a file that exists; a missing file
		// throws and fails the test.
		context.getAssets().open("html/functionIntroduction.html").close();
	}

	@Test
	public void donateShowsTheDonations() throws Exception {
		loggedIn(ME, "101");
		AboutActivity about = open(grid(), 5, AboutActivity.class);
		rows = (ListView) about.findViewById(R.id.about_list);
		tapRow("捐赠我们", 3);
		DonateActivity donate = next(about, DonateActivity.class);
		// Waits for a known donor's text, then checks that fields 0 and 2 of every donation the
		// server holds are on screen.
		waitFor(() -> findText(donate.getWindow().getDecorView(), "小王") != null);
		for (String[] d : server.donations()) {
			findText(donate, d[0]);
			findText(donate, d[2]);
		}
		// After a successful load the title progress must be hidden.
		assertEquals(View.GONE, donate.findViewById(R.id.title_progress).getVisibility());
	}

	/** Slip: an empty reply returned before the progress stopped. */
	@Test
	public void donateEmptyReplyStopsProgress() throws Exception {
		loggedIn(ME, "101");
		// With the server stopped, the request fails. The progress must still end hidden,
		// alongside the network error toast.
		stopServer();
		DonateActivity donate = start(DonateActivity.class, null);
		waitFor(() -> "网络连接错误,请重试".equals(toast()));
		assertEquals(View.GONE, donate.findViewById(R.id.title_progress).getVisibility());
	}

	@Test
	public void suggestionIsSent() throws Exception {
		loggedIn(ME, "101");
		GridView grid = grid();
		Activity main = (Activity) grid.getContext();
		// The suggestion button is on MainActivity itself and is reached once the grid page is
		// shown.
		main.findViewById(R.id.user_suggestion).performClick();
		SuggestActivity s = next(main, SuggestActivity.class);
		((TextView) s.findViewById(R.id.suggest_body)).setText("号码 很好用");
		s.findViewById(R.id.suggest_submit).performClick();
		// The screen closes on submit before the reply. The success toast and the server's record
		// of [account, body] come afterwards.
		assertTrue(s.isFinishing());
		waitFor(() -> "提交成功！".equals(toast()));
		assertEquals(1, server.suggestions().size());
		assertEquals(ME, server.suggestions().get(0)[0]);
		assertEquals("号码 很好用", server.suggestions().get(0)[1]);
	}

	@Test
	public void blankSuggestionSendsNothing() throws Exception {
		loggedIn(ME, "101");
		// Started directly with no extras, since the blank check needs no grid.
		SuggestActivity s = start(SuggestActivity.class, null);
		((TextView) s.findViewById(R.id.suggest_body)).setText("   ");
		s.findViewById(R.id.suggest_submit).performClick();
		assertTrue(s.isFinishing());
		// settle() lets any pending work run first, so the zero counts mean nothing was sent and
		// no toast appeared, rather than not yet.
		settle();
		assertEquals(0, server.suggestions().size());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
