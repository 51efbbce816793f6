// Stand-in for the Crashlytics SDK's core: instead of uploading a crash it writes it to the log.
package com.crashlytics.android;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

final class F {
	final AtomicBoolean m = new AtomicBoolean(false);

	static void access$1900(F core, Date date, Thread thread, Throwable throwable) {
		Log.e("Crashlytics", "crash at " + date + " in thread " + thread.getName() + "\n"
				+ Log.getStackTraceString(throwable));
	}
}
