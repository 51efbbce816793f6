package com.crashlytics.android;

import java.util.Date;

/**
 * Holds one uncaught exception with its time and thread until the task runs.
 */
final class UncaughtExceptionTask implements Runnable {
	private F core;
	private Date date;
	private Thread thread;
	private Throwable throwable;

	UncaughtExceptionTask(F core2, Date date2, Thread thread2, Throwable throwable2) {
		this.core = core2;
		this.date = date2;
		this.thread = thread2;
		this.throwable = throwable2;
	}

	@Override
	public final void run() {
		// The m flag is read when the task runs, not when it is created.
		if (!this.core.m.get()) {
			F.access$1900(this.core, this.date, this.thread, this.throwable);
		}
	}
}
