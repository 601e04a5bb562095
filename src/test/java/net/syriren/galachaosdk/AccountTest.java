/*
 * Exercises ChaoSDK's account flows from a game activity. Each test calls the SDK's static entry
 * points and waits until the handler's callbacks appear in heard as strings such as
 * FinishInitialize(n). It then checks the keychain, the login user in modelContext, toasts, and
 * form views found by resource name. Initializing without a login token ends NOT_LOGGED_IN. With a
 * token the SDK runs a chain of requests and ends ONLINE, or OFFLINE when they fail. Going to the
 * background and back reruns that chain, so tests clear heard in between to see only the new
 * callbacks.
 */
package net.syriren.galachaosdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.ui.CHAOLoginViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuSettingTableViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Initialize, guest login, the login and registration forms, logout and the lifecycle. */
public class AccountTest extends CHAOTestCase {
	/**
	 * Aliases the network status constants so expected callback strings can be built from them, as
	 * in FinishInitialize(ONLINE).
	 */
	static final int ONLINE = ChaoSDK.CHAOSDKNetworkStatusOnline, OFFLINE = ChaoSDK.CHAOSDKNetworkStatusOffline,
			NOT_LOGGED_IN = ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn;

	@Test
	public void guestLoginStoresTheTokenAndGoesOnline() throws Exception {
		String me = loginAsGuest();
		assertTrue(CHAOKeychain.sharedKeychain().hasLoginToken());
		// Initialize first reports no login and a logout status with an empty sequence ID; the
		// guest login then reports its ID before and after the online FinishInitialize.
		assertEquals(asList("FinishInitialize(" + NOT_LOGGED_IN + ")", "UpdateLoginStatus(" + ChaoSDK.CHAOSDKUserLoginStatusLogout + ",)",
				"UpdateLoginStatus(2," + me + ")", "FinishInitialize(" + ONLINE + ")", "UpdateLoginStatus(2," + me + ")"), heard);
		assertEquals(ChaoSDK.CHAOSDKUserLoginStatusLogin, ChaoSDK.currentLoginStatus(game));
	}

	@Test
	public void initializeWithATokenRunsTheChainAndWelcomesWithTheOnlineFriends() throws Exception {
		String me = loginAsGuest();
		Peer friend = new Peer("Alice");
		friend.befriendLoginUser();
		friend.goOnline();
		ChaoSDK.sharedInstance(game).applicationDidEnterBackground();
		// Cleared between background and foreground, so only the rerun's callbacks are compared.
		heard.clear();
		ChaoSDK.sharedInstance(game).applicationWillEnterForeground();
		waitToHear("FinishInitialize(" + ONLINE + ")");
		assertEquals(asList("FinishInitialize(" + ONLINE + ")", "UpdateLoginStatus(2," + me + ")"), heard);
		View toast = ShadowToast.getLatestToast().getView();
		// The welcome toast greets the guest by Guest plus the sequence ID; its second line is
		// hidden and the online-friend area shown, since Alice's stream is open.
		assertEquals("Guest" + me + " Ciao!", text(toast, "tv_toast_login1"));
		assertEquals(View.GONE, find(toast, "tv_toast_login2").getVisibility());
		assertEquals(View.VISIBLE, find(toast, "onlineFriendLayout").getVisibility());
		// The greedy pattern keeps only the last nickname in the JSON, so with Alice as the only
		// friend the list reduces to [Alice].
		assertEquals("[Alice]", ChaoSDK.JSONFriendList(game).replaceAll(".*\"nickname\":\"(\\w+)\".*", "[$1]"));
	}

	@Test
	public void withoutTheServerInitializeEndsNotLoggedInWithoutATokenAndOfflineWithOne() throws Exception {
		// Points the SDK at a local port where connecting fails, as the toast shows; the base
		// class sets chao.url again before the next test.
		System.setProperty("chao.url", "http://127.0.0.1:1");
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + NOT_LOGGED_IN + ")");
		assertEquals("Failed to communicate", text(ShadowToast.getLatestToast().getView(), "tv_toast_title"));
		// The same failure with a stored token ends OFFLINE instead, and the login status stays
		// NotLoggedIn.
		CHAOKeychain.sharedKeychain().storeLoginToken("stored");
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + OFFLINE + ")");
		assertEquals(ChaoSDK.CHAOSDKUserLoginStatusNotLoggedIn, ChaoSDK.currentLoginStatus(game));
	}

	@Test
	public void a401DuringTheChainLogsOut() throws Exception {
		loginAsGuest();
		ChaoSDK.sharedInstance(game).applicationDidEnterBackground();
		// Only the next /friends request answers 401, and it is reached during the rerun chain
		// started below.
		server.answerNext("/friends", 401, null, null);
		heard.clear();
		ChaoSDK.sharedInstance(game).applicationWillEnterForeground();
		waitToHear("FinishInitialize(" + OFFLINE + ")");
		// The 401 logs out, removing the token and the login user, while the chain still ends with
		// FinishInitialize(OFFLINE).
		assertFalse(CHAOKeychain.sharedKeychain().hasLoginToken());
		assertNull(ChaoSDK.sharedInstance(game).modelContext.loginUser);
		assertEquals(ChaoSDK.CHAOSDKUserLoginStatusLogout, ChaoSDK.currentLoginStatus(game));
		assertEquals("401 Authorization Required", text(ShadowToast.getLatestToast().getView(), "tv_toast_title"));
	}

	/**
	 * Waits for the not-logged-in status before presenting the form, then checks that the login
	 * activity was started and builds it from the started intent.
	 */
	CHAOLoginViewActivity openLoginForm(boolean registration) throws Exception {
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + NOT_LOGGED_IN + ")");
		if (registration)
			ChaoSDK.presentRegistrationFormWithOption(game, ChaoSDK.CHAOSDKLoginFormOptionNone);
		else
			ChaoSDK.presentLoginFormWithOption(game, ChaoSDK.CHAOSDKLoginFormOptionNone);
		return started(game, CHAOLoginViewActivity.class);
	}

	/**
	 * The window's decor view holds every view the form shows, so find can search all of them.
	 */
	static View content(CHAOLoginViewActivity form) {
		return form.getWindow().getDecorView();
	}

	static void type(View root, String id, String text) {
		((EditText) find(root, id)).setText(text);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mailLoginRefusesAMalformedAddressAndLogsInAUserWithMail() throws Exception {
		Peer registered = new Peer("Bob");
		// Bob gets a confirmed mail address through the server API before the form opens, so the
		// mail login has an account to find.
		registerMail(registered.token, "bob@example.com");
		View form = content(openLoginForm(false));
		assertEquals(View.VISIBLE, ((View) find(form, "btn_select_login_style_form_view_mail").getParent().getParent()).getVisibility());
		find(form, "btn_select_login_style_form_view_mail").performClick();
		// The malformed address is refused with the enter_the_correct_mail_address message, and no
		// token is stored.
		type(form, "et_login_mail_form_view_mail", "bob@example");
		type(form, "et_login_mail_form_view_pw", "password1");
		find(form, "btn_login_mail_form_view_login").performClick();
		assertEquals(game.getString(ChaoSDK.getIdentifier("enter_the_correct_mail_address", "string")),
				shadowOf(dialog()).getMessage().toString());
		assertFalse(CHAOKeychain.sharedKeychain().hasLoginToken());
		// Only the address is retyped; the password typed earlier is still in its field.
		type(form, "et_login_mail_form_view_mail", "bob@example.com");
		find(form, "btn_login_mail_form_view_login").performClick();
		waitToHear("FinishInitialize(" + ONLINE + ")");
		assertTrue(heard.contains("DismissLoginForm(" + ChaoSDK.CHAOSDKLoginFormResultLoggedIn + ")"));
		assertEquals(registered.seqID, ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID);
	}

	/**
	 * Picks the SMS style, enters the number and taps OK, which validates it and asks for
	 * confirmation in a dialog.
	 */
	void enterPhone(View form, String tel) {
		find(form, "btn_select_login_style_form_view_sms").performClick();
		type(form, "et_login_tel_form_view_tel", tel);
		find(form, "btn_login_tel_form_view_ok").performClick();
	}

	@Test
	public void smsLoginCreatesAUserWith201AndLogsTheSameNumberInWith200() throws Exception {
		CHAOLoginViewActivity activity = openLoginForm(false);
		final View form = content(activity);
		enterPhone(form, "090-1234-5678");
		// A number with hyphens is refused, and the dialog is dismissed before the digits-only
		// retry.
		assertEquals(game.getString(ChaoSDK.getIdentifier("enter_the_correct_phone_number", "string")), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		enterPhone(form, "09012345678");
		assertEquals("Send the authorization number to 09012345678?", shadowOf(dialog()).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(form, "et_authorize_form_view_receive").isShown();
			}
		});
		// Stripping every non-digit from the last message sent to this number leaves the
		// authorization number.
		type(form, "et_authorize_form_view_receive", server.lastSentTo("09012345678").replaceAll("\\D", ""));
		find(form, "btn_authorize_form_view_auth").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(form, "btn_create_user_form_view_create").isShown();
			}
		});
		// A new number stores a token at once, but the form stays open at user creation until a
		// nickname is given.
		assertTrue(CHAOKeychain.sharedKeychain().hasLoginToken());
		assertFalse(activity.isFinishing());
		type(form, "et_create_user_form_view_nickname", "Carol");
		find(form, "btn_create_user_form_view_create").performClick();
		// Creating finishes the activity at once, before the SDK reports ONLINE.
		assertTrue(activity.isFinishing());
		waitToHear("FinishInitialize(" + ONLINE + ")");
		String carol = ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID;
		assertEquals("Carol", server.user(carol).nickname);
		assertEquals(3, server.user(carol).privilege);
		assertEquals(200, ((HttpURLConnection) new URL(server.user(carol).thumbnailURL).openConnection()).getResponseCode());

		// After a forced logout the same number is entered again; heard is cleared so the later
		// wait needs a fresh ONLINE.
		ChaoSDK.forceLogout(game);
		heard.clear();
		ChaoSDK.presentLoginFormWithOption(game, ChaoSDK.CHAOSDKLoginFormOptionNone);
		CHAOLoginViewActivity second = started(game, CHAOLoginViewActivity.class);
		View again = content(second);
		enterPhone(again, "09012345678");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for the second message matters, since lastSentTo could otherwise still
				// return the first authorization number.
				return server.outbox.size() == 2;
			}
		});
		type(again, "et_authorize_form_view_receive", server.lastSentTo("09012345678").replaceAll("\\D", ""));
		find(again, "btn_authorize_form_view_auth").performClick();
		// A known number logs straight in without the creation form, and the activity finishes
		// only once the SDK is online.
		assertFalse(second.isFinishing());
		waitToHear("FinishInitialize(" + ONLINE + ")");
		assertTrue(second.isFinishing());
		assertEquals(carol, ChaoSDK.sharedInstance(game).modelContext.loginUser.sequenceID);
	}

	@Test
	public void combinedOptionsOpenTheMailFormWithoutCloseButtons() throws Exception {
		ChaoSDK.initializeSDK(game);
		waitToHear("FinishInitialize(" + NOT_LOGGED_IN + ")");
		// The options are combined with bitwise or: PreferMail opens the mail form directly,
		// skipping style selection, and CancelDisabled makes both close icons INVISIBLE rather
		// than GONE.
		ChaoSDK.presentLoginFormWithOption(game, ChaoSDK.CHAOSDKLoginFormOptionPreferMail | ChaoSDK.CHAOSDKLoginFormOptionCancelDisabled);
		View form = content(started(game, CHAOLoginViewActivity.class));
		assertTrue(find(form, "btn_login_mail_form_view_login").isShown());
		assertFalse(find(form, "btn_select_login_style_form_view_mail").isShown());
		assertEquals(View.INVISIBLE, find(form, "iv_login_mail_form_view_close").getVisibility());
		assertEquals(View.INVISIBLE, find(form, "iv_login_tel_form_view_close").getVisibility());
	}

	@Test
	public void passwordRecoveryHelpAndCancel() throws Exception {
		Peer registered = new Peer("Dan");
		registerMail(registered.token, "dan@example.com");
		CHAOLoginViewActivity activity = openLoginForm(false);
		View form = content(activity);
		find(form, "btn_select_login_style_form_view_mail").performClick();
		type(form, "et_login_mail_form_view_mail", "dan@example.com");
		// The help link opens password recovery with the typed address already filled in.
		find(form, "tv_login_mail_form_view_help").performClick();
		assertEquals("dan@example.com", text(form, "et_password_recovery_form_view_mail"));
		find(form, "btn_password_recovery_form_view_send").performClick();
		// The recovery answer arrives asynchronously, so the toast is polled until its title
		// confirms the mail was sent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null
						&& text(ShadowToast.getLatestToast().getView(), "tv_toast_title").equals("Sent a mail. Please check it.");
			}
		});
		assertTrue(server.lastSentTo("dan@example.com").startsWith("Your new CHAO password is "));

		find(form, "btn_login_mail_form_view_back").performClick();
		find(form, "tv_select_login_style_form_view_help").performClick();
		// The FAQ question is confirmed in a dialog, then opened as a view intent on the faqurl
		// string resource.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		Intent faq = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(game.getString(ChaoSDK.getIdentifier("faqurl", "string")), faq.getDataString());

		// Closing the selection screen finishes the activity and reports Cancelled as the last
		// callback.
		find(form, "iv_select_login_style_form_view_close").performClick();
		assertTrue(activity.isFinishing());
		assertEquals("DismissLoginForm(" + ChaoSDK.CHAOSDKLoginFormResultCancelled + ")", heard.get(heard.size() - 1));
	}

	@Test
	public void theRegistrationFormCreatesAGuestWithTheNickname() throws Exception {
		View form = content(openLoginForm(true));
		assertTrue(find(form, "btn_nickname_form_view_login").isShown());
		type(form, "et_nickname_form_view_nickname", "Eve");
		find(form, "btn_nickname_form_view_login").performClick();
		waitToHear("FinishInitialize(" + ONLINE + ")");
		assertTrue(heard.contains("DismissLoginForm(" + ChaoSDK.CHAOSDKLoginFormResultLoggedIn + ")"));
		assertEquals("Eve", ChaoSDK.sharedInstance(game).modelContext.loginUser.nickname);
	}

	@Test
	public void logoutStatusesLifecycleAndPurge() throws Exception {
		loginAsGuest();
		ChaoSDK sdk = ChaoSDK.sharedInstance(game);
		sdk.applicationDidEnterBackground();
		// Background reports OFFLINE at once, while foreground reaches ONLINE only after the
		// rerun, so that is polled.
		assertEquals(OFFLINE, ChaoSDK.currentNetworkStatus(game));
		sdk.applicationWillEnterForeground();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChaoSDK.currentNetworkStatus(game) == ONLINE;
			}
		});
		sdk.applicationWillTerminate();
		assertEquals(OFFLINE, ChaoSDK.currentNetworkStatus(game));
		sdk.applicationWillEnterForeground();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChaoSDK.currentNetworkStatus(game) == ONLINE;
			}
		});

		// The settings activity is built directly. Its list row at position 2, confirmed in a
		// dialog, logs out, reporting NOT_LOGGED_IN and then a logout status with an empty
		// sequence ID.
		CHAOMenuSettingTableViewActivity settings = org.robolectric.Robolectric.buildActivity(CHAOMenuSettingTableViewActivity.class).setup().get();
		android.widget.ListView rows = (android.widget.ListView) find(settings.getWindow().getDecorView(), "listView1");
		heard.clear();
		rows.performItemClick(null, 2, 2);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList("UpdateNetworkStatus(" + NOT_LOGGED_IN + ")", "UpdateLoginStatus(" + ChaoSDK.CHAOSDKUserLoginStatusLogout + ",)"), heard);
		assertNull(sdk.modelContext.loginUser);
		assertEquals(ChaoSDK.CHAOSDKUserLoginStatusLogout, ChaoSDK.currentLoginStatus(game));

		// Purging with both flags after a fresh guest login leaves the SDK not initialized and
		// logged out, and the keychain then answers a different UIID.
		loginAsGuest();
		String uiid = CHAOKeychain.sharedKeychain().UIID();
		ChaoSDK.purgeAllCHAORelatedObjects(game, true, true);
		assertEquals(ChaoSDK.CHAOSDKNetworkStatusNotInitialized, ChaoSDK.currentNetworkStatus(game));
		assertEquals(ChaoSDK.CHAOSDKUserLoginStatusLogout, ChaoSDK.currentLoginStatus(game));
		assertFalse(uiid.equals(CHAOKeychain.sharedKeychain().UIID()));
	}
}
