package com.wang.phonenumb;

import android.app.Activity;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static state shared by every activity that registers through addActivity.
 */
public class AppContext {
	private static List<Activity> allActivity = new ArrayList<Activity>();
	private static ImageView userIcon;
	private static String graphPswd;

	public static ImageView getUserIcon() {
		return userIcon;
	}

	public static void setUserIcon(ImageView userIcon) {
		AppContext.userIcon = userIcon;
	}

	public static void addActivity(Activity activity) {
		allActivity.add(activity);
	}

	/**
	 * Finishes each activity added so far, then ends the whole process.
	 */
	public static void AppExit() {
		for (Activity a : allActivity) {
			a.finish();
		}
		System.exit(0);
	}

	public static String getGraphPswd() {
		return graphPswd;
	}

	public static void setGraphPswd(String graphPswd) {
		AppContext.graphPswd = graphPswd;
	}

}
