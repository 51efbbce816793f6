/*
 * Runs the three call-history screens (received, missed and intercepted) through the same checks,
 * indexed 0 to 2 across the parallel arrays SCREENS, LISTS, NUMBERS, KINDS and COUNTS. Before each
 * test, account() logs in, blacklists BLOCKED and turns interception on, so calls from BLOCKED
 * land in the intercepted list. calls() seeds server calls, open() starts a screen directly and
 * waits until it has loaded, and counter() reads that screen's unread count from UserPerference.
 * Row reading, swiping, tapping and scrolling are shared from MessageTest.
 */
package com.wang.phonenumb.ui;

import static com.wang.phonenumb.ui.MessageTest.BLOCKED;
import static com.wang.phonenumb.ui.MessageTest.ME;
import static com.wang.phonenumb.ui.MessageTest.MISSED;
import static com.wang.phonenumb.ui.MessageTest.RECEIVED;
import static com.wang.phonenumb.ui.MessageTest.VNUM;
import static com.wang.phonenumb.ui.MessageTest.row;
import static com.wang.phonenumb.ui.MessageTest.rows;
import static com.wang.phonenumb.ui.MessageTest.swipe;
import static com.wang.phonenumb.ui.MessageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.CallMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.IntSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The received, missed and intercepted call screens, started by the system. */
public class CallListTest extends AppTestBase {
	/**
	 * All five arrays share one order, 0 received, 1 missed, 2 intercepted, so changing one means
	 * changing them all.
	 */
	private static final Class<?>[] SCREENS = { ReceivedCallActivity.class, MissedCallActivity.class,
			InterceptHistoryActivity.class };
	private static final int[] LISTS = { R.id.receivedcall_list, R.id.missedcall_list, R.id.history_list };
	private static final String[] NUMBERS = { RECEIVED, MISSED, BLOCKED };
	/**
	 * KINDS are message.php act names; COUNTS are the keys under user/base messagecount.
	 */
	private static final String[] KINDS = { "received", "missed", "block" };
	private static final String[] COUNTS = { "receivedcount", "missedcount", "blockedcount" };
	private UserPerference upf;

	@Before
	public void account() throws Exception {
		// Touch mode is set before any screen starts, so swipes and taps behave as on a touch
		// screen.
		MessageTest.inTouchMode();
		loggedIn(ME, "101");
		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=" + BLOCKED);
		http("user.php?act=intercept&mainaccount=" + ME + "&status=1");
		upf = new UserPerference(context);
	}

	/** Has VNUM get n calls of the screen's kind (the blocked ones from the blacklisted BLOCKED). */
	private void calls(int screen, int n) {
		for (int i = 0; i < n; i++) {
			// The flag is true only for screen 0 (received). Blocked calls come from the
			// blacklisted BLOCKED with the flag false.
			server.call(VNUM, NUMBERS[screen], screen == 0);
		}
	}

	private BaseActivity open(int screen) {
		BaseActivity a = start(SCREENS[screen].asSubclass(BaseActivity.class), null);
		View loading = a.findViewById(R.id.respond_hit);
		// A screen counts as loaded once respond_hit is hidden or shows 暂无记录.
		waitFor(() -> !loading.isShown() || findText(loading, "暂无记录") != null);
		return a;
	}

	private static ListView list(BaseActivity a, int screen) {
		return (ListView) a.findViewById(LISTS[screen]);
	}

	private IntSupplier counter(int screen) {
		// Built on each call and indexed in SCREENS order, so it reads upf's current values.
		IntSupplier[] counters = { upf::getRecevieredCallCount, upf::getMissedCallCount, upf::getInterceptCallCount };
		return counters[screen];
	}

	@Test
	public void eachScreenListsItsOwnCallsUnread() throws Exception {
		String[][] shown = { { "北京", "移动" }, { "北京", "联通" }, { "上海", "电信" } };
		for (int s = 0; s < 3; s++) {
			calls(s, 1);
		}
		for (int s = 0; s < 3; s++) {
			ListView list = list(open(s), s);
			assertEquals(Arrays.asList(NUMBERS[s]), rows(list));
			View row = row(list, NUMBERS[s]);
			findText(row, shown[s][0]);
			findText(row, shown[s][1]);
			// Unread rows are expected in the city_support colour.
			assertEquals(context.getResources().getColor(R.color.city_support),
					((TextView) row.findViewById(R.id.missedcall_numb)).getCurrentTextColor());
		}
	}

	@Test
	public void deletingTheLastRowShowsNoRecords() throws Exception {
		for (int s = 0; s < 3; s++) {
			calls(s, 1);
			BaseActivity a = open(s);
			ListView list = list(a, s);
			// 删除 exists only after a swipe, so it is absent before.
			assertNull(findText(list, "删除"));
			swipe(list, NUMBERS[s]);
			tap(list, findText(row(list, NUMBERS[s]), "删除"));
			waitFor(() -> "删除成功".equals(toast()) && findText(a.getWindow().getDecorView(), "暂无记录") != null);
			assertEquals(Collections.emptyList(), rows(list));
			// The server's list for that kind must also be empty, not only the screen.
			assertTrue(http("message.php?act=" + KINDS[s] + "&mainaccount=" + ME).contains("\"list\":[]"));
		}
	}

	@Test
	public void clearReadThenAll() throws Exception {
		for (int s = 0; s < 3; s++) {
			// The first call is marked read through the id server.call returns, and the second
			// stays unread. So 已读 must leave just one row, and 全部 none.
			http("message.php?act=readed&mainaccount=" + ME + "&id=" + server.call(VNUM, NUMBERS[s], s == 0));
			calls(s, 1);
			BaseActivity a = open(s);
			ListView list = list(a, s);
			assertEquals(Arrays.asList(NUMBERS[s], NUMBERS[s]), rows(list));

			a.findViewById(R.id.bind_complete).performClick();
			MenuActivity menu = next(a, MenuActivity.class);
			// The screen's menu button sends from 4; a row's menu, below, sends 5.
			assertEquals(4, menu.getIntent().getIntExtra("from", 0));
			findText(menu, "已读").performClick();
			String unread = NUMBERS[s];
			waitFor(() -> rows(list).equals(Arrays.asList(unread)));
			assertEquals("已清空", toast());

			a.findViewById(R.id.bind_complete).performClick();
			findText(next(a, MenuActivity.class), "全部").performClick();
			waitFor(() -> findText(a.getWindow().getDecorView(), "暂无记录") != null);
			assertEquals(Collections.emptyList(), rows(list));
		}
	}

	@Test
	public void rowMenuBlacklistsTextsOrCallsTheNumber() throws Exception {
		String[] items = { "加入黑名单", "短信回复", "回拨" };
		for (int s = 0; s < 3; s++) {
			calls(s, 1);
			BaseActivity a = open(s);
			tap(list(a, s), row(list(a, s), NUMBERS[s]));
			MenuActivity menu = next(a, MenuActivity.class);
			assertEquals(5, menu.getIntent().getIntExtra("from", 0));
			// Each screen takes a different row action: screen 0 blacklists, 1 sends an SMS, 2
			// calls back.
			findText(menu, items[s]).performClick();
			if (s == 0) {
				waitFor(() -> "添加成功".equals(toast()));
				assertTrue(http("blacklist.php?act=lists&mainaccount=" + ME).contains(RECEIVED));
			} else {
				Intent intent = nextIntent(a);
				assertEquals(s == 1 ? Intent.ACTION_SENDTO : Intent.ACTION_CALL, intent.getAction());
				assertEquals(s == 1 ? "smsto:" + MISSED : "tel:" + BLOCKED, intent.getDataString());
			}
		}
	}

	@Test
	public void backSendsSeenRowsReadAndResetsThatCounter() throws Exception {
		for (int s = 0; s < 3; s++) {
			calls(s, 1);
		}
		// With every count at 1, leaving screen s must zero its own counter locally and on the
		// server, while later screens keep 1. After s = 1, for example, the counts are 0, 0, 1.
		upf.setRecevieredCallCount(1);
		upf.setMissedCallCount(1);
		upf.setInterceptCallCount(1);
		for (int s = 0; s < 3; s++) {
			BaseActivity a = open(s);
			a.onBackPressed();
			IntSupplier counter = counter(s);
			waitFor(() -> counter.getAsInt() == 0);
			JSONObject counts = new JSONObject(http("user.php?act=base&mainaccount=" + ME)).getJSONObject("messagecount");
			for (int k = 0; k < 3; k++) {
				assertEquals(k <= s ? 0 : 1, counts.getInt(COUNTS[k]));
				assertEquals(k <= s ? 0 : 1, counter(k).getAsInt());
			}
		}
	}

	@Test
	public void failedReplyStopsThePullHeader() throws Exception {
		for (int s = 0; s < 3; s++) {
			calls(s, 1);
			ListView list = list(open(s), s);
			// The server no longer knows the account and answers status 0.
			upf.setCurrUser("13800000009");
			pull(list);
			findText(list, "正在刷新...");
			waitFor(() -> findText(list, "正在刷新...") == null);
			// A failed refresh must keep the one row already shown.
			assertEquals(Arrays.asList(NUMBERS[s]), rows(list));
			upf.setCurrUser(ME);
		}
	}

	@Test
	public void scrolledToRowsAreSentReadFromTheTopVisibleOne() throws Exception {
		for (int s = 0; s < 3; s++) {
			// 24 calls make the list long enough to scroll. scrollDown returns the top row visible
			// afterwards.
			calls(s, 24);
			BaseActivity a = open(s);
			CallMessage top = MessageTest.scrollDown(list(a, s));
			// Counts are set to 1 only after scrolling, so the wait below sees the reset that back
			// caused. The top visible row must then be sent read, with isnew "0".
			upf.setRecevieredCallCount(1);
			upf.setMissedCallCount(1);
			upf.setInterceptCallCount(1);
			a.onBackPressed();
			IntSupplier counter = counter(s);
			waitFor(() -> counter.getAsInt() == 0);
			assertEquals("0", MessageTest.isnew(http("message.php?act=" + KINDS[s] + "&mainaccount=" + ME), top.getId()));
		}
	}
}
