package com.wang.phonenumb;

import com.wang.phonenumb.data.UpdateInfo;

/**
 * Process-wide static state.
 */
public class App {
	/** The update check's answer, stored by SplashActivity; null when there is no update. */
	public static UpdateInfo update;
	/** True while a row of BindNumbAdapter is being pulled. */
	public static boolean isGalleryMove;
}
