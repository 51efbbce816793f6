/*
 * Holds an uncaught throwable, its thread and date, and when run passes all three to F.access$1900
 * on the core object, unless the core's m flag reads true.
 */
package com.crashlytics.android;

import java.util.Date;

final class UncaughtExceptionTask implements Runnable {
	private F core;
	private Date date;
	private Thread thread;
	private Throwable throwable;

	UncaughtExceptionTask(F core, Date date, Thread thread, Throwable throwable) {
		this.core = core;
		this.date = date;
		this.thread = thread;
		this.throwable = throwable;
	}

	@Override
	public final void run() {
		if (!this.core.m.get()) {
			F.access$1900(this.core, this.date, this.thread, this.throwable);
		}
	}
}
