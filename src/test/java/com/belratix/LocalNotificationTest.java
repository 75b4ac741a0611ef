/*
 * Robolectric tests for alarm-scheduled notifications: they schedule through the plugin, inspect
 * the shadow AlarmManager, fire the alarm's PendingIntent by hand and check what reaches the
 * NotificationManager. Each test builds a fresh activity, creates the plugin on it and then
 * fetches the alarm shadow.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Context context;
	private S8DeviceNotifications plugin;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		plugin = new S8DeviceNotifications(context);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Message and summary go in as UTF-16 little-endian bytes, the form scheduleNotification takes
	 * them in, while the title stays a String.
	 */
	private static byte[] utf16(String text) {
		return text.getBytes(StandardCharsets.UTF_16LE);
	}

	@Test
	public void scheduledAlarmFiresAndShowsTheNotification() throws Exception {
		long now = System.currentTimeMillis();
		// A delay of 60 is checked against a trigger 59 to 65 seconds after now, so the delay is
		// in seconds, and the window absorbs clock drift around the call.
		plugin.scheduleNotification(7, 60, "Dragons", utf16("Your egg hatched"), S8DeviceNotifications.NOCATEGORY, utf16(""));

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		long delay = scheduled.get(0).getTriggerAtMs() - now;
		assertTrue("delay " + delay, delay >= 59000 && delay <= 65000);

		// Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
		// to the receiver that posts the notification.
		scheduled.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Dragons", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your egg hatched", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void sameIdReplacesTheAlarmAndCancelRemovesIt() {
		plugin.scheduleNotification(7, 60, "Dragons", utf16("First"), S8DeviceNotifications.NOCATEGORY, utf16(""));
		// Scheduling again under id 7 replaces the first alarm instead of adding a second one, and
		// the saved intent carries the newer message.
		plugin.scheduleNotification(7, 120, "Dragons", utf16("Second"), 3, utf16("2 new"));

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals("Second", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra(S8DeviceNotifications.NOTIFICATION_MSG_FIELD));

		plugin.cancelNotification(7);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
