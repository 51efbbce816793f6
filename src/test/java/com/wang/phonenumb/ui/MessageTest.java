/*
 * Covers the message centre, the system message screen, the push receiver and the WeChat refresh
 * broadcast. Tests seed calls through calls() or server.call, open a screen with start or
 * open(from), wait for the list to fill, then drive it by touch: tap, swipe and scrollDown feed
 * drag with coordinates relative to the ListView itself. rows() reduces each visible child to its
 * first shown text, so a whole section order is compared as one list. Touch mode is switched on
 * before every test so lists keep no selection and start at the top.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.Constants;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.CallMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The message centre, system messages, push notifications and the WeChat refresh broadcast. The
 * screen is tall enough for the message centre's four sections.
 */
@Config(qualifiers = "h1000dp")
public class MessageTest extends AppTestBase {
	/**
	 * Numbers show grouped 3-4-4 in the list, so MISSED appears as "186 0100 1234".
	 */
	static final String ME = "13800000001", VNUM = "17001000101";
	static final String RECEIVED = "13910001234", MISSED = "18601001234", BLOCKED = "13321001234";

	@Before
	public void touchMode() {
		inTouchMode();
	}

	/** A phone's screen is in touch mode: a list then selects no row and stays at its top. */
	static void inTouchMode() {
		// Set through the instrumentation, which is where a window reads its touch mode from.
		ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
	}

	/** ME logged in; VNUM gets one received, one missed and one blocked call (BLOCKED blacklisted, intercept on). */
	private void calls() throws Exception {
		// RECEIVED calls with the answered flag true and MISSED with false; the blacklist and
		// intercept are set only after those two calls, so only BLOCKED's call counts as blocked.
		loggedIn(ME, "101");
		server.call(VNUM, RECEIVED, true);
		server.call(VNUM, MISSED, false);
		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=" + BLOCKED);
		http("user.php?act=intercept&mainaccount=" + ME + "&status=1");
		server.call(VNUM, BLOCKED, false);
	}

	/** A tap on the middle of view, sent to the list that holds it. */
	static void tap(ListView list, View view) {
		int[] at = new int[2], l = new int[2];
		view.getLocationInWindow(at);
		list.getLocationInWindow(l);
		// The view's window position minus the list's gives coordinates inside the list; a view at
		// window y 300 in a list at y 100, 80 px tall, is tapped at y 300 - 100 + 40 = 240, and
		// the last two arguments give no movement.
		drag(list, at[0] - l[0] + view.getWidth() / 2f, at[1] - l[1] + view.getHeight() / 2f, 0, 0);
	}

	/** Swipes the row showing text to the left. */
	static void swipe(ListView list, String text) {
		View row = row(list, text);
		// getTop() is already relative to the list; the finger starts 20 px inside the right edge
		// and moves 200 px left.
		drag(list, list.getWidth() - 20, row.getTop() + row.getHeight() / 2f, -200, 0);
	}

	/** The list's row (a direct child) that shows text. */
	static View row(ListView list, String text) {
		// Only direct children are searched, and a row counts if any shown TextView inside it has
		// exactly this text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** What the list's rows show first: a section title, a call's number or a system message's title. */
	static List<String> rows(ListView list) {
		// Runs pending main-thread work first so rows from a reply just handled are laid out.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View c = list.getChildAt(i);
			// A section title row is itself a TextView; a call row shows missedcall_numb and a
			// system message row message_sys_title, and the first one shown wins.
			for (View t : new View[] { c, c.findViewById(R.id.missedcall_numb), c.findViewById(R.id.message_sys_title) }) {
				if (t instanceof TextView && t.isShown()) {
					rows.add(((TextView) t).getText().toString());
					break;
				}
			}
		}
		return rows;
	}

	private MesageActivity open(int from) {
		MesageActivity msg = start(MesageActivity.class, new Intent(context, MesageActivity.class).putExtra("from", from));
		// The title progress goes away when the list's load ends, successful or not.
		waitFor(() -> msg.findViewById(R.id.title_progress).getVisibility() == View.GONE);
		return msg;
	}

	private static ListView list(MesageActivity msg) {
		return (ListView) msg.findViewById(R.id.msg_list);
	}

	@Test
	public void badgeOpensSectionsWithUnreadColourStoredAndPullAsksAgain() throws Exception {
		calls();
		server.addSysMsg(ME, "公告", "欢迎使用");
		MainActivity main = start(MainActivity.class, null);
		TextView badge = (TextView) main.findViewById(R.id.user_emial_count);
		// Four is one each of received, missed, blocked and system messages.
		waitFor(() -> badge.isShown() && badge.getText().toString().equals("4"));
		badge.performClick();
		MesageActivity msg = next(main, MesageActivity.class);
		ListView list = list(msg);
		waitFor(() -> rows(list).equals(Arrays.asList("已接来电", "139 1000 1234", "未接来电", "186 0100 1234",
				"拦截电话", "133 2100 1234", "系统消息", "公告")));
		// Unread rows are drawn in city_support, both for calls and system messages.
		int unread = context.getResources().getColor(R.color.city_support);
		assertEquals(unread, ((TextView) findText(list, "186 0100 1234")).getCurrentTextColor());
		assertEquals(unread, ((TextView) findText(list, "公告")).getCurrentTextColor());
		PNDataBase db = new PNDataBase(context);
		// The store keeps blocked calls as type "2" and system messages as type "3", the latter
		// with the message text in the phone field.
		assertEquals(BLOCKED, db.getAllMessageaByType("2").get(0).getPhone());
		assertEquals("欢迎使用", db.getAllMessageaByType("3").get(0).getPhone());

		server.call(VNUM, "13910005678", false);
		pull(list);
		// The progress shows as soon as the pull is made, before any reply.
		assertTrue(msg.findViewById(R.id.title_progress).isShown());
		waitFor(() -> rows(list).contains("139 1000 5678"));
		// A second missed call now sits in the store under type "1".
		assertEquals(2, new PNDataBase(context).getAllMessageaByType("1").size());
	}

	@Test
	public void fromChoosesTheFirstSection() throws Exception {
		calls();
		String[] rec = { "已接来电", "139 1000 1234" }, mis = { "未接来电", "186 0100 1234" },
				blk = { "拦截电话", "133 2100 1234" };
		// orders[from - 2] puts the chosen section first and keeps the other two in their usual
		// order; 系统消息 always ends the list, empty here.
		String[][][] orders = { { rec, mis, blk }, { mis, rec, blk }, { blk, rec, mis } };
		for (int from = 2; from <= 4; from++) {
			List<String> expected = new ArrayList<String>();
			for (String[] section : orders[from - 2]) {
				expected.addAll(Arrays.asList(section));
			}
			expected.add("系统消息");
			ListView list = list(open(from));
			waitFor(() -> rows(list).equals(expected));
		}
	}

	@Test
	public void swipeAndDeleteRemovesTheRow() throws Exception {
		calls();
		ListView list = list(open(3));
		waitFor(() -> rows(list).contains("186 0100 1234"));
		// The delete button stays hidden until the row is swiped.
		assertNull(findText(list, "删除"));
		swipe(list, "186 0100 1234");
		tap(list, findText(row(list, "186 0100 1234"), "删除"));
		waitFor(() -> "删除成功".equals(toast()));
		waitFor(() -> !rows(list).contains("186 0100 1234"));
		assertTrue(rows(list).contains("139 1000 1234"));
		// Both the server and the store must have lost the missed call.
		assertEquals(0, new JSONObject(http("message.php?act=missed&mainaccount=" + ME)).getJSONArray("list").length());
		assertEquals(0, new PNDataBase(context).getAllMessageaByType("1").size());
	}

	@Test
	public void clearReadThenAll() throws Exception {
		calls();
		JSONArray received = new JSONObject(http("message.php?act=received&mainaccount=" + ME)).getJSONArray("list");
		// Marks the received call read on the server before the screen opens, so 已读 has one row to
		// clear.
		http("message.php?act=readed&mainaccount=" + ME + "&id=" + received.getJSONObject(0).getString("id"));
		MesageActivity msg = open(2);
		ListView list = list(msg);
		waitFor(() -> rows(list).contains("139 1000 1234"));

		msg.findViewById(R.id.bind_complete).performClick();
		MenuActivity menu = next(msg, MenuActivity.class);
		// The clear menu opens with from=4.
		assertEquals(4, menu.getIntent().getIntExtra("from", 0));
		findText(menu, "已读").performClick();
		waitFor(() -> !rows(list).contains("139 1000 1234"));
		assertEquals("已清空", toast());
		// The unread missed call survives clearing read rows.
		assertTrue(rows(list).contains("186 0100 1234"));

		msg.findViewById(R.id.bind_complete).performClick();
		findText(next(msg, MenuActivity.class), "全部").performClick();
		// After 全部 only the four section titles remain.
		waitFor(() -> rows(list).equals(Arrays.asList("已接来电", "未接来电", "拦截电话", "系统消息")));
	}

	@Test
	public void callRowMenuBlacklistsTextsAndCallsTheNumber() throws Exception {
		calls();
		server.addSysMsg(ME, "公告", "欢迎使用");
		MesageActivity msg = open(3);
		ListView list = list(msg);
		waitFor(() -> rows(list).contains("186 0100 1234"));
		// Section titles and system messages open no menu.
		tap(list, row(list, "未接来电"));
		tap(list, row(list, "公告"));
		settle();
		// Nothing was started by those two taps.
		assertNull(shadowOf(msg).getNextStartedActivity());

		tap(list, row(list, "186 0100 1234"));
		MenuActivity menu = next(msg, MenuActivity.class);
		// A call row's menu opens with from=5.
		assertEquals(5, menu.getIntent().getIntExtra("from", 0));
		findText(menu, "加入黑名单").performClick();
		waitFor(() -> "添加成功".equals(toast()));
		assertTrue(http("blacklist.php?act=lists&mainaccount=" + ME).contains(MISSED));

		tap(list, row(list, "186 0100 1234"));
		findText(next(msg, MenuActivity.class), "短信回复").performClick();
		Intent sms = nextIntent(msg);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + MISSED, sms.getDataString());

		tap(list, row(list, "186 0100 1234"));
		findText(next(msg, MenuActivity.class), "回拨").performClick();
		Intent call = nextIntent(msg);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + MISSED, call.getDataString());
	}

	/** Slip: while a refresh was read from the store, a tap took the row at that place in the list being built. */
	@Test
	public void rowTappedWhileARefreshIsReadIsTheOneShown() throws Exception {
		calls();
		MesageActivity msg = open(3);
		ListView list = list(msg);
		waitFor(() -> rows(list).contains("186 0100 1234"));
		server.call(VNUM, "13910005678", false);
		// The screen's lock (handleResult's) holds the worker until the reply has been taken.
		synchronized (msg) {
			pull(list);
			waitFor(() -> findText(list, "正在刷新...") == null);
		}
		// Then the worker hands the rows it read to the main thread; the tap comes first.
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s until the worker has posted its rows to the main looper, so the tap
		// below runs before they are shown.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		tap(list, row(list, "186 0100 1234"));
		findText(next(msg, MenuActivity.class), "加入黑名单").performClick();
		waitFor(() -> "添加成功".equals(toast()));
		String black = http("blacklist.php?act=lists&mainaccount=" + ME);
		// The blacklisted number must be the one shown under the tap, not the new caller.
		assertTrue(black, black.contains(MISSED) && !black.contains("13910005678"));
	}

	@Test
	public void backSendsSeenRowsReadAndResetsReceivedAndSystemCounters() throws Exception {
		calls();
		server.addSysMsg(ME, "公告", "欢迎使用");
		UserPerference upf = new UserPerference(context);
		// Both counters start at 1 so their reset to 0 can be seen.
		upf.setRecevieredCallCount(1);
		upf.setSystemMsgCount(1);
		MesageActivity msg = open(2);
		waitFor(() -> rows(list(msg)).contains("公告"));
		msg.onBackPressed();
		assertTrue(msg.isFinishing());
		waitFor(() -> upf.getRecevieredCallCount() == 0 && upf.getSystemMsgCount() == 0);
		// Every kind, missed and blocked included, must be reset on the server once the seen rows
		// are sent read.
		JSONObject counts = new JSONObject(http("user.php?act=base&mainaccount=" + ME)).getJSONObject("messagecount");
		for (String kind : new String[] { "receivedcount", "missedcount", "blockedcount", "sysmsgcount" }) {
			assertEquals(kind, 0, counts.getInt(kind));
		}
	}

	@Test
	public void failedListReplyShowsTheStoreAndPullAsksAgain() throws Exception {
		// The store holds a call from an earlier visit; the server no longer knows the account.
		new UserPerference(context).setCurrUser(ME);
		// A stored call from MISSED that only the store knows, since the server has no such
		// account.
		new PNDataBase(context).insertMsg(1, "7", "", MISSED, "1700000000", "0", 2, "北京", "");
		MesageActivity msg = open(3);
		ListView list = list(msg);
		waitFor(() -> rows(list).contains("186 0100 1234"));
		pull(list);
		assertTrue(msg.findViewById(R.id.title_progress).isShown());
		waitFor(() -> !msg.findViewById(R.id.title_progress).isShown());
		// After the failed reply the stored row is still listed.
		assertTrue(rows(list).contains("186 0100 1234"));
	}

	@Test
	public void scrolledToRowsAreSentReadFromTheTopVisibleOne() throws Exception {
		loggedIn(ME, "101");
		// Twenty-four missed calls from one number give a list long enough to scroll past the
		// first ten rows.
		for (int i = 0; i < 24; i++) {
			server.call(VNUM, MISSED, false);
		}
		UserPerference upf = new UserPerference(context);
		upf.setRecevieredCallCount(1);
		MesageActivity msg = open(3);
		ListView list = list(msg);
		waitFor(() -> rows(list).contains("186 0100 1234"));
		CallMessage top = scrollDown(list);
		msg.onBackPressed();
		waitFor(() -> upf.getRecevieredCallCount() == 0);
		// The top row after scrolling must be marked not new, so rows scrolled into view are sent
		// read too.
		assertEquals("0", isnew(http("message.php?act=missed&mainaccount=" + ME), top.getId()));
	}

	/** Drags the list up by twelve rows and returns the message of the top visible row, which lies past the first ten. */
	static CallMessage scrollDown(ListView list) {
		// Drags up from 10 px above the list's bottom by twelve heights of child 2, a call row;
		// with 60 px rows that is 720 px.
		drag(list, list.getWidth() / 2f, list.getHeight() - 10, 0, -12 * list.getChildAt(2).getHeight());
		int top = list.getFirstVisiblePosition();
		assertTrue("top " + top, top > 10);
		// The adapter item at the first visible position; the cast holds only for a call row.
		return (CallMessage) list.getItemAtPosition(top);
	}

	/** The isnew of message id in a reply of message/received, missed or block. */
	static String isnew(String reply, String id) throws Exception {
		JSONArray list = new JSONObject(reply).getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i).getString("isnew");
			}
		}
		// A missing id fails the test instead of returning null.
		throw new AssertionError("no message " + id);
	}

	@Test
	public void systemMessagesListAndPullAsksAgain() throws Exception {
		loggedIn(ME, "101");
		server.addSysMsg(ME, "公告", "第一条");
		SystemMsgActivity sys = start(SystemMsgActivity.class, null);
		waitFor(() -> findText(sys.getWindow().getDecorView(), "第一条") != null);
		// The empty-list text must not show once a message is listed.
		assertNull(findText(sys.getWindow().getDecorView(), "暂时没有数据！"));
		server.addSysMsg(ME, "公告", "第二条");
		// The system screen's list also uses the missedcall_list id.
		pull((ListView) sys.findViewById(R.id.missedcall_list));
		waitFor(() -> findText(sys.getWindow().getDecorView(), "第二条") != null);
	}

	/** Slip: the screen set no row listener, so a tap or 删除 threw, and a failed reply left the pull header spinning. */
	@Test
	public void systemMessageTapDoesNothingDeleteRemovesItAndAFailedPullStops() throws Exception {
		loggedIn(ME, "101");
		server.addSysMsg(ME, "公告", "第一条");
		server.addSysMsg(ME, "公告", "第二条");
		SystemMsgActivity sys = start(SystemMsgActivity.class, null);
		ListView list = (ListView) sys.findViewById(R.id.missedcall_list);
		waitFor(() -> findText(list, "第二条") != null);
		// This tap must start nothing and throw nothing.
		tap(list, findText(list, "第一条"));
		swipe(list, "第一条");
		tap(list, findText(row(list, "第一条"), "删除"));
		waitFor(() -> "删除成功".equals(toast()) && findText(list, "第一条") == null);
		findText(list, "第二条");
		assertEquals(1, new PNDataBase(context).getAllMessageaByType("3").size());
		assertEquals(1, new JSONObject(http("message.php?act=sysmsg&mainaccount=" + ME)).getJSONArray("list").length());

		// The server no longer knows the account and answers status 0.
		new UserPerference(context).setCurrUser("13800000009");
		pull(list);
		findText(list, "正在刷新...");
		waitFor(() -> findText(list, "正在刷新...") == null);
	}

	@Test
	public void noSystemMessagesShowTheHeader() throws Exception {
		loggedIn(ME, "101");
		SystemMsgActivity sys = start(SystemMsgActivity.class, null);
		waitFor(() -> !sys.findViewById(R.id.title_progress).isShown());
		findText(sys, "暂时没有数据！");
	}

	private Intent push(String action) {
		// The category is the app's package and the extra carries the pushed text.
		context.sendBroadcast(new Intent(action).addCategory("com.wang.phonenumb")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "您有新的来电"));
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the receiver, then returns whatever it started from the application context, or
		// null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void openedNotificationOpensMessageCentreWhoseBackOpensSplash() throws Exception {
		calls();
		Intent opened = push(JPushInterface.ACTION_NOTIFICATION_OPENED);
		assertEquals(MesageActivity.class.getName(), opened.getComponent().getClassName());
		// An opened notification starts the message centre with from=1.
		assertEquals(1, opened.getIntExtra("from", 0));
		MesageActivity msg = start(MesageActivity.class, opened);
		waitFor(() -> rows(list(msg)).contains("186 0100 1234"));
		msg.onBackPressed();
		// Started from a notification, its back opens the splash rather than just closing.
		next(msg, SplashActivity.class);
	}

	@Test
	public void otherPushActionsOnlyLog() {
		// The receiver reports through System.out, so it is captured here and put back in the
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			for (String action : new String[] { JPushInterface.ACTION_REGISTRATION_ID,
					JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.ACTION_NOTIFICATION_RECEIVED }) {
				// None of these actions starts an activity.
				assertNull(action, push(action));
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("收到了自定义消息。消息内容是：您有新的来电"));
		assertTrue(log.toString().contains("收到了通知"));
	}

	@Test
	public void notificationScreenShowsContentAndOpensTheApp() {
		NotifiyReceiverActivity n = start(NotifiyReceiverActivity.class,
				new Intent(context, NotifiyReceiverActivity.class).putExtra("content", "系统维护通知"));
		findText(n, "系统维护通知");
		findText(n, "打开网购卫兵").performClick();
		next(n, SplashActivity.class);
		// The click both opens the splash and finishes the notification screen.
		assertTrue(n.isFinishing());
	}

	@Test
	public void weChatRefreshRegistersTheApp() {
		context.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
		// The broadcast leads to exactly one WXAPI entry, the app's registration.
		assertEquals(1, logs.size());
		assertEquals("registerApp " + Constants.APP_ID, logs.get(0).msg);
	}
}
