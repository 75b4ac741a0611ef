/*
 * Turns a fired alarm back into a presented notification, reading title, message, category and
 * summary from the extras the alarm intent carries.
 */
package com.belratix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the <package>.notify alarm that scheduleNotification sets and presents its notification
public class NotificationAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing category extra falls back to NOCATEGORY, and missing strings arrive as null.
		S8DeviceNotifications.PresentNotification(context,
				intent.getStringExtra(S8DeviceNotifications.NOTIFICATION_TITLE_FIELD),
				intent.getStringExtra(S8DeviceNotifications.NOTIFICATION_MSG_FIELD),
				intent.getIntExtra(S8DeviceNotifications.NOTIFICATION_CATEGORY_FIELD, S8DeviceNotifications.NOCATEGORY),
				intent.getStringExtra(S8DeviceNotifications.NOTIFICATION_SUMMARY_FIELD));
	}
}
