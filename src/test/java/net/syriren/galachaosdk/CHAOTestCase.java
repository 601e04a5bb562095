package net.syriren.galachaosdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import chao.server.CHAOServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.syriren.galachaosdk.network.CHAOSDKHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** ChaoSDK against the CHAO server stand-in on a free port, from a game's activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CHAOTestCase.RealTabHost.class, CHAOTestCase.RealTabSpec.class })
public abstract class CHAOTestCase {
	/** Robolectric's TabHost finds its tabs only in an Activity's own views: these run the real TabHost. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	protected CHAOServer server;
	protected Activity game;
	protected final List<String> heard = new ArrayList<String>();

	/** The game's handler: each callback as "name(arguments)". */
	protected final CHAOSDKHandler handler = new CHAOSDKHandler() {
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
		public void CHAOSDKDidFinishInitializeWithNetworkStatus(int networkStatus) { heard.add("FinishInitialize(" + networkStatus + ")"); }
		public void CHAOSDKDidUpdateLoginStatus(int loginStatus, String sequenceID) { heard.add("UpdateLoginStatus(" + loginStatus + "," + sequenceID + ")"); }
		public void CHAOSDKDidUpdateNetworkStatus(int networkStatus) { heard.add("UpdateNetworkStatus(" + networkStatus + ")"); }
		public void CHAOSDKDidUpdateUserProfile() { heard.add("UpdateUserProfile()"); }
	};

	@Before
	public void startServerAndGame() throws Exception {
		server = CHAOServer.start(0);
		System.setProperty("chao.url", server.url());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		ChaoSDK.purgeAllCHAORelatedObjects(game, true, true);
		ChaoSDK.setHandler(game, handler);
	}

	@After
	public void stopServer() {
		ChaoSDK.sharedInstance(game).applicationWillTerminate();
		ChaoSDK.dismissCHAOChatInputViewAnimated(game, false);
		server.stop();
	}

	/** Runs the main thread's work until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void waitToHear(final String callback) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard.contains(callback);
			}
		});
	}

	/** Initializes, logs in as a new guest and waits until the SDK is online. */
	protected String loginAsGuest() throws Exception {
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn + ")");
		ChaoSDK.loginAsGuestUser(game);
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusOnline + ")");
		return ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID;
	}

	protected static View find(View root, String id) {
		View view = root.findViewById(ChaoSDK.getIdentifier(id, "id"));
		assertNotNull(id, view);
		return view;
	}
}
