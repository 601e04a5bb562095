/*
 * Feeds status codes straight to the API client's default response handler and checks the title
 * and message of the toast that follows, and the network status the code leaves. Codes 0, 400,
 * 403, 404 and 502 keep the status online, 503 switches to maintenance and 500 to offline. 401,
 * 409 and 410 log the user out and drop the login token, so the test logs in again after each one.
 * A second test shows that a title and message sent by the server replace the default texts.
 */
package net.syriren.galachaosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.network.CHAOAPIResponseHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pop notification for API errors, and the status each code leads to. */
public class PopNotificationTest extends CHAOTestCase {
	void assertPopped(String title, String message) {
		// The latest toast's view holds the title and message text views.
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(title, text(toast, "tv_toast_title"));
		assertEquals(message, text(toast, "tv_toast_message"));
	}

	String string(String name) {
		// Resolves a string resource by name through the SDK's identifier lookup.
		return game.getString(ChaoSDK.getIdentifier(name, "string"));
	}

	@Test
	public void eachCodeHasItsTitleMessageAndStatus() throws Exception {
		loginAsGuest();
		CHAOAPIResponseHandler errors = ChaoSDK.sharedInstance(game).apiClient.defaultAPIResponseHandler;
		String[][] kept = { { "0", "Failed to communicate", "please_try_again_in_a_location_with_good_communication_situation" },
				{ "400", "400 Bad Access", "request_is_invalid" }, { "403", "403 Forbidden", "this_action_is_not_allowed" },
				{ "404", "404 Not Found", "requested_url_does_not_exist" }, { "502", "502 Server error", "problem_has_occurred_on_the_server_" } };
		for (String[] code : kept) {
			// Null title and message fall back to the texts the handler keeps for that code.
			errors.handleDefaultAPIResponseWithStatusCode(Integer.parseInt(code[0]), null, null);
			assertPopped(code[1], string(code[2]));
			assertEquals(ChaoSDK.CHAOSDKNetworkStatusOnline, ChaoSDK.currentNetworkStatus(game));
		}
		errors.handleDefaultAPIResponseWithStatusCode(503, null, null);
		assertPopped("503 Service Unavailable", string("currently_undergoing_maintenance"));
		assertEquals(ChaoSDK.CHAOSDKNetworkStatusMaintenance, ChaoSDK.currentNetworkStatus(game));
		// Empty strings also fall back to the default title and message.
		errors.handleDefaultAPIResponseWithStatusCode(500, "", "");
		assertPopped("500 Internal Server Error", string("problem_has_occurred_on_the_server_"));
		assertEquals(ChaoSDK.CHAOSDKNetworkStatusOffline, ChaoSDK.currentNetworkStatus(game));

		String[][] loggingOut = { { "401", "401 Authorization Required", "need_to_login" }, { "409", "409 Conflict", "this_account_will_be_logged_out" },
				{ "410", "410 Error", "can_not_use_chao_now" } };
		for (String[] code : loggingOut) {
			// Clearing heard makes the status update the first callback recorded for each code.
			heard.clear();
			errors.handleDefaultAPIResponseWithStatusCode(Integer.parseInt(code[0]), null, null);
			assertPopped(code[1], string(code[2]));
			assertEquals(ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn, ChaoSDK.currentNetworkStatus(game));
			assertFalse(CHAOKeychain.sharedKeychain().hasLoginToken());
			assertEquals("UpdateNetworkStatus(" + ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn + ")", heard.get(0));
			// Logs in again so the next code starts from a logged-in user.
			loginAsGuest();
		}
	}

	@Test
	public void theServersOwnTitleAndMessageWin() throws Exception {
		loginAsGuest();
		// Going to the background and back runs initialization again; the server answers its next
		// /profile request with 503 and its own title and message, which the toast shows, and
		// initialization finishes offline.
		ChaoSDK.sharedInstance(game).applicationDidEnterBackground();
		server.answerNext("/profile", 503, "Maintenance", "Back at noon");
		ChaoSDK.sharedInstance(game).applicationWillEnterForeground();
		waitToHear("FinishInitialize(" + ChaoSDK.CHAOSDKNetworkStatusOffline + ")");
		assertPopped("Maintenance", "Back at noon");
	}
}
