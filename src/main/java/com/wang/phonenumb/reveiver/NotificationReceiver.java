/*
 * Sorts JPush broadcasts by their action. Registration IDs are ignored, and custom messages and
 * received notifications are only printed. Opening a notification is the only case that acts: it
 * logs the message text and starts MesageActivity with the extra from set to 1.
 */
package com.wang.phonenumb.reveiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.wang.phonenumb.ui.MesageActivity;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		bundle.getString(JPushInterface.EXTRA_ALERT);

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 获取到设别识别码
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			// 收到了自定义消息
			System.out.println("收到了自定义消息。消息内容是："
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// 收到了通知
			System.out.println("收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {

			System.out.println("用户点击打开了通知");
			System.out.println("消息内容是："+bundle.getString(JPushInterface.EXTRA_MESSAGE));
			Intent i = new Intent(context, MesageActivity.class);
			// A receiver's context is not an Activity, so startActivity needs the new-task flag.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("from", 1);
			context.startActivity(i);
		}
	}

}
