package com.example.sqlitetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norlelor.plugin.Data;
import com.norlelor.plugin.LocalNotification;
import com.norlelor.plugin.MusicPlayerPlugin;
import com.norlelor.plugin.NotificationServices;
import com.norlelor.plugin.SQLitePlugin;
import com.telvero.plugin.storekit.Storekit;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example: Unity's part and no more, under Robolectric. It starts the player's activity and
 * calls the plug-ins as a game's script would, printing each result.
 * Start it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** Unity's player activity: it hands activity results on to the store plug-in. */
	public static class Player extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (!Storekit.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	static void print(String what, Object result) {
		System.out.println("== " + what + ": " + result);
	}

	static void frame() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Player.class).setup().get();

		SQLitePlugin sqlite = new SQLitePlugin();
		sqlite._SQLitePlugin_Init("SQLite");
		print("SQLite OpenDB", sqlite._SQLitePlugin_OpenDB("data"));
		print("SQLite ExecuteQuery", sqlite._SQLitePlugin_ExecuteQuery("INSERT INTO items(name, price) VALUES('bow', 60)"));
		Data data = sqlite._SQLitePlugin_ExecuteRowQuery("SELECT * FROM items");
		print("SQLite ExecuteRowQuery", data.rowCount + " rows " + Arrays.toString(data.rows));
		sqlite._SQLitePlugin_CloseDB();

		NotificationServices notifications = new NotificationServices();
		LocalNotification later = new LocalNotification(System.currentTimeMillis() + 3600000, "Your energy is full", "Play");
		later.setDictionary("reason", "energy");
		notifications.ScheduleLocalNotification(later);
		notifications.PresentLocalNotificationNow(new LocalNotification(System.currentTimeMillis(), "Welcome back", "Open"));
		print("Notifications scheduled", notifications.getLength() + ", first for " + notifications.getLocalNotification(0).getDictionary("reason"));
		NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		print("Notifications posted", shadowOf(manager).size());

		// The device's part: Robolectric's media player plays what it is told exists.
		String url = UnityPlayer.currentActivity.getFilesDir() + "/";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "bgm.m4a"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayerPlugin music = new MusicPlayerPlugin();
		music.setUrl(url);
		music.setSoundName("bgm");
		music.play();
		music.setVolume(0.5f);
		print("Music playing", music.isPlaying() + " at volume " + music.getVolume());
		MusicPlayerPlugin.pause();
		print("Music paused, playing", music.isPlaying());
		MusicPlayerPlugin.Resume();
		music.stop();
		print("Music stopped, playing", music.isPlaying());

		Storekit store = new Storekit();
		store._StoreKitInstall();
		frame();
		print("Store available", store._StoreKitIsAvailable());
		store._StoreKitRequestProduct("coins100/coins500");
		frame();
		store._StoreKitBuy("coins100");
		frame();
		print("Store processing", store._StoreKitIsProcessing());
		Storekit.Dispose();
		print("Unity messages", UnityPlayer.messages);
	}
}
