// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves here: start() hooks the
// default uncaught-exception handler so each crash goes through the app's UncaughtExceptionTask.
package com.crashlytics.android;

import android.content.Context;

import java.util.Date;

public class Crashlytics {
	private static F core;

	/**
	 * The context goes unused in this stub; the real SDK initializes itself from it.
	 */
	public static synchronized void start(Context context) {
		if (core != null) {
			return;
		}
		core = new F();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				new UncaughtExceptionTask(core, new Date(), thread, throwable).run();
				if (previous != null) {
					previous.uncaughtException(thread, throwable);
				}
			}
		});
	}
}
