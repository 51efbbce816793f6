/*
 * Keeps process-wide static state: weakly held activities, a shared user icon view and a graph
 * password string. AppExit finishes every activity still reachable and then ends the process.
 */
package com.wang.phonenumb;

import android.app.Activity;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppContext {
	/**
	 * Weak references let finished activities be garbage collected; entries are never removed from
	 * the list, so it grows by one with each addActivity call.
	 */
	private static List<WeakReference<Activity>> allActivity = new ArrayList<WeakReference<Activity>>();
	private static ImageView userIcon;
	private static String graphPswd;

	public static ImageView getUserIcon() {
		return userIcon;
	}

	public static void setUserIcon(ImageView userIcon) {
		AppContext.userIcon = userIcon;
	}

	public static void addActivity(Activity activity) {
		allActivity.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Finishes each activity added so far that is still held, then ends the whole process.
	 */
	public static void AppExit() {
		for (WeakReference<Activity> r : allActivity) {
			Activity a = r.get();
			if (a != null) {
				a.finish();
			}
		}
		// Runs only after the loop, so finish is called on every live activity before the process
		// ends.
		System.exit(0);
	}

	public static String getGraphPswd() {
		return graphPswd;
	}

	public static void setGraphPswd(String graphPswd) {
		AppContext.graphPswd = graphPswd;
	}

}
