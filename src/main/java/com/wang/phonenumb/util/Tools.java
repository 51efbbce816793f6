/*
 * Static helpers that open the SMS composer or place a call, format server seconds as a date, and
 * check for a connected network.
 */
package com.wang.phonenumb.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

	/**
	 * Opens the SMS composer for phone ("" leaves the recipient empty) with body as its text.
	 */
	public static void sms(Context context, String phone, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}

	public static void phone(Context context, String phone) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
	}

	/**
	 * time is in seconds, as the server sends calltime and dateline.
	 */
	public static String dateFormat(long time) {
		// Seconds become milliseconds for Date, and the result is in the device's time zone; e.g.
		// 0 gives 1970-01-01 08:00 at UTC+8.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000));
	}

	public static boolean isNetWorking(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return info != null && info.isConnected();
	}
}
