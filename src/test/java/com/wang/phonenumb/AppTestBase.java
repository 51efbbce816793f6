/*
 * Base for Robolectric tests. Before each test it starts a BackendStub on the port start returns
 * and routes the app's HTTP through it as a proxy; after each test it drains AsyncTask's serial
 * queue before stopping the server. The app's requests answer on background threads, so tests call
 * waitFor or settle to pump the main looper between steps. start, next and nextIntent create
 * activities from the intents earlier screens started. register and loggedIn prepare accounts by
 * calling the server directly, and findText, drag and pull drive views the way a user would.
 */
package com.wang.phonenumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the back end's stand-in for each test and points the app at it through the JVM's proxy
 * setting, as the start does; helpers to drive screens the way the system starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendStub server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		server = new BackendStub();
		int port = server.start();
		// These properties apply to every HTTP URL connection in the JVM, so the app's requests
		// reach the server's port whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Stops the server once the app's requests sent so far have answered. They run one at a time on
	 * AsyncTask's serial executor, which all tests share; HttpServer.stop(0) can accept one on its way
	 * and then neither answer nor close it, and that request would hold the executor until its read
	 * times out.
	 */
	@After
	public void stopServer() throws Exception {
		// An empty task queued behind every pending request; once it completes, all of them have
		// finished.
		FutureTask<Void> sent = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(sent);
		try {
			// Waits at most 10 seconds; on timeout get throws, and the finally block still stops
			// the server.
			sent.get(10, TimeUnit.SECONDS);
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper until cond holds: the app's requests answer on other threads. */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs the callbacks already posted back from worker threads, before cond
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here once 10 seconds have passed.
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the app's pending requests have answered and nothing else changes. */
	protected void settle() {
		// There is no condition to wait for, so the looper is pumped every 20 ms for a fixed 600
		// ms, then once more.
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(context, cls);
		}
		// setup takes the activity through create, start, post-create, resume and visible, as the
		// system does for a new screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the next activity that from starts, checks its class and creates it as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees the next one;
		// the one-element array carries it out of the lambda.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		// Compared by class name, so a wrong screen fails here before it is created.
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return start(cls, started[0]);
	}

	protected Intent nextIntent(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** One request to the stand-in, as the app would send it. */
	protected String http(String tableAndQuery) throws Exception {
		URL url = new URL("http://service.example/v2/" + tableAndQuery);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
			StringBuilder sb = new StringBuilder();
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line);
			}
			return sb.toString();
		}
	}

	/** Registers phone with virtual number vid through the stand-in; returns its initial password. */
	protected String register(String phone, String vid) throws Exception {
		// sendsms.php sends the first SMS code, and the temporaryid in its reply ties the register
		// call to that code, which is read back from the server.
		String tid = new org.json.JSONObject(http("sendsms.php?phonenumber=" + phone)).get("temporaryid").toString();
		String res = http("user.php?act=register&phonenumber=" + phone + "&temporaryid=" + tid + "&vid=" + vid
				+ "&groupid=0&verifiycode=" + server.lastSms(phone));
		assertEquals(1, new org.json.JSONObject(res).getInt("status"));
		// After register, the latest SMS to the phone is a new one, so this same lookup now
		// returns a different value from the code above.
		return server.lastSms(phone);
	}

	/** Registers phone and stores it as the current user, as a login does. */
	protected String loggedIn(String phone, String vid) throws Exception {
		String pasd = register(phone, vid);
		UserPerference upf = new UserPerference(context);
		// Writes the two stored values that screens read for the current user, without going
		// through LoginActivity.
		upf.setNotFisrtLoad();
		upf.setCurrUser(phone);
		return pasd;
	}

	/** The first shown view whose text is text, searched from root. */
	protected View findText(View root, String text) {
		// isShown also checks the ancestors, so a match inside a hidden layout is never returned.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			// Depth-first in child order, so the first match in layout order wins.
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = findText(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	protected View findText(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		return v;
	}

	/** A finger put on v at (x, y), moved by (dx, dy) in small steps, held still and lifted. */
	protected static void drag(View v, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis(), t = down;
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One move per 20 pixels of the larger axis: a drag of 300 gives 15 moves of 20 each, and
		// a drag under 20 gives none.
		int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) / 20;
		for (int i = 1; i <= steps; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE,
					x + dx * i / steps, y + dy * i / steps, 0));
		}
		// A last move to the same end point 300 ms later, so the lift ends with a still finger
		// rather than a fast one.
		v.dispatchTouchEvent(MotionEvent.obtain(down, t += 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Pulls the list down from its top and lets go. */
	protected static void pull(ListView list) {
		// Starts 10 pixels below the list's top edge and moves 300 pixels straight down.
		drag(list, list.getWidth() / 2f, 10, 0, 300);
	}
}
