/*
 * Tracks notifications posted through ScheduleLocalNotification in a list, which Unity reads back
 * through getLength and getLocalNotification.
 */
package com.norlelor.plugin;

import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class NotificationServices
{
	ArrayList<LocalNotification> scheduledLocalNotifications;
	
	public void CancelAllLocalNotifications()
	{
		NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	public void ClearLocalNotifications()
	{
		// Only the list is dropped, and the next ScheduleLocalNotification starts the ids at 0
		// again.
		scheduledLocalNotifications = null;
	}
	
	public LocalNotification getLocalNotification(int index)
	{
		// Throws if nothing has been scheduled since the last clear, because the list is then
		// null.
		return scheduledLocalNotifications.get(index);
	}
	
	public int getLength()
	{
		return scheduledLocalNotifications == null ? 0 : scheduledLocalNotifications.size();
	}
	
	public void PresentLocalNotificationNow(LocalNotification localNotification)
	{
		// Uses id 0, so it replaces the first scheduled notification if one is still shown.
		localNotification.createNotification(0);
		if(scheduledLocalNotifications == null)
			return;
		for(int i = 0; i < scheduledLocalNotifications.size(); i++)
		{
			if(scheduledLocalNotifications.get(i).fireDate == localNotification.fireDate)
			{
				scheduledLocalNotifications.remove(i);
				// Steps back so the element that shifted into slot i is checked too.
				i--;
			}
		}
	}

	public void ScheduleLocalNotification(LocalNotification localNotification)
	{
		if(scheduledLocalNotifications == null)
			scheduledLocalNotifications = new ArrayList<LocalNotification>();
		// The current list size becomes the id, so scheduled entries get 0, 1, 2 and so on, and no
		// two of them replace each other.
		localNotification.createNotification(scheduledLocalNotifications.size());
		scheduledLocalNotifications.add(localNotification);
	}
}
