/*
 * Robolectric tests that drive the SDK's menu, settings, profile editing, friend, request, search
 * and block screens and the profile popup against the test server kept by the base case, checking
 * both what the screens show and what the server recorded. Each test logs in as a guest, builds
 * relationships through direct server calls by peers, then calls reinitialize so the model reloads
 * before any screen is built. Helpers build list rows straight from the adapter, tap them as item
 * clicks, find the newest popup and reduce it to a status-and-buttons string, and wait until a
 * request path has been counted enough times. Request counts are never reset within a test, so
 * successive waits pass growing totals.
 */
package net.syriren.galachaosdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.model.CHAOModelContext;
import net.syriren.galachaosdk.ui.CHAOAuthorizeViewActivity;
import net.syriren.galachaosdk.ui.CHAOLoginViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuBlockListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendAcceptListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendSearchListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuProfileEditingTableViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuProfileInputViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuSettingTableViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuTableViewActivity;
import net.syriren.galachaosdk.ui.CHAOProfilePopupDialog;
import net.syriren.galachaosdk.ui.list.AmazingAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Menu, settings, profile, friends, requests, search, blocks, the popup, friend data. */
public class SocialTest extends CHAOTestCase {
	/**
	 * Looked up on every call, so assertions made after reinitialize read whatever context the SDK
	 * holds at that moment.
	 */
	CHAOModelContext model() {
		return sdk().modelContext;
	}

	/**
	 * Passing null as the convert view makes the adapter inflate a fresh row, so this works before
	 * the list has laid out children. The returned view is not the one on screen.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Uses the freshly built row as the clicked view with id 0, which reaches the list's item
	 * click listener the same way a real tap would.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, 0);
	}

	static ListView list(Activity screen, String id) {
		return (ListView) find(screen.getWindow().getDecorView(), id);
	}

	/** The profile popup shown last. */
	static CHAOProfilePopupDialog popupDialog() {
		// Walks the shown dialogs from the end so the newest popup wins when one test opens
		// several in a row. Returns null when none was shown, in which case popup() throws a
		// NullPointerException.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof CHAOProfilePopupDialog)
				return (CHAOProfilePopupDialog) shown.get(i);
		return null;
	}

	static View popup() {
		return popupDialog().getWindow().getDecorView();
	}

	/** The popup's status and its two buttons: text, and "+" when it acts or "-" when not, or "gone". */
	static String popupState() {
		View popup = popup();
		String state = text(popup, "tv_profile_popup_status");
		for (String id : new String[] { "btn_profile_popup1", "btn_profile_popup2" }) {
			Button button = (Button) find(popup, id);
			// Each button adds one segment. A visible "Block" button with a listener next to a
			// hidden second button gives "Online | Block+ | gone".
			state += " | " + (button.getVisibility() != View.VISIBLE ? "gone" : button.getText() + (button.hasOnClickListeners() ? "+" : "-"));
		}
		return state;
	}

	void click(View root, String id) {
		// Idling after the click runs the work posted to the main looper, so the next assertion
		// sees the screen after the click was handled.
		find(root, id).performClick();
		idle();
	}

	/** Waits until the server had the request so many times and its answer reached the screens. */
	void waitForServer(final String path, final int times) throws Exception {
		// Besides the count, the condition requires apiClient.isAlreadyRequested(0) to be false,
		// so a count already reached while the client still reports that flag keeps the wait
		// going. Counts are cumulative, so a third search waits for 3.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return countOf(path) >= times && !sdk().apiClient.isAlreadyRequested(0);
			}
		});
		// Runs the main-thread callbacks that the answer posted, so screens reflect it before the
		// caller asserts.
		idle();
	}

	int countOf(String path) {
		int n = 0;
		List<String> requests;
		// The copy is taken while holding the server's monitor and the loop runs over the copy, so
		// counting neither holds the lock nor walks the live list. Matching is exact, so the path
		// must be passed exactly as the server logs it, e.g. "/friends/request".
		synchronized (server) {
			requests = new ArrayList<String>(server.requests);
		}
		for (String request : requests)
			if (request.equals(path))
				n++;
		return n;
	}

	@Test
	public void theMenuCountsFriendsAndKeepsGuestsOutOfTheFriendRows() throws Exception {
		loginAsGuest();
		ChaoSDK.presentMenuViewController(game);
		// For a guest, asking for the menu lands on the profile editing screen instead.
		started(game, CHAOMenuProfileEditingTableViewActivity.class);

		CHAOMenuTableViewActivity menu = Robolectric.buildActivity(CHAOMenuTableViewActivity.class).setup().get();
		ListView rows = list(menu, "listView1");
		// The guest view has four rows and a visible notice. The first three rows start nothing,
		// and only the fourth opens settings.
		assertEquals(4, rows.getAdapter().getCount());
		assertTrue(find(menu.getWindow().getDecorView(), "chao_menu_table_view_tv").isShown());
		for (int position = 0; position < 3; position++) {
			tap(rows, position);
			assertNull(shadowOf(menu).getNextStartedActivity());
		}
		tap(rows, 3);
		CHAOMenuSettingTableViewActivity settings = started(menu, CHAOMenuSettingTableViewActivity.class);
		// In settings, row 1 does nothing for a guest, while row 0 opens profile editing.
		tap(list(settings, "listView1"), 1);
		assertNull(shadowOf(settings).getNextStartedActivity());
		tap(list(settings, "listView1"), 0);
		started(settings, CHAOMenuProfileEditingTableViewActivity.class);

		registerMail(myToken(), "me@example.com");
		new Peer("Alice").befriendLoginUser();
		// The mail registration and the new friendship happen on the server only, so the model
		// must reload before the menu is built again.
		reinitialize();
		ActivityController<CHAOMenuTableViewActivity> menuScreen = Robolectric.buildActivity(CHAOMenuTableViewActivity.class).setup();
		menu = menuScreen.get();
		rows = list(menu, "listView1");
		assertEquals("1 users", text(row(rows, 0), "list_complex_caption"));
		assertFalse(find(menu.getWindow().getDecorView(), "chao_menu_table_view_tv").isShown());
		// Once a mail address is registered, rows 0 to 2 open the friend list, the request list
		// and the search screen in that order.
		Class<?>[] screens = { CHAOMenuFriendListActivity.class, CHAOMenuFriendAcceptListActivity.class, CHAOMenuFriendSearchListActivity.class };
		for (int position = 0; position < 3; position++) {
			tap(rows, position);
			assertEquals(screens[position].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		settings = Robolectric.buildActivity(CHAOMenuSettingTableViewActivity.class).setup().get();
		tap(list(settings, "listView1"), 1);
		started(settings, CHAOMenuBlockListActivity.class);

		new Peer("Bert").befriendLoginUser();
		reinitialize();
		// Pausing and resuming the same controller keeps the earlier `rows` list. Reading
		// getChildAt(0) rather than a fresh row then proves the on-screen caption was refreshed on
		// resume.
		menuScreen.pause().resume();
		idle();
		assertEquals("2 users", text(rows.getChildAt(0), "list_complex_caption"));
	}

	@Test
	public void bioAndSearchOptOutAreSentWhenTheScreenStopsOnlyIfChanged() throws Exception {
		loginAsGuest();
		registerMail(myToken(), "me@example.com");
		reinitialize();
		ActivityController<CHAOMenuProfileEditingTableViewActivity> screen = Robolectric.buildActivity(CHAOMenuProfileEditingTableViewActivity.class)
				.setup();
		// Stopping with nothing edited must send no profile update.
		screen.pause().stop();
		idle();
		assertFalse(server.requests.contains("/profile/update"));

		screen = Robolectric.buildActivity(CHAOMenuProfileEditingTableViewActivity.class).setup();
		View view = screen.get().getWindow().getDecorView();
		// A registered user gets five profile rows, against three for a guest, and row 4 holds the
		// search opt-out checkbox.
		assertEquals(5, list(screen.get(), "lv_profile").getAdapter().getCount());
		((EditText) find(view, "et_profile_status")).setText("Hello there");
		View switchRow = row(list(screen.get(), "lv_profile"), 4);
		((android.widget.CheckBox) find(switchRow, "checkBoxSearch")).setChecked(true);
		// Changes are only sent when the screen stops. The model, and the server's user record,
		// carry both the new bio and the opt-out afterwards.
		screen.pause().stop();
		waitToHear("UpdateUserProfile()");
		assertEquals("Hello there", model().loginUser.bio);
		assertTrue(model().loginUser.searchOptOut);
		assertTrue(server.user(model().loginUser.sequenceID).searchOptOut);

		// Clearing what was heard makes the next waitToHear wait for a new callback rather than
		// match the one already received.
		heard.clear();
		screen = Robolectric.buildActivity(CHAOMenuProfileEditingTableViewActivity.class).setup();
		ListView profileRows = list(screen.get(), "lv_profile");
		((android.widget.CheckBox) find(row(profileRows, 4), "checkBoxSearch")).setChecked(false);
		row(profileRows, 4);
		screen.pause().stop();
		waitToHear("UpdateUserProfile()");
		assertFalse(server.user(model().loginUser.sequenceID).searchOptOut);
	}

	/**
	 * The tests use type 0 for nickname, 1 for phone, 2 for mail and 3 for password.
	 */
	CHAOMenuProfileInputViewActivity input(int type) {
		return Robolectric.buildActivity(CHAOMenuProfileInputViewActivity.class, new Intent().putExtra("updateProfileType", type)).setup().get();
	}

	/** Enters the number the server sent to the address on the authorize screen that the input screen opened. */
	void authorize(Activity input, String address) throws Exception {
		// The input screen starts the authorize screen only after its request is answered, so
		// polling for a started activity avoids racing it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(input).peekNextStartedActivity() != null;
			}
		});
		CHAOAuthorizeViewActivity authorize = started(input, CHAOAuthorizeViewActivity.class);
		View view = authorize.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText(server.lastSentTo(address).replaceAll("\\D", ""));
		click(view, "chao_auth_send");
	}

	@Test
	public void nicknameMailPhoneAndPasswordAreUpdated() throws Exception {
		final String me = loginAsGuest();
		CHAOMenuProfileEditingTableViewActivity profile = Robolectric.buildActivity(CHAOMenuProfileEditingTableViewActivity.class).setup().get();
		assertEquals(3, list(profile, "lv_profile").getAdapter().getCount());
		CHAOMenuProfileInputViewActivity nickname = input(0);
		View view = nickname.getWindow().getDecorView();
		// A guest's nickname starts as "Guest" followed by the id returned at login.
		assertEquals("Guest" + me, text(view, "firstTextField"));
		// Saving an unchanged nickname only closes the screen.
		click(view, "chao_profile_save");
		assertTrue(nickname.isFinishing());
		nickname = input(0);
		view = nickname.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText("");
		click(view, "chao_profile_save");
		assertFalse(server.requests.contains("/profile/update"));
		((EditText) find(view, "firstTextField")).setText("Zed");
		click(view, "chao_profile_save");
		waitToHear("UpdateUserProfile()");
		assertEquals("Zed", model().loginUser.nickname);
		assertEquals("Zed", server.user(me).nickname);

		CHAOMenuProfileInputViewActivity mail = input(2);
		view = mail.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText("zed@example.com");
		((EditText) find(view, "secondTextField")).setText("password1");
		// A mail change takes an address and a password, then an authorization number.
		click(view, "chao_profile_save");
		authorize(mail, "zed@example.com");
		// The next screen is expected on the application rather than on the input screen, so that
		// is where the wait looks.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game.getApplication()).peekNextStartedActivity() != null;
			}
		});
		started(game, CHAOMenuProfileEditingTableViewActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "zed@example.com".equals(model().loginUser.mailAddress);
			}
		});
		// A confirmed mail raises the privilege to 2, and the login-status callback reports the
		// new address.
		assertEquals(2, model().loginUser.userPrivilege);
		assertEquals("zed@example.com", mailAtLoginStatus);

		CHAOMenuProfileInputViewActivity phone = input(1);
		view = phone.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText("08011112222");
		click(view, "chao_profile_save");
		authorize(phone, "08011112222");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "08011112222".equals(model().loginUser.telephoneNumber);
			}
		});
		// A confirmed phone number then raises the privilege to 3, both locally and on the server.
		assertEquals(3, model().loginUser.userPrivilege);
		assertEquals(3, server.user(me).privilege);
		// Reopened, the phone input is prefilled with the stored number, and saving it unchanged
		// only finishes the screen.
		phone = input(1);
		assertEquals("08011112222", text(phone.getWindow().getDecorView(), "firstTextField"));
		click(phone.getWindow().getDecorView(), "chao_profile_save");
		assertTrue(phone.isFinishing());

		CHAOMenuProfileInputViewActivity password = input(3);
		view = password.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText("password1");
		((EditText) find(view, "secondTextField")).setText("password2");
		click(view, "chao_profile_save");
		// A password change sends no authorize step, so the test waits for the server's stored
		// password itself.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "password2".equals(server.user(me).password);
			}
		});
	}

	@Test
	public void aPhoneNumberThatAnotherUserHoldsLogsOutToTheLoginForm() throws Exception {
		Peer holder = new Peer("Holder");
		// The holder confirms the number through the same two server calls the screens use, so the
		// number is already taken when the guest enters it.
		holder.call("/profile/tel/update", "tel", "07033334444");
		holder.call("/profile/tel/authorize/enter", "auth_number", server.lastSentTo("07033334444").replaceAll("\\D", ""));
		loginAsGuest();
		CHAOMenuProfileInputViewActivity phone = input(1);
		View view = phone.getWindow().getDecorView();
		((EditText) find(view, "firstTextField")).setText("07033334444");
		click(view, "chao_profile_save");
		authorize(phone, "07033334444");
		// Taking a number that another user holds clears the stored login token. It then shows an
		// alert, leaves the SDK not logged in and starts the login screen from the application.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !CHAOKeychain.sharedKeychain().hasLoginToken();
			}
		});
		assertEquals(game.getString(ChaoSDK.getIdentifier("registered_phone_number_please_login_again", "string")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ChaoSDK.CHAOSDKNetworkStatusNotLoggedIn, ChaoSDK.currentNetworkStatus(game));
		assertEquals(CHAOLoginViewActivity.class.getName(), shadowOf(game.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFirstThumbnailIsPickedCroppedUploadedAndShown() throws Exception {
		final String me = loginAsGuest();
		registerMail(myToken(), "me@example.com");
		reinitialize();
		final CHAOMenuProfileEditingTableViewActivity screen = Robolectric.buildActivity(CHAOMenuProfileEditingTableViewActivity.class).setup().get();
		// The screen fetches the current thumbnail image on start. Waiting for that request first
		// keeps it from overlapping the upload below.
		waitForServer("/images/thumbnail-" + me + ".jpg", 1);
		click(screen.getWindow().getDecorView(), "iv_profile_person");
		// Item 0 of the picture chooser starts a gallery pick, and a picked content URI leads to a
		// crop request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra("output");
		// A 37 by 23 image is written where the crop intent asked for output. The size check below
		// then proves the screen reads that file rather than the result's extras.
		ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));
		waitToHear("UpdateUserProfile()");
		assertEquals("Updated the picture.", text(ShadowToast.getLatestToast().getView(), "tv_toast_title"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable shown = ((ImageView) find(screen.getWindow().getDecorView(), "iv_profile_person")).getDrawable();
				Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
				return bitmap != null && bitmap.getWidth() == 37 && bitmap.getHeight() == 23;
			}
		});
		// A second crop result with no data still uploads, which makes the thumbnail update count
		// reach 2.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		waitForServer("/profile/thumbnail/update", 2);
	}

	@Test
	public void theFriendListHasFourSectionsAndOpensThePopup() throws Exception {
		String me = loginAsGuest();
		Peer alice = new Peer("Alice"), bob = new Peer("Bob"), carol = new Peer("Carol");
		alice.befriendLoginUser();
		bob.befriendLoginUser();
		alice.goOnline();
		// The login user creates and joins a session that Carol also joins, which places Carol
		// under "Played together recently" rather than among friends.
		String session = call(myToken(), "/session/create", "app_access_key", "key").getString("session_id");
		call(myToken(), "/session/join", "session_id", session);
		carol.call("/session/join", "session_id", session);
		reinitialize();
		CHAOMenuFriendListActivity screen = Robolectric.buildActivity(CHAOMenuFriendListActivity.class).setup().get();
		ListView rows = list(screen, "lsComposer");
		AmazingAdapter sections = (AmazingAdapter) rows.getAdapter();
		assertArrayEquals(new Object[] { "You", "Online", "Offline", "Played together recently" }, sections.getSections());
		String[] nicknames = { "Guest" + me, "Alice", "Bob", "Carol" };
		// With one user per section, rows 0 to 3 line up with the four sections in order, and each
		// row must show its header.
		for (int position = 0; position < 4; position++) {
			assertEquals(nicknames[position], text(row(rows, position), "bodyText"));
			assertTrue(find(row(rows, position), "header").isShown() || find(row(rows, position), "header").getVisibility() == View.VISIBLE);
		}
		tap(rows, 1);
		assertEquals("Alice", text(popup(), "tv_profile_popup_nickname"));
		// An online friend can be blocked and greeted, so both buttons act.
		assertEquals("Online | Block+ | Greet+", popupState());
	}

	@Test
	public void friendRequestsAreAcceptedOrIgnoredInThePopup() throws Exception {
		loginAsGuest();
		Peer dan = new Peer("Dan"), erin = new Peer("Erin");
		dan.call("/friends/request", "seq_id", model().loginUser.sequenceID);
		erin.call("/friends/request", "seq_id", model().loginUser.sequenceID);
		reinitialize();
		// The request count comes from the model after reinitialize and counts both pending
		// requests.
		assertEquals(2, ChaoSDK.currentFriendRequestCount(game));
		CHAOMenuFriendAcceptListActivity screen = Robolectric.buildActivity(CHAOMenuFriendAcceptListActivity.class).setup().get();
		ListView rows = list(screen, "lsComposer");
		assertEquals(2, rows.getAdapter().getCount());

		tap(rows, 0);
		assertEquals("Sent you a friend request | Ignore+ | Approve+", popupState());
		// Button 2 approves. The popup then shows the sender as an offline friend whose greet
		// button does not act.
		click(popup(), "btn_profile_popup2");
		waitForServer("/friends/pending/answer", 1);
		assertEquals("Offline | Block+ | Greet-", popupState());
		// Dismissing the popup refreshes the list, leaving the other request.
		popupDialog().dismiss();
		idle();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(dan.seqID, call(myToken(), "/friends").getJSONArray("friends").getJSONObject(0).getString("seq_id"));

		tap(rows, 0);
		// Button 1 ignores, but only after a confirmation alert is accepted, which is what makes
		// the second answer request.
		click(popup(), "btn_profile_popup1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitForServer("/friends/pending/answer", 2);
		popupDialog().dismiss();
		idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals("There are no friend requests.", text(screen.getWindow().getDecorView(), "textViewDesc"));
		assertEquals(0, ChaoSDK.currentFriendRequestCount(game));
	}

	@Test
	public void peopleAreFoundByNicknameAndIdAndAskedForFriendship() throws Exception {
		loginAsGuest();
		registerMail(myToken(), "me@example.com");
		reinitialize();
		Peer frank = new Peer("Frank");
		registerMail(frank.token, "frank@example.com");
		new Peer("Franz");
		CHAOMenuFriendSearchListActivity screen = Robolectric.buildActivity(CHAOMenuFriendSearchListActivity.class).setup().get();
		View view = screen.getWindow().getDecorView();
		ListView rows = list(screen, "lsComposer");

		((EditText) find(view, "editTextSearch")).setText("nobody");
		// A search with no match still fills one row that carries the message.
		click(view, "buttonSearch");
		waitForServer("/people/search", 1);
		assertEquals("No user matched.", text(row(rows, 0), "bodyText"));

		((EditText) find(view, "editTextSearch")).setText("fra");
		click(view, "buttonSearch");
		waitForServer("/people/search", 2);
		// "fra" matches both Frank and Franz, and Franz comes second.
		assertEquals(2, rows.getChildCount());
		assertEquals("Franz", text(rows.getChildAt(1), "bodyText"));

		// In id mode the field takes a sequence id and matches only that user.
		click(view, "buttonID");
		((EditText) find(view, "editTextSearch")).setText(frank.seqID);
		click(view, "buttonSearch");
		waitForServer("/people/search", 3);
		assertEquals(1, rows.getChildCount());
		assertEquals("Frank", text(rows.getChildAt(0), "bodyText"));
		// The test switches back to name mode before tapping the result.
		click(view, "buttonName");
		tap(rows, 0);
		// For a user with no relationship the status is empty, and a registered login user's
		// request button acts.
		assertEquals(" | Become friends+ | gone", popupState());
		click(popup(), "btn_profile_popup1");
		waitForServer("/friends/request", 1);
		assertEquals("Sent a friend request.", ShadowToast.getTextOfLatestToast());
		assertEquals(model().loginUser.sequenceID, frank.call("/friends/pending").getJSONArray("requests").getJSONObject(0).getString("seq_id"));
	}

	@Test
	public void aFriendIsBlockedAndUnblockedFromThePopupAndTheBlockList() throws Exception {
		loginAsGuest();
		Peer george = new Peer("George");
		george.befriendLoginUser();
		reinitialize();
		ChaoSDK.presentCHAOProfileViewForUser(game, george.seqID);
		// Button 1 blocks an existing friend after the confirmation alert is accepted, and the
		// popup then offers only Unblock.
		click(popup(), "btn_profile_popup1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForServer("/friends/block", 1);
		assertEquals("Blocking | Unblock+ | gone", popupState());
		popupDialog().dismiss();

		CHAOMenuBlockListActivity blocks = Robolectric.buildActivity(CHAOMenuBlockListActivity.class).setup().get();
		ListView rows = list(blocks, "lsComposer");
		assertEquals("George", text(row(rows, 0), "bodyText"));
		tap(rows, 0);
		// Unblocking from the block list asks for no confirmation, and once the popup is dismissed
		// the list shows its empty message.
		click(popup(), "btn_profile_popup1");
		waitForServer("/friends/unblock", 1);
		popupDialog().dismiss();
		idle();
		assertEquals("There are no blocked users.", text(blocks.getWindow().getDecorView(), "textViewDesc"));
		assertEquals(0, call(myToken(), "/friends").getJSONArray("blocked").length());
	}

	@Test
	public void thePopupShowsTheLoginUserAKnownUserAtOnceAndFetchesAnUnknownOne() throws Exception {
		loginAsGuest();
		ChaoSDK.presentCHAOProfileViewOfLoginUser(game);
		// The login user's own popup offers only profile editing, which opens the editing screen.
		assertEquals("You | Edit profile+ | gone", popupState());
		click(popup(), "btn_profile_popup1");
		started(game, CHAOMenuProfileEditingTableViewActivity.class);

		Peer stranger = new Peer("Stranger");
		ChaoSDK.presentCHAOProfileViewForUser(game, stranger.seqID);
		// An unknown user's popup opens at once with a placeholder and fills in the nickname when
		// the server answers.
		assertEquals("Getting information…", text(popup(), "tv_profile_popup_nickname"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(popup(), "tv_profile_popup_nickname").equals("Stranger");
			}
		});
	}

	@Test
	public void thePopupsButtonsFollowTheRelationshipAndThePrivileges() throws Exception {
		loginAsGuest();
		Peer friend = new Peer("Friend"), played = new Peer("Played"), blocked = new Peer("Blocked");
		friend.befriendLoginUser();
		friend.goOnline();
		String session = call(myToken(), "/session/create", "app_access_key", "key").getString("session_id");
		call(myToken(), "/session/join", "session_id", session);
		played.call("/session/join", "session_id", session);
		call(myToken(), "/friends/block", "seq_id", blocked.seqID);
		reinitialize();
		// As a guest, the recently played user's buttons show but do not act, while the friend and
		// the blocked user keep working buttons.
		String[][] guestSees = { { friend.seqID, "Online | Block+ | Greet+" }, { played.seqID, "Played with recently | Block- | Become friends-" },
				{ blocked.seqID, "Blocking | Unblock+ | gone" } };
		for (String[] expected : guestSees) {
			ChaoSDK.presentCHAOProfileViewForUser(game, expected[0]);
			assertEquals(expected[1], popupState());
		}
		Peer stranger = new Peer("Stranger");
		// A user missing from the model yields 6 here, and the stranger's popup then offers an
		// inactive request button.
		assertEquals(6, model().relationshipBetweenUser(null));
		ChaoSDK.presentCHAOProfileViewForUser(game, stranger.seqID);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(popup(), "tv_profile_popup_nickname").equals("Stranger");
			}
		});
		assertEquals(" | Become friends- | gone", popupState());

		// After both sides register mail and the model reloads, the same recently played user gets
		// working Block and Become friends buttons.
		registerMail(myToken(), "me@example.com");
		registerMail(played.token, "played@example.com");
		reinitialize();
		ChaoSDK.presentCHAOProfileViewForUser(game, played.seqID);
		assertEquals("Played with recently | Block+ | Become friends+", popupState());
		// The lookups by relationship value return the friend for 5 and the played user for 4.
		// Value 3 returns both, and 3 with true returns only the friend.
		assertEquals(asList(friend.seqID), ids(model().usersWithRelationship(5)));
		assertEquals(asList(played.seqID), ids(model().usersWithRelationship(4)));
		assertEquals(asList(friend.seqID, played.seqID), ids(model().usersWithRelationship(3)));
		assertEquals(asList(friend.seqID), ids(model().usersWithRelationship(3, true)));
	}

	/**
	 * Keeps the list order, so comparisons with asList also check order.
	 */
	static ArrayList<String> ids(ArrayList<net.syriren.galachaosdk.model.CHAOUser> users) {
		ArrayList<String> ids = new ArrayList<String>();
		for (net.syriren.galachaosdk.model.CHAOUser user : users)
			ids.add(user.sequenceID);
		return ids;
	}

	@Test
	public void theGameGetsTheFriendsAndTheRequestCount() throws Exception {
		// Before any login the friend list is empty.
		assertEquals(0, ChaoSDK.friendList(game).size());
		loginAsGuest();
		Peer hana = new Peer("Hana"), ivan = new Peer("Ivan");
		hana.befriendLoginUser();
		// A pending request from Ivan is not a friend, so the list holds only Hana while the
		// request count is 1.
		ivan.call("/friends/request", "seq_id", model().loginUser.sequenceID);
		reinitialize();
		ArrayList<CHAOSDKUser> friends = ChaoSDK.friendList(game);
		assertEquals(1, friends.size());
		assertEquals("Hana", friends.get(0).nickname);
		// In the JSON form, user_id is the sequence id parsed into a number, and nickname is the
		// only other field.
		assertEquals(new JSONObject().put("friends", new org.json.JSONArray().put(new JSONObject().put("user_id", Long.parseLong(hana.seqID))
				.put("nickname", "Hana"))).toString(), ChaoSDK.JSONFriendList(game));
		assertEquals(1, ChaoSDK.currentFriendRequestCount(game));
	}
}
