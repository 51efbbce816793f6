/*
 * Declares the app's custom permission name as a string constant.
 */
package com.wang.phonenumb;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.wang.phonenumb.permission.JPUSH_MESSAGE";
	}
}
