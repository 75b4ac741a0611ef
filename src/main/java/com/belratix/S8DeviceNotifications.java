/*
 * Schedules local notifications as AlarmManager broadcasts, fetches or deletes a GCM instance
 * token for remote pushes, and posts notifications while keeping a stored backlog, a total count
 * and the launcher badge in step. The constructor must run first, because it stores the Context in
 * a static field that every instance method and the Context-less static methods read. Each posted
 * notification is appended to the backlog in S8SharedPrefs; that backlog supplies the inbox lines
 * of a category's group summary, and RemoveCategory trims it. Results reach Unity through
 * UnitySendMessage.
 */
package com.belratix;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressLint("NewApi") 
public class S8DeviceNotifications {
	static final String TAG = "S8"; 
    /**
     * Shared by all instances and static methods; each construction overwrites it, so the latest
     * Context wins.
     */
    static Context mContext;
    /**
     * Set only when a token fetch gets past the Play check; the background fetch and ProjectId
     * read it.
     */
    static String mProjectId;
    
    /**
     * Sentinel categories: NOCATEGORY posts a standalone notification, and ALLCATEGORIES clears
     * every backlog entry and resets the count and badge.
     */
    public final static int NOCATEGORY = -1;
    public final static int ALLCATEGORIES = -2;
    
    /**
     * Extra keys shared by the scheduling intent and the deleted-notification intent.
     */
    public static final String NOTIFICATION_TITLE_FIELD = "title";
    public static final String NOTIFICATION_ALERT_FIELD = "alert";
    public static final String NOTIFICATION_SUMMARY_FIELD = "summary";
    public static final String NOTIFICATION_CATEGORY_FIELD = "category";
    public static final String NOTIFICATION_MSG_FIELD = "message";
    
	/**
	 * Scheduling and cancelling must build the same action, package name plus ".notify", so that
	 * PendingIntent matching finds the same alarm; extras are not part of that match.
	 */
	private Intent CreateLocalNotificationIntent() {
        return new Intent(mContext.getPackageName() + ".notify");
	}
	
	public S8DeviceNotifications(Context context) {
		mContext = context;
		
		Log.d(TAG, "Device Launcher: " + S8BadgeWrapper.GetLauncherPackageName(context));
	}
	
	//========================================
	// Local notifications
	//========================================
	
	// title: title of the notification displayed on notification panel
	// message: contents of the notification
	public void scheduleNotification(int id, int delay, String title, byte[] unicodeMessage, int categoryId, byte[] unicodeSummary)
	{
		// Each two bytes form one UTF-16 code unit with the low byte first, so bytes 0x41, 0x00
		// decode to "A".
		String message = new String(unicodeMessage, Charset.forName("UTF-16LE"));
		String summary = new String(unicodeSummary, Charset.forName("UTF-16LE"));
		
	    // Calculate the alert time
	    final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	    final Calendar time = Calendar.getInstance();

	    // Delay is in seconds from now: 3600 fires an hour after the call, on the wall clock,
	    // waking the device.
	    time.add(Calendar.SECOND, delay);
	    final long alertTime = time.getTimeInMillis();

	    final Intent notificationIntent = CreateLocalNotificationIntent();
	    notificationIntent.putExtra(NOTIFICATION_TITLE_FIELD, title);
	    notificationIntent.putExtra(NOTIFICATION_MSG_FIELD, message);
	    notificationIntent.putExtra(NOTIFICATION_CATEGORY_FIELD, categoryId);
	    notificationIntent.putExtra(NOTIFICATION_SUMMARY_FIELD, summary);

	    // The id is the request code, so scheduling the same id again refreshes the extras and
	    // replaces the earlier alarm rather than adding another.
	    final PendingIntent pIntent = PendingIntent.getBroadcast(mContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pIntent);
	}
	
	public void cancelNotification(int id)
	{
	    final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

	    final Intent notificationIntent = CreateLocalNotificationIntent();

	    // The same id and action give a matching PendingIntent, so its alarm is removed whatever
	    // extras it was scheduled with.
	    final PendingIntent pIntent = PendingIntent.getBroadcast(mContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    alarmManager.cancel(pIntent);
	}
	
	//========================================
	// Remote notifications
	//========================================
	
	public static String ProjectId()
	{
		return mProjectId;
	}
	
    /**
     * Threads are created on demand and reused; the blocking token fetch runs here rather than on
     * the caller's thread.
     */
    private static final Executor executor = Executors.newCachedThreadPool();
	
	//projectId: the Google Cloud Messaging id for your app
	public void getNotificationTokenAsync(String projectId, final String gameObjectName, final String functionName)
	{
		// Without the Play Store the caller gets no callback at all.
		if (!IsGooglePlayInstalled())
		{
			Log.d(TAG,"---------------- Google Play not installed. Skipping token");
			return;
		}
		
		mProjectId = projectId;
		
		executor.execute(new Runnable() {
		    @Override
		    public void run() {
		    	Log.d(TAG,"---------------- Fetching token with project id: " + mProjectId);
	            InstanceID instanceID = InstanceID.getInstance(mContext);
	            try {
	                // Blocking network call, made on the executor thread.
	                String token = instanceID.getToken(mProjectId, "GCM", null);
	                
	                Log.d(TAG, "---------------- Successful");

	                // Unity is called only with a non-empty token; a null or empty token or an
	                // IOException sends nothing back.
	                if (token != null && !token.isEmpty())
	                {
	                	UnityPlayer.UnitySendMessage(gameObjectName, functionName, token);
	                }
	            } catch (IOException e) {
	                Log.d(TAG, "---------------- IOException thrown while fetching token:" + e.getMessage());
	            }
		    }
		});
	}

	public void removeNotificationToken()
	{
		try 
		{
	        InstanceID instanceID = InstanceID.getInstance(mContext);
	        // Runs on the calling thread and blocks; a failure is only logged.
	        instanceID.deleteInstanceID();
		} catch (IOException e) {
            Log.d(TAG, "---------------- IOException thrown while removing token:" + e.getMessage());
        }
	}
	
	public void cancelAllRemoteNotification()
	{
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
		notificationManager.cancelAll();
		
		// Carries ALLCATEGORIES to NotificationDeletedReceiver, the same receiver the delete
		// intents of posted notifications target.
		mContext.sendBroadcast(createDeletedIntent(mContext, ALLCATEGORIES));
	}
	
	// removes backlogged notifications of a category, or all of them for ALLCATEGORIES
	public static void RemoveCategory(Context context, int category) {
		ArrayList<S8Notification> noteList = S8SharedPrefs.GetNotificationBacklog(context);
		
		// Walks backwards so a removal never shifts entries not yet visited; for [a, b], removing
		// index 1 first leaves a at index 0.
		for (int i = noteList.size() - 1; i >= 0; i--)
		{
			if (category == ALLCATEGORIES || noteList.get(i).category == category)
			{
				noteList.remove(i);
			}
		}
		
		S8SharedPrefs.UpdateNotificationBacklog(context, noteList);
		
		// Only ALLCATEGORIES zeroes the total count and badge; removing one category leaves the
		// count as it was.
		if (category == ALLCATEGORIES)
		{
			S8SharedPrefs.UpdateTotalNotificationCount(context, 0);
			S8BadgeWrapper.SetBadgeCount(context, 0);
		}
	}
	
	private static Intent createDeletedIntent(Context context, int category)
	{
		Intent intent = new Intent(context, NotificationDeletedReceiver.class);
		intent.putExtra(NOTIFICATION_CATEGORY_FIELD, category);
		return intent;
	}

	// Persists the notification and presents it in the notification bar
	public static void PresentNotification(String title, String message, int category, String summary) {
		// Relies on mContext from the constructor.
		PresentNotification(mContext, title, message, category, summary);
	}
	
	public static void PresentNotification(Context context, String title, String message, int category, String summary) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		Class<?> activityClass;
		try {
			// If the Unity activity class can't be loaded, nothing is posted, logged in the
			// backlog or counted.
			activityClass = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		// Prefers a drawable named storm8_notification_icon; 0 means none was found, so the
		// application icon is used.
		int iconId = context.getResources().getIdentifier("storm8_notification_icon", "drawable", context.getPackageName());
		
		if (iconId == 0)
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
			iconId = appInfo.icon;
		}
		
		// Milliseconds are truncated to int and serve as id and request code, so two calls in the
		// same millisecond share an id and the later replaces the earlier.
		int notificationId = (int)System.currentTimeMillis();
		
		// The summary is not stored in the backlog, only title, message and category.
		S8Notification notificationInfo = new S8Notification();
		notificationInfo.title = title;
		notificationInfo.message = message;
		notificationInfo.category = category;
		
		// The returned backlog already holds the new entry, so its category matches at least once
		// below.
		ArrayList<S8Notification> notificationBacklog = S8SharedPrefs.AddNotificationLog(context, notificationInfo);
		int totalCount = S8SharedPrefs.GetTotalNotificationCount(context);
		// Pre-increment: a stored count of 4 becomes 5, which is saved and shown on the badge.
		S8SharedPrefs.UpdateTotalNotificationCount(context, ++totalCount);
		S8BadgeWrapper.SetBadgeCount(context, totalCount);
		
		String groupName = "category_" + notificationInfo.category;
		
	    NotificationCompat.Builder builder =
	            new NotificationCompat.Builder(context)
						.setContentTitle(notificationInfo.title)
	                    .setSmallIcon(iconId)
	                    .setContentText(notificationInfo.message)
	                    .setContentIntent(PendingIntent.getActivity(context, notificationId, new Intent(context, activityClass), 0))
	                    .setAutoCancel(true)
	                    .setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, createDeletedIntent(context, notificationInfo.category), 0));
	    
	    if (notificationInfo.category == NOCATEGORY)
	    {
	    	notificationManager.notify(notificationId, builder.build());
	    }
	    else
	    {
	    	builder.setGroupSummary(true).setGroup(groupName);

	    	// One id per category, for example category 3 posts id 1003, so each new message
	    	// replaces that category's earlier summary instead of stacking.
	    	int groupId = notificationInfo.category + 1000;
	    	
	       	ArrayList<S8Notification> categoryNotifications = new ArrayList<S8Notification>();
	    		
	    	for (int i = 0; i < notificationBacklog.size(); i++)
	    	{
	    		S8Notification noteInfo = notificationBacklog.get(i);
    			if (noteInfo.category == notificationInfo.category)
    			{
    				categoryNotifications.add(noteInfo);
    			}
    		}
	    		
	    	builder = new NotificationCompat.Builder(context)
						.setContentTitle(notificationInfo.title)
						.setContentText(categoryNotifications.size() > 1 ? summary : notificationInfo.message)
						.setSmallIcon(iconId)
						.setAutoCancel(true)
						.setGroup(groupName)
						.setDeleteIntent(PendingIntent.getBroadcast(context, groupId, createDeletedIntent(context, notificationInfo.category), 0))
						.setGroupSummary(true);
	    		
	    	NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
	    		
	    	// Lines are added from the end of the category list toward its start.
	    	for (int i = categoryNotifications.size() - 1; i >= 0; i--)
	    	{
	    		inboxStyle.addLine(categoryNotifications.get(i).message);
	    	}
	    		
	    	builder.setStyle(inboxStyle);
	    		
	    	Intent contentIntent = new Intent(context, activityClass);
	    		
	    	builder.setContentIntent(PendingIntent.getActivity(context, groupId, contentIntent, 0));
	    		
	    	notificationManager.notify(groupId, builder.build());
	   	}
	    
	    // Sent after both the standalone and the grouped path.
	    CallbackToUnity("onPresentNotification");
	}

	public static void CallbackToUnity(String strValue) {
		try {
			// UnitySendMessage is native; if the Unity library is not linked, the
			// UnsatisfiedLinkError is logged instead of propagating.
			UnityPlayer.UnitySendMessage("DeviceEventReceiver", "OnHandleAndroidEvent", strValue);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG,"---------- UnitySendMessage failed" + e.getMessage());
		}
	}
	
	public static boolean IsGooglePlayInstalled() {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			// A missing Play Store package throws NameNotFoundException, which yields false.
			PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			String label = (String) info.applicationInfo.loadLabel(pm);
			// Counts as installed only when the label is non-null and is not "Market".
			app_installed = (label != null && !label.equals("Market"));
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
}
