/*
 * Wraps one device notification for a Unity caller: it holds a timestamp, a body, an action text
 * and a string-to-string map, and can post itself through the system NotificationManager. The
 * Unity side builds an instance, fills the map through setDictionary, and then calls
 * createNotification with an id, usually through NotificationServices.
 */
package com.norlelor.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.example.sqlitetest.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class LocalNotification
{
	/**
	 * Read directly by NotificationServices to find entries that share a fire date, and used as
	 * the notification's displayed timestamp.
	 */
	long fireDate;
	String alertBody;
	String alertAction;
	
	HashMap<String, String> userInfo;
	
	public LocalNotification(double _fireDate, String _alertBody, String _alertAction)
	{
		// The double from the caller is truncated toward zero, so 1500.9 becomes 1500.
		fireDate = (long) _fireDate;
		alertBody = _alertBody;
		alertAction = _alertAction;
		
		// getDictionary returns null for a key that was never set.
		userInfo = new HashMap<String, String>();
		
	}
	
	public void createNotification(int id)
	{
		Context ctx = UnityPlayer.currentActivity.getApplicationContext();

		String strTitle = alertAction;
		String strMsg = alertBody; 
		NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

		// CLEAR_TOP together with SINGLE_TOP brings the running Unity activity forward instead of
		// stacking a new copy when the notification is tapped.
		Intent notificationIntent = new Intent(ctx, UnityPlayer.currentActivity.getClass());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Every notification uses request code 0 with the same intent, so the system hands back
		// one shared PendingIntent for all of them.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

		// Set the info for the views that show in the notification panel.
		Notification notification = new Notification.Builder(ctx).setContentTitle(strTitle).setContentText(strMsg).setContentIntent(pendingIntent).build();
		// Fields set after build() override what the builder produced, and fireDate only stamps
		// the time shown in the panel.
		notification.when = this.fireDate;
		notification.icon = R.drawable.ic_launcher;   
		notification.defaults = Notification.DEFAULT_ALL;   
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// The notification is posted right away, and posting again with an id already in use
		// replaces that notification.
		notificationManager.notify(id, notification);
	}
	
	public boolean Contains(String string)
	{
		return userInfo.containsKey(string);
	}
	
	public void setDictionary(String stringK, String stringV)
	{
		userInfo.put(stringK, stringV);
	}
	
	public String getDictionary(String string)
	{
		return userInfo.get(string);
	}

	public long getFireDate()
	{
		return fireDate;
	}

	public void setFireDate(long fireDate)
	{
		this.fireDate = fireDate;
	}

	public String getAlertBody()
	{
		return alertBody;
	}

	public void setAlertBody(String alertBody)
	{
		this.alertBody = alertBody;
	}

	public String getAlertAction()
	{
		return alertAction;
	}

	public void setAlertAction(String alertAction)
	{
		this.alertAction = alertAction;
	}
}
