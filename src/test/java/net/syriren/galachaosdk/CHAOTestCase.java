/*
 * Before each test it starts a CHAOServer on a free port and points the chao.url system property
 * at it. It also builds a plain game activity, purges the SDK, and attaches a handler that appends
 * each callback to heard as a string. Tests drive the SDK and pump the main looper through waitFor
 * until an expected string is heard. They act as other players through Peer and call, which speak
 * the server's JSON API directly with a user's token. After each test the SDK is terminated before
 * the server stops.
 */
package net.syriren.galachaosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import chao.server.CHAOServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.syriren.galachaosdk.model.CHAOKeychain;

import net.syriren.galachaosdk.network.CHAOSDKHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import sns.server.TwitterServer;

/** ChaoSDK against the CHAO server stand-in on a free port, from a game's activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CHAOTestCase.RealTabHost.class, CHAOTestCase.RealTabSpec.class })
public abstract class CHAOTestCase {
	/** Robolectric's TabHost finds its tabs only in an Activity's own views: these run the real TabHost. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// With no methods of its own it lets the real TabSpec code run, like RealTabHost.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** twitter4j reads its settings once, so one Twitter stand-in serves every test. */
	protected static TwitterServer twitterServer;
	// Started anew for each test on a port the system picks.
	protected CHAOServer server;
	protected Activity game;
	// Holds callbacks in the order heard. Nothing here clears it, so tests clear it before waiting
	// for a string that may already be in it.
	protected final List<String> heard = new ArrayList<String>();
	/** The login user's mail address as the handler could read it when told of the login status last. */
	protected String mailAtLoginStatus;

	/** The game's handler: each callback as "name(arguments)". */
	protected final CHAOSDKHandler handler = new CHAOSDKHandler() {
		// Only the result is recorded, not the error text, so expected strings carry no error
		// message.
		public void CHAOSDKDidDismissLoginFormWithResult(int result, String error) { heard.add("DismissLoginForm(" + result + ")"); }
		public void CHAOSDKDidFailCreatingSessionWithError(String error) { heard.add("FailCreatingSession(" + error + ")"); }
		public void CHAOSDKDidFinishCreatingSession(String sessionID) { heard.add("FinishCreatingSession(" + sessionID + ")"); }
		public void CHAOSDKDidFailJoiningSession(String sessionID, String error) { heard.add("FailJoiningSession(" + sessionID + "," + error + ")"); }
		public void CHAOSDKDidFinishJoiningSession(String sessionID) { heard.add("FinishJoiningSession(" + sessionID + ")"); }
		public void CHAOSDKDidUpdateCurrentSession(String sessionID) { heard.add("UpdateCurrentSession(" + sessionID + ")"); }
		public void CHAOSDKDidFailLeavingSessionWithError(String error) { heard.add("FailLeavingSession(" + error + ")"); }
		public void CHAOSDKDidFinishLeavingSession() { heard.add("FinishLeavingSession()"); }
		public void CHAOSDKDidFailOAuthAuthenticationWithError(String error) { heard.add("FailOAuth(" + error + ")"); }
		public void CHAOSDKDidFinishOAuthAuthenticationWithHTTPResponse(int statusCode, String body) { heard.add("FinishOAuth(" + statusCode + ")"); }
		public void CHAOSDKDidFinishPhotoUploadWithURL(String url) { heard.add("FinishPhotoUpload(" + url + ")"); }
		public void CHAOSDKDidFailPhotoUploadWithError(String error) { heard.add("FailPhotoUpload(" + error + ")"); }
		// Tests wait on these exact strings, so any change of format here must match the strings
		// the tests build.
		public void CHAOSDKDidFinishInitializeWithNetworkStatus(int networkStatus) { heard.add("FinishInitialize(" + networkStatus + ")"); }
		public void CHAOSDKDidUpdateLoginStatus(int loginStatus, String sequenceID) {
			heard.add("UpdateLoginStatus(" + loginStatus + "," + sequenceID + ")");
			// Read inside the callback, so it holds the mail address at that moment, or null when
			// there is no login user.
			mailAtLoginStatus = sdk().modelContext.loginUser == null ? null : sdk().modelContext.loginUser.mailAddress;
		}
		public void CHAOSDKDidUpdateNetworkStatus(int networkStatus) { heard.add("UpdateNetworkStatus(" + networkStatus + ")"); }
		public void CHAOSDKDidUpdateUserProfile() { heard.add("UpdateUserProfile()"); }
	};

	@Before
	public void startServerAndGame() throws Exception {
		// Started only while the static field is null, and its settings are copied into system
		// properties before twitter4j can read them.
		if (twitterServer == null) {
			twitterServer = TwitterServer.start();
			for (Map.Entry<String, String> setting : twitterServer.settings().entrySet())
				System.setProperty(setting.getKey(), setting.getValue());
		}
		// Port 0 lets the system pick a free port; setting chao.url on every test also undoes a
		// test that changed it.
		server = CHAOServer.start(0);
		System.setProperty("chao.url", server.url());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Every test begins with the SDK purged of earlier state, and only then is this handler
		// attached.
		ChaoSDK.purgeAllCHAORelatedObjects(game, true, true);
		ChaoSDK.setHandler(game, handler);
	}

	@After
	public void stopServer() {
		// The SDK is terminated and the chat input dismissed without animation before the server
		// stops.
		ChaoSDK.sharedInstance(game).applicationWillTerminate();
		ChaoSDK.dismissCHAOChatInputViewAnimated(game, false);
		server.stop();
	}

	/** Runs the main thread's work until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one already true returns without idling. Otherwise
		// each round fails past the ten-second deadline, runs the main looper's pending work, and
		// sleeps 10 ms. A callback posted by SDK work therefore arrives through the idle call and
		// is seen on the next check.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Matches a whole string in heard; one heard earlier satisfies it at once, which is why
	// callers clear heard first.
	protected void waitToHear(final String callback) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard.contains(callback);
			}
		});
	}

	protected ChaoSDK sdk() {
		return ChaoSDK.sharedInstance(game);
	}

	protected static String myToken() {
		return CHAOKeychain.sharedKeychain().loginToken();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the latest alert dialog's button; the dialog answers on the main thread. */
	protected static void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the main looper's pending work so the dialog's answer has taken effect before the
		// caller checks anything.
		idle();
	}

	/** The game goes to the background and comes back: the SDK loads everything again. */
	protected void reinitialize() throws Exception {
		sdk().applicationDidEnterBackground();
		// Cleared after the background call, so only the foreground rerun's FinishInitialize ends
		// the wait.
		heard.clear();
		sdk().applicationWillEnterForeground();
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusOnline + ")");
	}

	/** Registers a mail address for the token's user, as that user's own game would. */
	protected void registerMail(String token, String mail) throws Exception {
		// The first call makes the server send an authorization mail, and the second enters that
		// mail's digits, so the order is fixed.
		call(token, "/profile/mail/update", "mail", mail, "password", "password1");
		call(token, "/profile/mail/authorize/enter", "auth_number", server.lastSentTo(mail).replaceAll("\\D", ""));
	}

	/** Initializes, logs in as a new guest and waits until the SDK is online. */
	protected String loginAsGuest() throws Exception {
		// Needs an SDK with no stored token, as after setup's purge; with a token, initialize
		// reports OFFLINE or ONLINE and this wait fails after ten seconds.
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn + ")");
		ChaoSDK.loginAsGuestUser(game);
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusOnline + ")");
		return ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID;
	}

	/** A request of the CHAO server's API, as a peer's game would make it; the answer's "status" is its HTTP status. */
	protected JSONObject call(String token, String path, String... keysAndValues) throws Exception {
		// Keys and values alternate, so ("uiid", "peer-Bob", "nickname", "Bob") sends both pairs
		// in one JSON object; an odd count throws on the last key.
		JSONObject params = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// Writing the body makes HttpURLConnection send a POST; the token goes in the
		// Authorization header only when given.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			connection.setRequestProperty("Authorization", "Token " + token);
		connection.getOutputStream().write(params.toString().getBytes("UTF-8"));
		int status = connection.getResponseCode();
		// Error statuses carry their body on the error stream. The \A delimiter reads the whole
		// stream as one token, and an empty body becomes {}.
		Scanner body = new Scanner(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		// The HTTP status is put under status, replacing any status field the body had.
		return new JSONObject(body.hasNext() ? body.next() : "{}").put("status", status);
	}

	/** Another player, with a game of their own. */
	protected class Peer {
		public final String token;
		public final String seqID;
		public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

		public Peer(String nickname) throws Exception {
			// Creates the peer's account with a uiid made from its nickname; the answer's token
			// and seq_id identify it from then on, and a missing field throws.
			JSONObject user = CHAOTestCase.this.call(null, "/users/create", "uiid", "peer-" + nickname, "nickname", nickname);
			token = user.getString("token");
			seqID = user.getString("seq_id");
		}

		public JSONObject call(String path, String... keysAndValues) throws Exception {
			return CHAOTestCase.this.call(token, path, keysAndValues);
		}

		/** Opens the peer's stream: the peer is online and keeps the events it hears. */
		public void goOnline() throws Exception {
			// getInputStream waits for the server's response on the caller's thread, before the
			// reader thread starts.
			final HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/stream").openConnection();
			connection.setRequestProperty("Authorization", "Token " + token);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			new Thread(new Runnable() {
				public void run() {
					try {
						// The list is synchronized because this thread adds while the test reads.
						// The thread ends silently when the stream closes or a line fails to
						// parse.
						for (String line; (line = reader.readLine()) != null;)
							if (line.length() > 0)
								events.add(new JSONObject(line));
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/** The peer asks the login user for friendship, and the login user accepts. */
		public void befriendLoginUser() throws Exception {
			// Needs a logged-in SDK user: the request names its sequence ID, and the acceptance is
			// sent with the keychain's login token.
			call("/friends/request", "seq_id", ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID);
			CHAOTestCase.this.call(CHAOKeychain.sharedKeychain().loginToken(), "/friends/pending/answer", "seq_id", seqID, "action", "accept");
		}
	}

	/** The activity the game (or the given activity) started last, created and shown. */
	protected static <T extends Activity> T started(Activity from, Class<T> type) {
		// Takes the next started intent from the activity's shadow, consuming it, checks its
		// class, and builds that activity with the intent so its extras arrive.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String text(View root, String id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	protected static View find(View root, String id) {
		// Views are looked up by resource name through ChaoSDK.getIdentifier, and a missing one
		// fails with its name as the message.
		View view = root.findViewById(ChaoSDK.getIdentifier(id, "id"));
		assertNotNull(id, view);
		return view;
	}
}
