/*
 * Robolectric tests for fetching a push token: the plugin fetches on a worker thread and reports
 * only through log lines, either its own or the game's messages logged under UnityPlayer.TAG.
 * Tests install or relabel a com.android.vending package to switch Google Play on or off, and they
 * read the token back from the last message sent to the game.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
	private S8DeviceNotifications plugin;

	@Before
	public void setUp() {
		plugin = new S8DeviceNotifications(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
	}

	// The token is fetched on a worker thread: wait, bounded, for the line that ends the fetch
	private static void awaitLog(String tag, String prefix, int count) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, counting every matching line so far;
		// count lets a later fetch wait for its own new line instead of matching an earlier one.
		for (int i = 0; i < 200; i++) {
			int found = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(prefix)) found++;
			}
			if (found >= count) return;
			Thread.sleep(50);
		}
		throw new AssertionError("no log line " + prefix);
	}

	private String fetchToken(int count) throws InterruptedException {
		installVending("Google Play Store");
		plugin.getNotificationTokenAsync("1234", "PushReceiver", "OnToken");
		awaitLog(UnityPlayer.TAG, "PushReceiver.OnToken(", count);
		List<String> messages = S8DeviceNotificationsTest.unityMessages();
		String message = messages.get(messages.size() - 1);
		// Strips the "PushReceiver.OnToken(" prefix and the closing parenthesis, leaving only the
		// argument, which is the token.
		return message.substring("PushReceiver.OnToken(".length(), message.length() - 1);
	}

	@Test
	public void tokenReachesTheGameOnlyWithGooglePlay() throws Exception {
		plugin.getNotificationTokenAsync("5678", "PushReceiver", "OnToken");
		awaitLog(S8DeviceNotifications.TAG, "---------------- Google Play not installed", 1);
		// Without Google Play, the project id passed in is not kept; after a fetch with Google
		// Play installed, it is.
		assertNotEquals("5678", S8DeviceNotifications.ProjectId());
		assertFalse(fetchToken(1).isEmpty());
		assertEquals("1234", S8DeviceNotifications.ProjectId());
	}

	@Test
	public void emptyProjectIdIsLoggedAndNothingReachesTheGame() throws Exception {
		installVending("Google Play Store");
		plugin.getNotificationTokenAsync("", "PushReceiver", "OnToken");
		// An empty sender id makes the token fetch throw, and the plugin logs the exception
		// message instead of sending anything to the game.
		awaitLog(S8DeviceNotifications.TAG, "---------------- IOException thrown while fetching token:INVALID_SENDER", 1);
		assertTrue(S8DeviceNotificationsTest.unityMessages().isEmpty());
	}

	@Test
	public void removedTokenIsNotIssuedAgain() throws Exception {
		String first = fetchToken(1);
		// The second fetch waits for a second message and must return the same token; after
		// removal, the third must differ, so the stored instance id is gone.
		assertEquals(first, fetchToken(2));
		plugin.removeNotificationToken();
		assertNotEquals(first, fetchToken(3));
	}

	@Test
	public void googlePlayCountsOnlyWhenInstalledAndNotMarket() {
		assertFalse(S8DeviceNotifications.IsGooglePlayInstalled());
		installVending("Google Play Store");
		assertTrue(S8DeviceNotifications.IsGooglePlayInstalled());
		// Installing under the same package name replaces the earlier entry, so relabelling it
		// "Market" alone turns the check back off.
		installVending("Market");
		assertFalse(S8DeviceNotifications.IsGooglePlayInstalled());
	}

	static void installVending(String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.vending";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
