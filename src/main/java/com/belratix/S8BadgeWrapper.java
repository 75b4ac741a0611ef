package com.belratix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import me.leolin.shortcutbadger.ShortcutBadger;

// Puts the notification count on the launcher's icon
public class S8BadgeWrapper {
	// The package of the default home activity, or null where none resolves
	public static String GetLauncherPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null || resolveInfo.activityInfo == null)
		{
			return null;
		}
		return resolveInfo.activityInfo.packageName;
	}

	public static void SetBadgeCount(Context context, int count) {
		ShortcutBadger.applyCount(context, count);
	}
}
