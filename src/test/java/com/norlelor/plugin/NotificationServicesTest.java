/*
 * Tests under Robolectric how NotificationServices keeps a list of scheduled LocalNotifications
 * and posts them through the system NotificationManager, with a real activity set as UnityPlayer's
 * current activity. Each LocalNotification here is built from a time, which becomes the posted
 * notification's when, an alert body shown as content text, and a string shown as the content
 * title. Scheduling adds to the list and posts. Presenting now only posts. Clearing empties the
 * list, and cancelling removes what was posted.
 */
package com.norlelor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {
	NotificationServices services = new NotificationServices();
	NotificationManager manager;

	@Before
	public void startPlayer() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Its shadow records every notification posted to the system, and the tests read them back
		// by id.
		manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void schedulesListsPresentsClearsAndCancels() {
		LocalNotification first = new LocalNotification(1000, "Energy is full", "Play");
		first.setDictionary("reason", "energy");
		services.ScheduleLocalNotification(first);
		services.ScheduleLocalNotification(new LocalNotification(2000, "Chest is open", "Open"));
		assertEquals(2, services.getLength());
		assertSame(first, services.getLocalNotification(0));
		assertEquals("energy", services.getLocalNotification(0).getDictionary("reason"));
		// Contains is false for a key set only on the other notification, so each notification
		// keeps its own dictionary.
		assertFalse(services.getLocalNotification(1).Contains("reason"));

		// As these assertions read, the second scheduled notification is posted under id 1 and the
		// one presented now under id 0.
		Notification posted = shadowOf(manager).getNotification(1);
		assertEquals(2000, posted.when);
		assertEquals("Open", shadowOf(posted).getContentTitle());
		assertEquals("Chest is open", shadowOf(posted).getContentText());

		services.PresentLocalNotificationNow(new LocalNotification(3000, "Welcome back", "Hello"));
		assertEquals("Welcome back", shadowOf(shadowOf(manager).getNotification(0)).getContentText());

		services.ClearLocalNotifications();
		assertEquals(0, services.getLength());
		services.CancelAllLocalNotifications();
		// After cancelling, the manager holds nothing, not even the notification presented now.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void presentingNowDropsScheduledOnesWithTheSameFireDate() {
		services.ScheduleLocalNotification(new LocalNotification(1000, "a", "A"));
		services.ScheduleLocalNotification(new LocalNotification(2000, "b", "B"));
		services.ScheduleLocalNotification(new LocalNotification(1000, "c", "C"));
		// Fire date 1000 matches the first and third scheduled notifications, so both are dropped
		// and only b at 2000 remains.
		services.PresentLocalNotificationNow(new LocalNotification(1000, "now", "Now"));
		assertEquals(1, services.getLength());
		assertEquals("b", services.getLocalNotification(0).getAlertBody());
	}
}
