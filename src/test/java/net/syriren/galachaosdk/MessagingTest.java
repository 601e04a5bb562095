/*
 * Drives the SDK's messaging features against the test server and peer users. It covers the input
 * view sending templates to friends, to session members or to one user, the chat input view,
 * messages arriving through the stream, creating, joining and leaving sessions, reconnecting a
 * dropped stream, and sound playback. Tests record the message views added to and removed from the
 * game's content view in shown and removed, and read what the server received from server.posts
 * while holding the server's lock. Many checks advance the main looper's clock by set amounts
 * before asserting, because message views, their removal and reconnects happen only as that clock
 * moves.
 */
package net.syriren.galachaosdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.ui.view.CHAOMessageView;

import org.json.JSONObject;
import org.junit.Test;

/** CHAO messages, game sessions, the stream and sounds. */
public class MessagingTest extends CHAOTestCase {
	/**
	 * These build the expected "UpdateNetworkStatus(n)" strings in the reconnect test.
	 */
	static final int ONLINE = ChaoSDK.CHAOSDKNetworkStatusOnline, OFFLINE = ChaoSDK.CHAOSDKNetworkStatusOffline;

	/** Logs in as a guest that registered a mail address, so friends can be messaged. */
	String loginAsRegisteredUser() throws Exception {
		String me = loginAsGuest();
		// Mail registration uses the token issued by the guest login just above, so it must come
		// after that login.
		registerMail(myToken(), "me@example.com");
		return me;
	}

	/**
	 * The SDK adds its input views and message views to this android.R.id.content view, so every
	 * lookup in these tests starts here.
	 */
	View content() {
		return game.findViewById(android.R.id.content);
	}

	/** The text of each CHAO message view the game's screen showed, and how many it removed after their animation. */
	final List<String> shown = new ArrayList<String>();
	/**
	 * These are never reset; each test starts from empty because JUnit makes a new instance for
	 * every test method.
	 */
	int removed;

	/**
	 * Additions are seen only after this runs, so call it before the action under test; a later
	 * call replaces this listener.
	 */
	void watchMessageViews() {
		((ViewGroup) content()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				// Other children of the same parent, such as the input view itself, are not
				// counted.
				if (child instanceof CHAOMessageView)
					shown.add(text(child, "chao_message_view_content"));
			}

			public void onChildViewRemoved(View parent, View child) {
				if (child instanceof CHAOMessageView)
					removed++;
			}
		});
	}

	/** Waits for the server to take this many CHAO posts; gives the last one's {sender, msg, to}. */
	String[] waitForPosts(final int count) throws Exception {
		// Polls until at least count posts exist, then asserts exactly count, so an unexpected
		// extra post fails the test; for example, waitForPosts(2) after two sends returns
		// posts.get(1).
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Every access to posts holds the server's monitor, the same lock used below.
				synchronized (server) {
					return server.posts.size() >= count;
				}
			}
		});
		synchronized (server) {
			assertEquals(count, server.posts.size());
			// count is 1-based, so the last post is at index count - 1.
			return server.posts.get(count - 1);
		}
	}

	@Test
	public void theInputViewSendsATemplateToTheOnlineFriends() throws Exception {
		String me = loginAsRegisteredUser();
		final List<Peer> friends = new ArrayList<Peer>();
		// Nine online friends: the thumbnail strip shows 7 of them and moreUserLabel reports the
		// other 2 as "+2".
		for (int i = 0; i < 9; i++) {
			Peer friend = new Peer("Friend" + i);
			friend.befriendLoginUser();
			friend.goOnline();
			friends.add(friend);
		}
		// Reinitializes after the friendships and online states exist, so the input view opened
		// below sees them.
		reinitialize();
		ArrayList<String> custom = new ArrayList<String>();
		// Each template is "i " plus 70 letters, for example 73 characters for i = 39; custom1
		// takes 40 of the 55 and shows each cut to its first 60 characters.
		for (int i = 0; i < 55; i++)
			custom.add(i + " " + "abcdefghij".repeat(7));
		ChaoSDK.setCustomCHAOTemplateMessages(game, custom, 0);

		ChaoSDK.presentCHAOInputViewForFriends(game);
		assertTrue(ChaoSDK.isCHAOInputViewBeingPresented(game));
		assertEquals(7, ((LinearLayout) find(content(), "ll_input_view_thumbnail_space")).getChildCount());
		assertEquals("+2", text(content(), "moreUserLabel"));
		assertEquals("Send to friends:", text(content(), "tv_input_view_title"));
		LinearLayout defaults = (LinearLayout) find(content(), "ll_input_view_default");
		// The default tab holds one button per default message text in the model.
		assertEquals(sdk().modelContext.defaultMessageTexts.size(), defaults.getChildCount());
		LinearLayout custom1 = (LinearLayout) find(content(), "ll_input_view_custom1");
		assertEquals(40, custom1.getChildCount());
		assertEquals(custom.get(39).substring(0, 60), ((android.widget.Button) custom1.getChildAt(39)).getText().toString());

		watchMessageViews();
		// The third default button sends "Hello!" and closes the input view at once, before any
		// looper time passes.
		defaults.getChildAt(2).performClick();
		assertFalse(ChaoSDK.isCHAOInputViewBeingPresented(game));
		// Five seconds of looper time let the message view appear and finish its animation, so it
		// is counted in both shown and removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(asList("Hello!"), shown);
		assertEquals(1, removed);
		// A send to friends is posted with "all" in the to field instead of a list of IDs.
		assertEquals(asList(me, "Hello!", "all"), asList(waitForPosts(1)));
		// Waits until the ninth friend, one beyond the thumbnail limit, receives the message; the
		// loop runs over a copy so events added meanwhile don't disturb it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (JSONObject event : new ArrayList<JSONObject>(friends.get(8).events))
					if (event.getInt("type") == 1 && event.getString("msg").equals("Hello!"))
						return true;
				return false;
			}
		});

		// Reopening the view lists the text just sent first in the history tab.
		ChaoSDK.presentCHAOInputViewForFriends(game);
		LinearLayout history = (LinearLayout) find(content(), "ll_input_view_history");
		assertEquals("Hello!", ((android.widget.Button) history.getChildAt(0)).getText().toString());
	}

	@Test
	public void theInputViewIsLockedForAGuestToFriendsAnEmptySessionAndNoReceiver() throws Exception {
		loginAsGuest();
		// A guest's session input view is titled "Tweet:" and keeps tab 1 enabled.
		ChaoSDK.presentCHAOInputViewForCurrentSession(game);
		assertEquals("Tweet:", text(content(), "tv_input_view_title"));
		assertTrue(((android.widget.TabHost) find(content(), "tab_host")).getTabWidget().getChildAt(1).isEnabled());
		ChaoSDK.dismissCHAOInputViewAnimated(game, false);
		// Each case pairs the second argument of presentCHAOInputViewForUsers with the string
		// resource tv_tab1 shows when the view is locked; case 2 passes an empty user list and the
		// others pass null.
		String[][] cases = { { "2", "lets_register_to_send_a_message_to_friends" }, { "3", "there_are_no_users_have_joined_the_same_room" },
				{ "4", "destination_is_not_specified" } };
		for (String[] locked : cases) {
			sdk().presentCHAOInputViewForUsers(locked[0].equals("2") ? new ArrayList<CHAOUser>() : null, Integer.parseInt(locked[0]));
			assertEquals(game.getString(ChaoSDK.getIdentifier(locked[1], "string")), text(content(), "tv_tab1"));
			TabWidget tabs = ((android.widget.TabHost) find(content(), "tab_host")).getTabWidget();
			// In every locked case tabs 1 to 5 are disabled and tab 6 stays enabled; clicking tab
			// 6 dismisses the view.
			for (int tab = 1; tab <= 5; tab++)
				assertFalse(tabs.getChildAt(tab).isEnabled());
			assertTrue(tabs.getChildAt(6).isEnabled());
			// The login button is hidden with INVISIBLE in case 4 and visible in cases 2 and 3.
			assertEquals(locked[0].equals("4") ? View.INVISIBLE : View.VISIBLE, find(content(), "btn_tab1_login").getVisibility());
			tabs.getChildAt(6).performClick();
			assertFalse(ChaoSDK.isCHAOInputViewBeingPresented(game));
		}
	}

	@Test
	public void sendingCutsTheTextAndAddressesEachDestination() throws Exception {
		String me = loginAsRegisteredUser();
		Peer friend = new Peer("Friend"), member = new Peer("Member");
		friend.befriendLoginUser();
		reinitialize();
		// 75 characters: a session send with no session shows them all locally, while a send to
		// friends is cut to 60.
		String text75 = "x".repeat(75);

		watchMessageViews();
		// With no joined session the text is shown locally and nothing is posted, since the first
		// post awaited below is the one to friends.
		ChaoSDK.sendCHAOMessageForCurrentSession(game, text75);
		idle();
		assertEquals(asList(text75), shown);

		ChaoSDK.sendCHAOMessageForFriends(game, text75);
		assertEquals(asList(me, "x".repeat(60), "all"), asList(waitForPosts(1)));
		ChaoSDK.sendCHAOMessageForUser(game, friend.seqID, "Hi");
		// A single receiver is addressed as its sequence ID followed by a comma.
		assertEquals(asList(me, "Hi", friend.seqID + ","), asList(waitForPosts(2)));
		// An unknown user ID posts nothing: the next post awaited is number 3, and waitForPosts
		// asserts the exact count.
		ChaoSDK.sendCHAOMessageForUser(game, "999999", "Hi");
		ChaoSDK.presentCHAOInputViewForUser(game, friend.seqID);
		assertEquals(1, ((LinearLayout) find(content(), "ll_input_view_thumbnail_space")).getChildCount());
		((LinearLayout) find(content(), "ll_input_view_default")).getChildAt(0).performClick();
		assertEquals(asList(me, sdk().modelContext.defaultMessageTexts.get(0), friend.seqID + ","), asList(waitForPosts(3)));

		// The session is created on the server with the login user's token, and the peer joins
		// before the SDK does, so the SDK finds a member when it joins.
		String session = call(myToken(), "/session/create", "app_access_key", "key").getString("session_id");
		member.call("/session/join", "session_id", session);
		ChaoSDK.joinSessionWithID(game, session);
		waitToHear("FinishJoiningSession(" + session + ")");
		ChaoSDK.presentCHAOInputViewForCurrentSession(game);
		assertEquals("Members of the room:", text(content(), "tv_input_view_title"));
		ChaoSDK.dismissCHAOInputViewAnimated(game, false);
		ChaoSDK.sendCHAOMessageForCurrentSession(game, "Room");
		// A session send is addressed to the other member alone; the sender is not in the to
		// field.
		assertEquals(asList(me, "Room", member.seqID + ","), asList(waitForPosts(4)));
	}

	@Test
	public void theChatInputViewSendsItsTextToTheSession() throws Exception {
		String me = loginAsGuest();
		Peer member = new Peer("Member");
		String session = call(myToken(), "/session/create", "app_access_key", "key").getString("session_id");
		member.call("/session/join", "session_id", session);
		ChaoSDK.joinSessionWithID(game, session);
		waitToHear("FinishJoiningSession(" + session + ")");

		watchMessageViews();
		ChaoSDK.presentCHAOChatInputViewForCurrentSession(game);
		// Sending with an empty field closes the chat view, and after a second of looper time no
		// message view has appeared.
		find(content(), "btn_send_msg_send").performClick();
		assertFalse(ChaoSDK.isCHAOChatInputViewBeingPresented(game));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown.isEmpty());

		ChaoSDK.presentCHAOChatInputViewForCurrentSession(game);
		((EditText) find(content(), "et_send_msg")).setText("Let's go");
		find(content(), "btn_send_msg_send").performClick();
		// 600 ms of looper time lets the send go out before the server's posts are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(asList(me, "Let's go", member.seqID + ","), asList(waitForPosts(1)));
	}

	@Test
	public void aMessageFromAnotherUserArrivesThroughTheStream() throws Exception {
		String me = loginAsGuest();
		Peer friend = new Peer("Sender");
		friend.befriendLoginUser();
		reinitialize();
		watchMessageViews();
		// The friend posts straight to the server with this user as receiver; the message reaches
		// the SDK through the stream and shows as a message view, which is why the test waits.
		friend.call("/chao/post", "msg", "Ciao!", "to", me + ",");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.size() == 1;
			}
		});
		assertEquals(asList("Ciao!"), shown);
	}

	@Test
	public void sessionsAreCreatedJoinedUpdatedAndLeft() throws Exception {
		loginAsGuest();
		ChaoSDK.createSessionWithAccessKey(game, "key");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard.get(heard.size() - 1).startsWith("FinishCreatingSession(");
			}
		});
		// Takes the session ID from the last heard callback, for example
		// "FinishCreatingSession(abc)" gives "abc", by keeping the text between the parentheses.
		String session = heard.get(heard.size() - 1).replaceAll(".*\\((.*)\\)", "$1");
		// A session created without a user limit is recorded by the server with 8.
		assertEquals(8, server.maxUsers(session));

		heard.clear();
		// An empty ID fails synchronously: the failure is heard right after the call, with no
		// wait.
		ChaoSDK.joinSessionWithID(game, "");
		assertEquals(asList("FailJoiningSession(,null)"), heard);
		ChaoSDK.joinSessionWithID(game, session);
		waitToHear("FinishJoiningSession(" + session + ")");
		// A join reports UpdateCurrentSession before FinishJoiningSession.
		assertEquals(asList("FailJoiningSession(,null)", "UpdateCurrentSession(" + session + ")", "FinishJoiningSession(" + session + ")"), heard);
		assertEquals(session, ChaoSDK.currentSessionID(game));

		final Peer member = new Peer("Member");
		member.call("/session/join", "session_id", session);
		// usersInCurrentSession holds the other members, so a size of 1 means the login user is
		// not listed in it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sdk().modelContext.usersInCurrentSession.size() == 1;
			}
		});
		assertEquals(member.seqID, sdk().modelContext.usersInCurrentSession.get(0).sequenceID);
		member.call("/session/leave", "session_id", session);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sdk().modelContext.usersInCurrentSession.isEmpty();
			}
		});

		heard.clear();
		ChaoSDK.leaveCurrentSession(game);
		waitToHear("UpdateCurrentSession(null)");
		// Leaving reports FinishLeavingSession first, then UpdateCurrentSession(null).
		assertEquals(asList("FinishLeavingSession()", "UpdateCurrentSession(null)"), heard);
		assertNull(ChaoSDK.currentSessionID(game));

		// After entering the background, create (with a limit of 4), join and leave each fail at
		// once with a null reason, in the order called.
		sdk().applicationDidEnterBackground();
		heard.clear();
		ChaoSDK.createSessionWithAccessKey(game, "key", 4);
		ChaoSDK.joinSessionWithID(game, session);
		ChaoSDK.leaveCurrentSession(game);
		assertEquals(asList("FailCreatingSession(null)", "FailJoiningSession(" + session + ",null)", "FailLeavingSession(null)"), heard);
	}

	@Test
	public void aFriendComesOnlineAndADroppedStreamIsReconnectedWhenTheServerAnswers() throws Exception {
		String me = loginAsGuest();
		final Peer friend = new Peer("Friend");
		friend.befriendLoginUser();
		reinitialize();
		// The friend starts offline in the model; going online reaches the SDK through the stream,
		// so the test waits for it.
		assertFalse(sdk().modelContext.friendUsers.get(0).isOnline);
		friend.goOnline();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sdk().modelContext.friendUsers.get(0).isOnline;
			}
		});

		heard.clear();
		// Dropping the stream sets the status offline; the reconnect has not happened after 19
		// seconds of looper time but does by 20.
		server.dropStreams(me);
		waitToHear("UpdateNetworkStatus(" + OFFLINE + ")");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertEquals(OFFLINE, ChaoSDK.currentNetworkStatus(game));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitToHear("UpdateNetworkStatus(" + ONLINE + ")");
		heard.clear();
		// Initializing while online reports FinishInitialize(ONLINE) synchronously.
		ChaoSDK.initializeSDK(game);
		assertEquals(asList("FinishInitialize(" + ONLINE + ")"), heard);

		// While the server is down, 41 seconds of retries bring no ONLINE; once it is back, 20
		// more seconds reconnect.
		server.stop();
		waitToHear("UpdateNetworkStatus(" + OFFLINE + ")");
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertFalse(heard.contains("UpdateNetworkStatus(" + ONLINE + ")"));
		assertEquals(OFFLINE, ChaoSDK.currentNetworkStatus(game));
		server.restart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitToHear("UpdateNetworkStatus(" + ONLINE + ")");
		heard.clear();
		server.stop();
		waitToHear("UpdateNetworkStatus(" + OFFLINE + ")");
		// Forcing a logout while offline stops the retries: 21 seconds pass without any callback
		// and the status becomes NotLoggedIn.
		ChaoSDK.forceLogout(game);
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(heard.isEmpty());
		assertEquals(ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn, ChaoSDK.currentNetworkStatus(game));
	}

	@Test
	public void soundsArePlayed() throws Exception {
		ChaoSDK.sharedInstance(game);
		// soundPool is a private static field read through reflection; sharedInstance is called
		// first so the SDK is set up before the pool is read.
		Field field = ChaoSDK.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		SoundPool pool = (SoundPool) field.get(null);
		ChaoSDK.playSound(ChaoSDK.CHAOSDKSoundShutter);
		ChaoSDK.playSound(ChaoSDK.CHAOSDKSoundShout);
		// The shadow pool records the raw resources played, matched here by their resource names.
		assertTrue(shadowOf(pool).wasResourcePlayed(ChaoSDK.getIdentifier("shutter", "raw")));
		assertTrue(shadowOf(pool).wasResourcePlayed(ChaoSDK.getIdentifier("shout", "raw")));
	}
}
