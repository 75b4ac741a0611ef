/*
 * Robolectric tests for presenting notifications: each test builds an activity, creates the plugin
 * on it and then calls static methods, checking the shade, the saved backlog and total,
 * broadcasts, and the messages sent to the game. unityMessages is shared with the other test
 * classes, which read the game's messages from lines logged under UnityPlayer.TAG. Tests that need
 * a launcher or a badge receiver register it with the package manager before the plugin is
 * created.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import in.loop.dragon2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S8DeviceNotificationsTest {
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private S8DeviceNotifications start() {
		return new S8DeviceNotifications(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
	}

	/**
	 * Returns every line logged under the Unity tag, in log order; callers index into it or count
	 * it.
	 */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startLogsTheLauncherPackage() {
		// Adding the DEFAULT category to the home filter lets a MATCH_DEFAULT_ONLY lookup for the
		// home activity resolve to this launcher, and the test expects the plugin to log its
		// package on creation.
		ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

		start();

		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(S8DeviceNotifications.TAG)) {
			logged |= item.msg.equals("Device Launcher: com.example.launcher");
		}
		assertTrue(logged);
	}

	@Test
	public void presentWithoutCategoryPostsOneAndKeepsIt() {
		start();
		S8DeviceNotifications.PresentNotification("Dragons", "Your egg hatched", S8DeviceNotifications.NOCATEGORY, "");

		// One NOCATEGORY notification is posted on its own with the app icon, counted once in both
		// the backlog and the total, and reported to the game as a single onPresentNotification
		// event.
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(R.drawable.app_icon, shown.get(0).getSmallIcon().getResId());
		assertEquals("Your egg hatched", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, S8SharedPrefs.GetNotificationBacklog(app).size());
		assertEquals(1, S8SharedPrefs.GetTotalNotificationCount(app));
		assertEquals(1, unityMessages().size());
		assertEquals("DeviceEventReceiver.OnHandleAndroidEvent(onPresentNotification)", unityMessages().get(0));
	}

	@Test
	public void categoryIsGroupedAndDismissedTogether() throws Exception {
		start();
		S8DeviceNotifications.PresentNotification("Dragons", "Free gold", S8DeviceNotifications.NOCATEGORY, "");
		// Two notifications in category 3 with a summary collapse into one grouped notification,
		// so the shade holds two entries: the lone one and the group.
		S8DeviceNotifications.PresentNotification("Raid", "First attack", 3, "2 attacks");
		S8DeviceNotifications.PresentNotification("Raid", "Second attack", 3, "2 attacks");

		Notification group = shadowOf(nm).getNotification(1003);
		assertEquals(2, shadowOf(nm).size());
		assertEquals("2 attacks", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The group's inbox lines list the newest message first.
		CharSequence[] lines = group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(2, lines.length);
		assertEquals("Second attack", lines[0].toString());
		assertEquals("First attack", lines[1].toString());

		// Firing the group's delete intent and idling the looper runs the deletion receiver, which
		// drops both category 3 entries from the backlog but leaves the total at 3.
		group.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		ArrayList<S8Notification> backlog = S8SharedPrefs.GetNotificationBacklog(app);
		assertEquals(1, backlog.size());
		assertEquals("Free gold", backlog.get(0).message);
		assertEquals(3, S8SharedPrefs.GetTotalNotificationCount(app));
	}

	@Test
	public void clearAllEmptiesShadeBacklogAndCount() {
		S8DeviceNotifications plugin = start();
		S8DeviceNotifications.PresentNotification("Dragons", "Free gold", S8DeviceNotifications.NOCATEGORY, "");
		S8DeviceNotifications.PresentNotification("Raid", "First attack", 3, "");

		// Clearing everything is expected to empty the shade and the backlog and reset the total
		// to 0; the looper is idled before the checks.
		plugin.cancelAllRemoteNotification();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, shadowOf(nm).size());
		assertEquals(0, S8SharedPrefs.GetNotificationBacklog(app).size());
		assertEquals(0, S8SharedPrefs.GetTotalNotificationCount(app));
	}

	@Test
	public void presentSendsTheCountToALauncherThatTakesBadges() {
		// Registering a receiver for BADGE_COUNT_UPDATE gives that broadcast somewhere to go; the
		// test then expects the last such broadcast to carry 2, the total after two notifications.
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = "com.example.launcher";
		receiver.name = "com.example.launcher.BadgeReceiver";
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
				new ComponentName(receiver.packageName, receiver.name), new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
		start();

		S8DeviceNotifications.PresentNotification("Dragons", "Free gold", S8DeviceNotifications.NOCATEGORY, "");
		S8DeviceNotifications.PresentNotification("Raid", "First attack", 3, "");

		// -1 marks that no badge broadcast was seen, and the loop keeps the count from the last
		// one sent.
		int badge = -1;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
				badge = sent.getIntExtra("badge_count", -1);
			}
		}
		assertEquals(2, badge);
	}
}
