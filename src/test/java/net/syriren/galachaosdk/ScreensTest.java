/*
 * Opens each SDK screen under Robolectric, along with the profile popup dialog, the input and chat
 * input views, a message view, the toasts and the progress HUD. Every layout ID named is passed to
 * find on that screen's view tree. Beyond starting each screen with its extras and resolving those
 * IDs, the test asserts only a few counts and contexts. A guest login comes first, because the
 * profile, share and message screens use the login user.
 */
package net.syriren.galachaosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.ArrayList;

import net.syriren.galachaosdk.model.CHAOMessage;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.sns.TwitterInstance;
import net.syriren.galachaosdk.sns.WebViewActivity;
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
import net.syriren.galachaosdk.ui.CHAOProgressHUD;
import net.syriren.galachaosdk.ui.CHAOShareActivity;
import net.syriren.galachaosdk.ui.view.CHAOMessageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.RequestToken;

public class ScreensTest extends CHAOTestCase {
	/**
	 * setup() runs the activity through create, start, resume and visible before the IDs are
	 * looked up in its window's decor view.
	 */
	Activity open(Class<? extends Activity> screen, Intent intent, String... ids) {
		// setClass sets the target on the caller's intent and returns it, so callers pass a bare
		// Intent carrying only extras.
		Activity activity = Robolectric.buildActivity(screen, intent.setClass(game, screen)).setup().get();
		for (String id : ids)
			find(activity.getWindow().getDecorView(), id);
		return activity;
	}

	@Test
	public void everyScreenOpensWithItsViews() throws Exception {
		loginAsGuest();
		// The login user is the sender of the messages built for the share screen and the message
		// view below.
		CHAOUser me = ChaoSDK.sharedInstance(game).modelContext.loginUser;

		open(CHAOMenuTableViewActivity.class, new Intent(), "chao_menu_table_view_right_bar_btn_item", "listView1", "chao_menu_table_view_tv");
		open(CHAOMenuSettingTableViewActivity.class, new Intent(), "chao_menu_setting_view_right_bar_btn_item",
				"chao_menu_setting_view_left_bar_btn_item", "listView1", "list_complex_title", "list_complex_caption", "imageViewArrow",
				"checkBoxSearch");
		open(CHAOMenuFriendListActivity.class, new Intent(), "right_bar_btn_item", "lsComposer", "header", "bodyImage", "bodyText");
		open(CHAOMenuFriendAcceptListActivity.class, new Intent(), "right_bar_btn_item", "textViewDesc", "lsComposer");
		open(CHAOMenuFriendSearchListActivity.class, new Intent(), "right_bar_btn_item", "buttonSearch", "editTextSearch", "buttonName",
				"buttonID", "lsComposer");
		open(CHAOMenuBlockListActivity.class, new Intent(), "right_bar_btn_item", "textViewDesc", "lsComposer");
		open(CHAOMenuProfileEditingTableViewActivity.class, new Intent(), "btn_profile_close", "iv_profile_person", "et_profile_status",
				"photoEdit", "tv_profile_big", "sequenceIDView", "textViewChaoID", "PromotionView", "lv_profile");
		// Each updateProfileType from 0 to 3 opens the profile input screen, and every one must
		// hold the same set of views.
		for (int type = 0; type < 4; type++)
			open(CHAOMenuProfileInputViewActivity.class, new Intent().putExtra("updateProfileType", type),
					"chao_menu_profile_input_view_left_bar_btn_item", "chao_menu_profile_input_view_title", "chao_profile_save", "firstTextField",
					"firstTextFieldCounterLabel", "firstTextFieldDescriptionLabel", "secondTextField");
		open(CHAOAuthorizeViewActivity.class, new Intent().putExtra("authorizeType", 0).putExtra("value", "09012345678"), "chao_auth_send",
				"firstTextField");
		// The share screen is given a message as a parcelable extra plus an options extra.
		open(CHAOShareActivity.class, new Intent().putExtra("message", new CHAOMessage(me, null, 2, "text", "sns", null, "http://127.0.0.1/", null))
				.putExtra("options", 0), "btn_share_close", "iv_share_img", "et_share_text", "SNSTextView", "ib_tw", "ib_fb", "ib_fbs");
		// A request token is stored before the web view activity starts; that activity is checked
		// only for a content view.
		new TwitterInstance(game).setRqToken(new RequestToken("request", "secret"));
		assertNotNull(open(WebViewActivity.class, new Intent()).findViewById(android.R.id.content));

		// Login view options are set before the login activity opens; its hierarchy holds the
		// views of every login form checked below.
		CHAOLoginViewActivity.initLoginViewWithOptions(0);
		open(CHAOLoginViewActivity.class, new Intent(), "et_authorize_form_view_receive", "tv_authorize_form_view_help",
				"btn_authorize_form_view_back", "btn_authorize_form_view_auth", "et_create_user_form_view_nickname", "iv_create_user_form_view_user",
				"cb_create_user_form_view_option", "btn_create_user_form_view_create", "et_login_mail_form_view_mail", "et_login_mail_form_view_pw",
				"tv_login_mail_form_view_help", "btn_login_mail_form_view_back", "btn_login_mail_form_view_login", "iv_login_mail_form_view_close",
				"et_login_tel_form_view_tel", "btn_login_tel_form_view_ok", "btn_login_tel_form_view_back", "tv_login_tel_form_view_help",
				"iv_login_tel_form_view_close", "tv_nickname_form_view_help", "et_nickname_form_view_nickname", "tv_nickname_form_view_count",
				"btn_nickname_form_view_login", "tv_password_recovery_form_view_caption", "et_password_recovery_form_view_mail",
				"btn_password_recovery_form_view_back", "btn_password_recovery_form_view_send", "btn_select_login_style_form_view_mail",
				"btn_select_login_style_form_view_sms", "btn_select_login_style_form_view_trial", "iv_select_login_style_form_view_close",
				"tv_select_login_style_form_view_help");

		// The profile popup is a dialog, so its IDs are looked up in the dialog's own window.
		ChaoSDK.presentCHAOProfileViewOfLoginUser(game);
		Dialog popup = ShadowDialog.getLatestDialog();
		for (String id : new String[] { "iv_profile_popup_thumbnail", "tv_profile_popup_nickname", "tv_profile_popup_status", "iv_profile_popup_x",
				"btn_profile_popup1", "btn_profile_popup2", "ll_profile_popup_bio", "tv_profile_popup_bio" })
			find(popup.getWindow().getDecorView(), id);
		popup.dismiss();

		View content = game.findViewById(android.R.id.content);
		ChaoSDK.presentCHAOInputViewForFriends(game);
		TabHost tabs = (TabHost) find(content, "tab_host");
		// The input view's tab host has 7 tabs.
		assertEquals(7, tabs.getTabWidget().getTabCount());
		for (String id : new String[] { "ll_input_view_thumbnail_space", "moreUserLabel", "tv_tab1", "tv_input_view_title", "btn_tab1_login",
				"ll_input_view_history", "ll_input_view_default", "ll_input_view_custom1", "ll_input_view_custom2" })
			find(content, id);
		// The chat input view is opened on the same content view while the input view is still up.
		ChaoSDK.presentCHAOChatInputViewForCurrentSession(game);
		assertTrue(ChaoSDK.isCHAOChatInputViewBeingPresented(game));
		for (String id : new String[] { "et_send_msg", "btn_send_msg_hide", "btn_send_msg_send" })
			find(content, id);

		// A message view built in code with a message holds content and thumbnail views.
		CHAOMessageView message = new CHAOMessageView(game, new CHAOMessage().initWithSender(me, null, 1, "Ciao!"), 1);
		find(message, "chao_message_view_content");
		find(message, "chao_message_view_thumbnail");
		FrameLayout inflated = new FrameLayout(game);
		// A message view inflated from an empty attribute set starts with empty content text.
		inflated.addView(new CHAOMessageView(game, Robolectric.buildAttributeSet().build()));
		assertEquals("", text(inflated, "chao_message_view_content"));

		// The login toast is shown with an empty list of online friends.
		ChaoSDK.presentLoginToast(me, new ArrayList<CHAOUser>());
		for (String id : new String[] { "iv_toast_login", "tv_toast_login1", "tv_toast_login2", "onlineFriendLayout" })
			find(ShadowToast.getLatestToast().getView(), id);
		ChaoSDK.sharedInstance(game).presentPopNotification("title", "message");
		for (String id : new String[] { "tv_toast_title", "tv_toast_message", "iv_toast_image" })
			find(ShadowToast.getLatestToast().getView(), id);
		CHAOProgressHUD.showSuccessWithStatus(game, "done");
		// The HUD's toast view is built on the application context, not on the activity.
		assertSame(game.getApplication(), ShadowToast.getLatestToast().getView().getContext());
		for (String id : new String[] { "toastView", "progressBarView", "tv_toast_title", "iv_toast_image" })
			find(ShadowToast.getLatestToast().getView(), id);
	}
}
