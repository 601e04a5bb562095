/*
 * Drives a set of game plug-ins end to end inside one Robolectric run. It builds an activity and
 * publishes it through UnityPlayer.currentActivity, then calls the database, notification, music
 * and store plug-ins in turn and prints what each returns. Work the plug-ins post to the main
 * looper runs only when frame() idles it, so each store call is followed by a frame. The last part
 * starts a local CHAO server, sets the SDK up against it and logs in as a guest. Between those
 * steps it polls with framesUntil, because the SDK's answers arrive as main-thread posts.
 */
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

import chao.server.CHAOServer;

import java.util.Arrays;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.network.CHAOSDKHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The example: Unity's part and no more, under Robolectric. It starts the player's activity and
 * calls the plug-ins as a game's script would, printing each result; then it starts the CHAO
 * server stand-in, points chao.url at it and logs in to ChaoSDK as a guest.
 * Start it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** Unity's player activity: it hands activity results on to the store plug-in. */
	public static class Player extends Activity {
		/**
		 * The store plug-in sees every activity result first; only results it reports as not
		 * handled (false) reach the default Activity behaviour.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (!Storekit.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Prints one labelled line of the form "== label: value"; a null result prints as "null"
	 * through string concatenation.
	 */
	static void print(String what, Object result) {
		System.out.println("== " + what + ": " + result);
	}

	/**
	 * Acts as one game frame. Robolectric keeps posted main-thread tasks queued until the looper
	 * is idled, so without this call no main-thread callback, such as store results or SDK
	 * answers, would ever run.
	 */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume. It is stored before
		// anything else because the calls below read UnityPlayer.currentActivity for system
		// services, the files folder and every ChaoSDK call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Player.class).setup().get();

		SQLitePlugin sqlite = new SQLitePlugin();
		sqlite._SQLitePlugin_Init("SQLite");
		print("SQLite OpenDB", sqlite._SQLitePlugin_OpenDB("data"));
		// The insert names an items table with name and price columns; its result is printed
		// rather than checked, so a failure shows only in the output.
		print("SQLite ExecuteQuery", sqlite._SQLitePlugin_ExecuteQuery("INSERT INTO items(name, price) VALUES('bow', 60)"));
		Data data = sqlite._SQLitePlugin_ExecuteRowQuery("SELECT * FROM items");
		// Arrays.toString prints each row string, or "null" if the rows array is null.
		print("SQLite ExecuteRowQuery", data.rowCount + " rows " + Arrays.toString(data.rows));
		sqlite._SQLitePlugin_CloseDB();

		NotificationServices notifications = new NotificationServices();
		// 3600000 ms is one hour, so this notification is due an hour from now, while the one
		// presented below is for the current moment.
		LocalNotification later = new LocalNotification(System.currentTimeMillis() + 3600000, "Your energy is full", "Play");
		later.setDictionary("reason", "energy");
		notifications.ScheduleLocalNotification(later);
		notifications.PresentLocalNotificationNow(new LocalNotification(System.currentTimeMillis(), "Welcome back", "Open"));
		// Reads index 0, so at least one notification must be held by then; which of the two sits
		// there decides what the reason lookup prints.
		print("Notifications scheduled", notifications.getLength() + ", first for " + notifications.getLocalNotification(0).getDictionary("reason"));
		NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow counts notifications actually posted to the system NotificationManager, as
		// against the plug-in's own count printed above.
		print("Notifications posted", shadowOf(manager).size());

		// The device's part: Robolectric's media player plays what it is told exists.
		String url = UnityPlayer.currentActivity.getFilesDir() + "/";
		// ShadowMediaPlayer plays only data sources registered this way. MediaInfo(60000, 0)
		// describes a one-minute track that prepares with no delay, and the only path registered
		// is the files folder plus bgm.m4a.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "bgm.m4a"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MusicPlayerPlugin music = new MusicPlayerPlugin();
		music.setUrl(url);
		music.setSoundName("bgm");
		music.play();
		music.setVolume(0.5f);
		print("Music playing", music.isPlaying() + " at volume " + music.getVolume());
		// pause and Resume are called on the class, not on the music instance; isPlaying is
		// printed in between to show the pause.
		MusicPlayerPlugin.pause();
		print("Music paused, playing", music.isPlaying());
		MusicPlayerPlugin.Resume();
		music.stop();
		print("Music stopped, playing", music.isPlaying());

		Storekit store = new Storekit();
		store._StoreKitInstall();
		// Each store call is followed by frame(), so work it posted to the main looper has run
		// before the next call or print reads its state.
		frame();
		print("Store available", store._StoreKitIsAvailable());
		// One string naming two product ids with a slash between them.
		store._StoreKitRequestProduct("coins100/coins500");
		frame();
		store._StoreKitBuy("coins100");
		frame();
		print("Store processing", store._StoreKitIsProcessing());
		Storekit.Dispose();
		// Dispose is called on the class; this line then prints the messages UnityPlayer collected
		// during the whole run.
		print("Unity messages", UnityPlayer.messages);

		// Port 0 is passed, and the address in use is read back through url() rather than built
		// here.
		CHAOServer server = CHAOServer.start(0);
		// Set before any ChaoSDK call, so the SDK's first request already sees it.
		System.setProperty("chao.url", server.url());
		// The handler is registered before initializeSDK, so callbacks raised during
		// initialization already reach GameHandler.
		ChaoSDK.setHandler(UnityPlayer.currentActivity, new GameHandler());
		ChaoSDK.setEnvironment(ChaoSDK.CHAOSDKEnvironmentProduction);
		ChaoSDK.initializeSDK(UnityPlayer.currentActivity);
		// Login starts only once initialization has reported NotLoggedIn, and the status prints
		// wait for Online; each wait lasts at most about ten seconds.
		framesUntil(ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn);
		ChaoSDK.loginAsGuestUser(UnityPlayer.currentActivity);
		framesUntil(ChaoSDK.CHAOSDKNetworkStatusOnline);
		print("ChaoSDK network status", ChaoSDK.NSStringFromCHAOSDKNetworkStatus(ChaoSDK.currentNetworkStatus(UnityPlayer.currentActivity)));
		print("ChaoSDK login status", ChaoSDK.NSStringFromCHAOSDKLoginStatus(ChaoSDK.currentLoginStatus(UnityPlayer.currentActivity)));
		print("ChaoSDK JSONFriendList", ChaoSDK.JSONFriendList(UnityPlayer.currentActivity));
		// The SDK is told the app is terminating while the server is still running; the server is
		// stopped last.
		ChaoSDK.sharedInstance(UnityPlayer.currentActivity).applicationWillTerminate();
		server.stop();
	}

	/** The game's frames, until ChaoSDK has the network status (ten seconds at most). */
	static void framesUntil(int networkStatus) throws InterruptedException {
		// Runs at most 1000 rounds of one frame plus a 10 ms sleep, about ten seconds; the sleep
		// gives background threads time to answer between frames. If the status never arrives, the
		// loop just ends and run carries on, and the printed statuses show where it stopped.
		for (int i = 0; i < 1000 && ChaoSDK.currentNetworkStatus(UnityPlayer.currentActivity) != networkStatus; i++) {
			frame();
			Thread.sleep(10);
		}
	}

	/** The game's part: it prints each callback of ChaoSDK. */
	static class GameHandler implements CHAOSDKHandler {
		/**
		 * Integer statuses are printed as names through ChaoSDK's NSString helpers, and callbacks
		 * that carry no value print an empty string.
		 */
		public void CHAOSDKDidDismissLoginFormWithResult(int result, String error) { print("CHAOSDKDidDismissLoginFormWithResult", result); }
		public void CHAOSDKDidFailCreatingSessionWithError(String error) { print("CHAOSDKDidFailCreatingSessionWithError", error); }
		public void CHAOSDKDidFinishCreatingSession(String sessionID) { print("CHAOSDKDidFinishCreatingSession", sessionID); }
		public void CHAOSDKDidFailJoiningSession(String sessionID, String error) { print("CHAOSDKDidFailJoiningSession", sessionID + " " + error); }
		public void CHAOSDKDidFinishJoiningSession(String sessionID) { print("CHAOSDKDidFinishJoiningSession", sessionID); }
		public void CHAOSDKDidUpdateCurrentSession(String sessionID) { print("CHAOSDKDidUpdateCurrentSession", sessionID); }
		public void CHAOSDKDidFailLeavingSessionWithError(String error) { print("CHAOSDKDidFailLeavingSessionWithError", error); }
		public void CHAOSDKDidFinishLeavingSession() { print("CHAOSDKDidFinishLeavingSession", ""); }
		public void CHAOSDKDidFailOAuthAuthenticationWithError(String error) { print("CHAOSDKDidFailOAuthAuthenticationWithError", error); }
		public void CHAOSDKDidFinishOAuthAuthenticationWithHTTPResponse(int statusCode, String body) { print("CHAOSDKDidFinishOAuthAuthenticationWithHTTPResponse", statusCode + " " + body); }
		public void CHAOSDKDidFinishPhotoUploadWithURL(String url) { print("CHAOSDKDidFinishPhotoUploadWithURL", url); }
		public void CHAOSDKDidFailPhotoUploadWithError(String error) { print("CHAOSDKDidFailPhotoUploadWithError", error); }
		public void CHAOSDKDidFinishInitializeWithNetworkStatus(int networkStatus) { print("CHAOSDKDidFinishInitializeWithNetworkStatus", ChaoSDK.NSStringFromCHAOSDKNetworkStatus(networkStatus)); }
		public void CHAOSDKDidUpdateLoginStatus(int loginStatus, String sequenceID) { print("CHAOSDKDidUpdateLoginStatus", ChaoSDK.NSStringFromCHAOSDKLoginStatus(loginStatus) + " " + sequenceID); }
		public void CHAOSDKDidUpdateNetworkStatus(int networkStatus) { print("CHAOSDKDidUpdateNetworkStatus", ChaoSDK.NSStringFromCHAOSDKNetworkStatus(networkStatus)); }
		public void CHAOSDKDidUpdateUserProfile() { print("CHAOSDKDidUpdateUserProfile", ""); }
	}
}
