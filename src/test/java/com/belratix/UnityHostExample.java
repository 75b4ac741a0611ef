/*
 * Runs one scripted session as a single test and prints, after each step, the plugin's new log
 * lines, the game's new messages, the shade, and the backlog size and total. The fields seen and
 * logged remember how many game messages and log lines have already been printed, so each step
 * prints only what is new.
 */
package com.belratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The example: plays the game's scripts under Robolectric and prints, after each step, what the game
 * receives and what the notification shade holds. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private Activity activity;
	private int seen;
	private int logged;

	@Test
	public void play() throws Exception {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		S8DeviceNotifications plugin = new S8DeviceNotifications(activity);
		step("start");

		PushTokenTest.installVending("Google Play Store");
		plugin.getNotificationTokenAsync("1234", "PushReceiver", "OnToken");
		// The token arrives from a worker thread, so this waits for up to 100 polls of 50 ms until
		// a game message appears beyond those already printed.
		for (int i = 0; i < 100 && S8DeviceNotificationsTest.unityMessages().size() == seen; i++) Thread.sleep(50);
		step("Google Play installed; getNotificationTokenAsync(\"1234\", \"PushReceiver\", \"OnToken\")");

		plugin.scheduleNotification(7, 60, "Dragons", "Your egg hatched".getBytes(StandardCharsets.UTF_16LE),
				S8DeviceNotifications.NOCATEGORY, new byte[0]);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		System.out.println("alarms set: " + shadowOf(alarmManager).getScheduledAlarms().size());
		// Sends the earliest scheduled alarm's PendingIntent directly instead of advancing the
		// clock; step then idles the looper to deliver it.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		step("scheduleNotification(7, 60 s, ...), then the alarm fires");

		S8DeviceNotifications.PresentNotification("Raid", "First attack", 3, "2 attacks on your base");
		S8DeviceNotifications.PresentNotification("Raid", "Second attack", 3, "2 attacks on your base");
		step("PresentNotification twice in category 3");

		// The group is fetched before the cancel, which removes it from the shade; cancelling and
		// then sending its delete intent mirrors a swipe.
		Notification raid = shadowOf(notificationManager()).getNotification(1003);
		notificationManager().cancel(1003);
		raid.deleteIntent.send();
		step("the player swipes category 3 away");

		plugin.cancelAllRemoteNotification();
		step("cancelAllRemoteNotification()");
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void step(String name) {
		// Idling first delivers any broadcasts queued by the step before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(S8DeviceNotifications.TAG);
		// Resumes from the last printed index, so the counter must carry over between steps and
		// not be reset.
		for (; logged < logs.size(); logged++) {
			System.out.println("  plug-in logs: " + logs.get(logged).msg);
		}
		List<String> messages = S8DeviceNotificationsTest.unityMessages();
		for (; seen < messages.size(); seen++) {
			System.out.println("  game receives: " + messages.get(seen));
		}
		for (Notification shown : shadowOf(notificationManager()).getAllNotifications()) {
			// Where no text lines were set, the array is null and the lines part is left off the
			// printed row.
			CharSequence[] lines = shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
			System.out.println("  shade: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ shown.extras.getCharSequence(Notification.EXTRA_TEXT) + (lines == null ? "" : " | lines " + Arrays.toString(lines)));
		}
		System.out.println("  backlog: " + S8SharedPrefs.GetNotificationBacklog(activity).size()
				+ ", count: " + S8SharedPrefs.GetTotalNotificationCount(activity));
	}
}
