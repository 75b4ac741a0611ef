/*
 * Stores the notification backlog as one JSON array string and the running notification total as
 * an int, both in one private preferences file. Each read rebuilds the list from the JSON, and
 * each write replaces the whole array, so AddNotificationLog reads, appends and rewrites it. Every
 * write uses commit, so it is synchronous and finished before the method returns.
 */
package com.belratix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

// Keeps the notification backlog and the total notification count in the app's SharedPreferences
public class S8SharedPrefs {
	static final String PREFS_NAME = "S8DeviceNotifications";
	static final String BACKLOG_KEY = "NotificationBacklog";
	static final String TOTAL_COUNT_KEY = "TotalNotificationCount";

	private static SharedPreferences GetPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static ArrayList<S8Notification> GetNotificationBacklog(Context context) {
		ArrayList<S8Notification> noteList = new ArrayList<S8Notification>();
		try {
			// An absent key reads as an empty array and gives an empty list. A malformed string,
			// or an item without an integer category, stops parsing at that point, and the items
			// read so far are still returned.
			JSONArray array = new JSONArray(GetPrefs(context).getString(BACKLOG_KEY, "[]"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				S8Notification noteInfo = new S8Notification();
				// optString with a null fallback keeps an absent title as null rather than turning
				// it into an empty string.
				noteInfo.title = item.optString(S8DeviceNotifications.NOTIFICATION_TITLE_FIELD, null);
				noteInfo.message = item.optString(S8DeviceNotifications.NOTIFICATION_MSG_FIELD, null);
				noteInfo.category = item.getInt(S8DeviceNotifications.NOTIFICATION_CATEGORY_FIELD);
				noteList.add(noteInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return noteList;
	}

	public static void UpdateNotificationBacklog(Context context, ArrayList<S8Notification> noteList) {
		JSONArray array = new JSONArray();
		try {
			for (S8Notification noteInfo : noteList)
			{
				JSONObject item = new JSONObject();
				item.put(S8DeviceNotifications.NOTIFICATION_TITLE_FIELD, noteInfo.title);
				item.put(S8DeviceNotifications.NOTIFICATION_MSG_FIELD, noteInfo.message);
				item.put(S8DeviceNotifications.NOTIFICATION_CATEGORY_FIELD, noteInfo.category);
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This runs even after a JSON failure, so in that case the saved array holds only the
		// items built before the failure.
		GetPrefs(context).edit().putString(BACKLOG_KEY, array.toString()).commit();
	}

	// Appends the notification to the backlog, saves it and returns the backlog with it last
	public static ArrayList<S8Notification> AddNotificationLog(Context context, S8Notification notificationInfo) {
		ArrayList<S8Notification> noteList = GetNotificationBacklog(context);
		noteList.add(notificationInfo);
		UpdateNotificationBacklog(context, noteList);
		return noteList;
	}

	public static int GetTotalNotificationCount(Context context) {
		return GetPrefs(context).getInt(TOTAL_COUNT_KEY, 0);
	}

	public static void UpdateTotalNotificationCount(Context context, int count) {
		GetPrefs(context).edit().putInt(TOTAL_COUNT_KEY, count).commit();
	}
}
