/*
 * Covers the blacklist screen that cell 1 of the action grid opens: its list with pull refresh,
 * swipe-delete, the + menu's open and close, and the two add screens, from contacts (type 0) and
 * by hand (type 1). Contacts serves a fixed contact table under ContactsContract's authority, for
 * the from-contacts screen to read. openBlackList, openAdd and finishAdd chain into the path grid
 * → blacklist → add → back. finishAdd hands the add screen's result to BlackListActivity through
 * receiveResult. serverList gives the server's copy, which each test compares with what the screen
 * shows.
 */
package com.wang.phonenumb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wang.phonenumb.AppTestBase;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 黑名单管理 from the action grid: the list, removing a row and the two ways of adding.
 */
public class BlackListTest extends AppTestBase {
	/**
	 * Same main account as the grid tests, so the grid's user/base setup matches.
	 */
	static final String ME = ActionGridTest.ME;

	/** The phone's contacts as ContactsContract serves them; each row {contact id, name, number}. */
	public static class Contacts extends ContentProvider {
		/**
		 * Rows of one contact must be adjacent, because query merges a contact by comparing with
		 * the previous row only. Left empty, it serves no contacts.
		 */
		String[][] rows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Two query shapes are answered. The Contacts URI gets one (_ID, DISPLAY_NAME) row per
			// contact, and any other URI gets the numbers of the contact named in the selection.
			boolean people = uri.equals(ContactsContract.Contacts.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(people ? new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME } : new String[] { Phone.NUMBER });
			String last = null;
			for (String[] r : rows) {
				// For rows {1,…}, {1,…}, {2,…}, contacts 1 and 2 are each emitted once. A contact
				// whose rows were split apart would appear twice.
				if (people && !r[0].equals(last)) {
					c.addRow(new Object[] { r[0], r[1] });
				} else if (!people && selection.equals(Phone.CONTACT_ID + "=" + r[0])) {
					c.addRow(new Object[] { r[2] });
				}
				last = r[0];
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Swipes left the row holding the view and taps its 删除 button. */
	static void swipeAndDelete(ListView list, View inRow) {
		// Climbs from the given view to the list's direct child, so any view inside a row will do.
		View row = rowOf(list, inRow);
		// getTop is relative to the list, so y is the row's middle in the list's own coordinates,
		// where the drag is sent.
		float y = row.getTop() + row.getHeight() / 2f;
		// A leftward drag across the row reveals 删除. The isShown check below proves the swipe
		// opened it before the click.
		drag(list, 300, y, -250, 0);
		View delete = row.findViewById(R.id.btn_delete);
		assertTrue(delete.isShown());
		delete.performClick();
	}

	/** 黑名单管理 from the grid of a fresh MainActivity, as ActionGridTest.grid() opens it. */
	BlackListActivity openBlackList() {
		// Repeats ActionGridTest.grid() with start(), since these tests never pause or resume
		// MainActivity.
		MainActivity main = start(MainActivity.class, null);
		waitFor(() -> main.findViewById(R.id.loading_home_progress).getVisibility() == View.GONE);
		main.findViewById(R.id.main_title_right).performClick();
		GridView grid = (GridView) main.findViewById(R.id.user_actionGrid);
		waitFor(() -> grid.getChildCount() == 9);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		return next(main, BlackListActivity.class);
	}

	/** Opens the + menu and takes its entry. */
	BlackListAddActivity openAdd(BlackListActivity bl, String entry, int type) {
		bl.findViewById(R.id.phone_bind).performClick();
		View menu = bl.findViewById(R.id.blacilist_menu);
		// The menu grows open by animation. Its entries are clicked only once it has some height.
		waitFor(() -> menu.getHeight() > 0);
		findText(bl, entry).performClick();
		BlackListAddActivity add = next(bl, BlackListAddActivity.class);
		// Default -1 makes a missing type extra fail, as well as a wrong one.
		assertEquals(type, add.getIntent().getIntExtra("type", -1));
		return add;
	}

	/** Taps 完成, waits for the screen to close on "添加成功" and hands its result to the blacklist. */
	void finishAdd(BlackListActivity bl, BlackListAddActivity add) {
		add.findViewById(R.id.bind_complete).performClick();
		// The add screen finishes itself on success, and the toast is checked once it has.
		waitFor(() -> add.isFinishing());
		assertEquals("添加成功", toast());
		// Passes the add screen's result code, with no data, to the blacklist. The test then
		// expects the blacklist to reload and show the new numbers.
		shadowOf(bl).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
	}

	static View rowOf(ListView list, View v) {
		// v must lie inside list. The loop stops at the first ancestor whose parent is the list.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	String serverList() throws Exception {
		return http("blacklist.php?act=lists&mainaccount=" + ME);
	}

	@Test
	public void listShowsNumbersAndRefreshesOnPull() throws Exception {
		loggedIn(ME, "101");
		BlackListActivity bl = openBlackList();
		// An empty account must first show 暂无记录. The added numbers then appear only after the
		// pull.
		ListView list = (ListView) bl.findViewById(R.id.pulltofresh);
		waitFor(() -> findText(bl.getWindow().getDecorView(), "暂无记录") != null);

		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=13910001234,18601001234");
		pull(list);
		waitFor(() -> findText(list, "186 0100 1234") != null);
		// Once rows exist, the respond_hit view must be GONE.
		assertEquals(View.GONE, bl.findViewById(R.id.respond_hit).getVisibility());
		assertOperator(list, "139 1000 1234", R.drawable.tele_yidong);
		assertOperator(list, "186 0100 1234", R.drawable.tele_liantong);
		assertNull(findText(list, "正在刷新..."));
	}

	void assertOperator(ListView list, String numb, int icon) {
		// The number's TextView sits in the row's front part, which also holds the area text and
		// the operator icon.
		ViewGroup front = (ViewGroup) findText(list, numb).getParent();
		assertEquals("北京", ((TextView) front.findViewById(R.id.missedcall_area)).getText().toString());
		ImageView tele = (ImageView) front.findViewById(R.id.missedcall_tele);
		// getCreatedFromResId proves which drawable resource the icon was set from, not just that
		// it has one.
		assertEquals(icon, shadowOf(tele.getDrawable()).getCreatedFromResId());
	}

	/** Slip: the row that took the deleted one's place showed its 删除 open, and the list kept the deleted row as the open one. */
	@Test
	public void swipeDeleteRemovesTheRowAndTheNextShowsClosed() throws Exception {
		loggedIn(ME, "101");
		http("blacklist.php?act=add&mainaccount=" + ME + "&phonenumbers=13910001234,18601001234");
		BlackListActivity bl = openBlackList();
		ListView list = (ListView) bl.findViewById(R.id.pulltofresh);
		waitFor(() -> findText(list, "186 0100 1234") != null);
		swipeAndDelete(list, findText(list, "139 1000 1234"));
		waitFor(() -> findText(list, "139 1000 1234") == null);
		assertFalse(serverList().contains("13910001234"));
		// The row that moved into the deleted row's place must show 删除 closed. Swiping and
		// deleting it must then empty the list.
		View left = rowOf(list, findText(list, "186 0100 1234"));
		assertFalse(left.findViewById(R.id.btn_delete).isShown());
		swipeAndDelete(list, left);
		waitFor(() -> findText(bl.getWindow().getDecorView(), "暂无记录") != null);
	}

	/** Slip: the number's TextView was never set, so a contact's two numbers showed as two identical rows. */
	@Test
	public void addFromContactsShowsEachNumberAndAddsThePicked() throws Exception {
		loggedIn(ME, "101");
		// Three rows make two contacts, the first with two numbers, so both of that contact's
		// numbers must appear as separate rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).rows = new String[][] {
				{ "1", "张三", "13900001111" }, { "1", "张三", "13900002222" }, { "2", "李四", "18601001234" } };
		BlackListActivity bl = openBlackList();
		BlackListAddActivity add = openAdd(bl, "从通讯录添加", 0);
		ListView list = (ListView) add.findViewById(R.id.pulltofresh);
		// Child 0 is a leading view, so three numbers give four children.
		waitFor(() -> list.getChildCount() == 4);
		findText(add, "13900001111");
		findText(add, "李四");
		// A tap on a row toggles its state view; picked() reads that state's isSelected.
		rowOf(list, findText(list, "13900002222")).performClick();
		rowOf(list, findText(list, "18601001234")).performClick();
		waitFor(() -> picked(list, "13900002222") && picked(list, "18601001234") && !picked(list, "13900001111"));
		finishAdd(bl, add);
		String onServer = serverList();
		assertTrue(onServer.contains("13900002222") && onServer.contains("18601001234"));
		// Only the picked numbers may reach the server; the unpicked one must stay off.
		assertFalse(onServer.contains("13900001111"));
		waitFor(() -> findText(bl.getWindow().getDecorView(), "139 0000 2222") != null);
		findText(bl, "186 0100 1234");
	}

	boolean picked(ListView list, String numb) {
		return rowOf(list, findText(list, numb)).findViewById(R.id.blacklist_add_phone_item_state).isSelected();
	}

	@Test
	public void noContactsSaysSo() throws Exception {
		loggedIn(ME, "101");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Started without the type extra, the screen is expected to reach the empty-contacts text.
		BlackListAddActivity add = start(BlackListAddActivity.class, null);
		waitFor(() -> findText(add.getWindow().getDecorView(), "暂无联系人") != null);
	}

	@Test
	public void addByHandSendsTheKeptRows() throws Exception {
		loggedIn(ME, "101");
		BlackListActivity bl = openBlackList();
		BlackListAddActivity add = openAdd(bl, "手动添加", 1);
		ListView list = (ListView) add.findViewById(R.id.pulltofresh);
		// With nothing typed, the list holds the leading view and one input row. Each + keeps the
		// typed number and adds a new input row.
		waitFor(() -> list.getChildCount() == 2);
		type(list, 0, "13910001234");
		waitFor(() -> list.getChildCount() == 3);
		type(list, 1, "18601001234");
		waitFor(() -> list.getChildCount() == 4);
		// Slip: a failed 完成 kept its rows, so the next one sent the row removed since. The server
		// answers status 0 for an account it does not know.
		UserPerference upf = new UserPerference(context);
		// The unknown account makes 完成 fail with 添加失败 while both rows are kept.
		upf.setCurrUser("13800000009");
		add.findViewById(R.id.bind_complete).performClick();
		waitFor(() -> "添加失败".equals(toast()));
		upf.setCurrUser(ME);
		// Deleting child 1, the first kept row (13910001234), must shift 18601001234 up into its
		// place before the retry.
		list.getChildAt(1).findViewById(R.id.blacklist_add_item_del).performClick();
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("18601001234", ((TextView) list.getChildAt(1).findViewById(R.id.blacklist_add_item_numb)).getText().toString());
		finishAdd(bl, add);
		String onServer = serverList();
		assertTrue(onServer.contains("18601001234"));
		assertFalse(onServer.contains("13910001234"));
		waitFor(() -> findText(bl.getWindow().getDecorView(), "186 0100 1234") != null);
	}

	/** Slip: a tap on + while the menu opened left the opening and the closing running against each other. */
	@Test
	public void menuTappedWhileOpeningShrinksShut() throws Exception {
		loggedIn(ME, "101");
		BlackListActivity bl = openBlackList();
		View plus = bl.findViewById(R.id.phone_bind), menu = bl.findViewById(R.id.blacilist_menu);
		waitFor(() -> findText(bl.getWindow().getDecorView(), "暂无记录") != null);
		plus.performClick();
		// Taps again a third of the way open.
		for (int i = 0; bl.totalHeight < 30; i++) {
			assertTrue(i < 5000);
			Thread.sleep(1);
		}
		plus.performClick();
		// Idling the main looper runs what the second tap posted before heights are sampled.
		shadowOf(Looper.getMainLooper()).idle();
		int last = menu.getLayoutParams().height;
		// Samples at least 40 times even after the height reaches 0, so a late reopening still
		// shows. 2000 polls of 5 ms bound the wait.
		for (int i = 0; i < 40 || last > 0; i++) {
			assertTrue("still " + last, i < 2000);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			int h = menu.getLayoutParams().height;
			// The height may only stay the same or shrink, so opening and closing running against
			// each other would fail here.
			assertTrue(h + " after " + last, h <= last);
			last = h;
		}
	}

	/** Types into the row's field and taps its +. */
	void type(ListView list, int row, String numb) {
		// row + 1 skips the list's leading view, so row 0 is the first input row.
		View r = list.getChildAt(row + 1);
		((TextView) r.findViewById(R.id.blacklist_add_item_numb)).setText(numb);
		r.findViewById(R.id.blacklist_add_item_add).performClick();
	}
}
