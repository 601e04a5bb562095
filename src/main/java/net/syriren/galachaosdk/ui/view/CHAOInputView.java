/*
 * Builds the message input panel that the SDK overlays on an activity: a row of recipient
 * thumbnails, a title naming the destination, and a seven-tab bar whose tabs open the menu, share
 * a screenshot, close the panel, or hold balloon buttons of ready-made message texts. All of the
 * work happens once in initView, which each constructor calls after storing the activity (and, in
 * the four-argument form, the receivers and destination). Tapping a text button builds a
 * CHAOMessage from the login user, the receivers and the destination, records it in the model
 * context's history, queues it on the SDK's message queue and dismisses the panel. The destination
 * code and whether any receivers exist decide which tabs are enabled and which tab opens first.
 */
package net.syriren.galachaosdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOMessage;
import net.syriren.galachaosdk.model.CHAOMessageTemplate;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.ui.CHAOMenuTableViewActivity;

/**
 * A LinearLayout that wraps the inflated chao_input_view layout; it keeps no state beyond what
 * initView reads, so the panel must be rebuilt to reflect a new destination or receiver list.
 */
public class CHAOInputView extends LinearLayout {
	/**
	 * Held as an Activity rather than a Context because initView starts activities, reads the
	 * orientation and resources, and passes it to ChaoSDK.sharedInstance and
	 * dismissCHAOInputViewAnimated.
	 */
	private Activity mActivity = null;

	private View inputView = null;

	/**
	 * May stay null (the first three constructors never set it); every use either checks for null
	 * or runs only when the size-derived loop count is above zero.
	 */
	private ArrayList<CHAOUser> messageReceivers;
	private CHAOUser messageSender;
	/**
	 * Compared against 1 to 4 in initView; the constructors that do not set it leave 0, which
	 * reaches the default branch of the final switch and the last branch of the tab-state chain.
	 */
	private int messageDestination;
	private int currentTab;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CHAOInputView(Activity context) {
		// Receivers stay null and the destination stays 0, so this panel shows no thumbnails,
		// enables tabs 1 to 5, selects tab 2 and clears the title label.
		super(context);
		mActivity = context;
		initView();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CHAOInputView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = context;
		initView();
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CHAOInputView(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mActivity = context;
		initView();
	}

	/**
	 * Fields are assigned before initView because initView reads messageReceivers and
	 * messageDestination while building the thumbnails, tab states and title.
	 */
	public CHAOInputView(Activity context, ArrayList<CHAOUser> messageReceivers, CHAOUser messageSender,
			int messageDestination) {
		super(context);
		mActivity = context;
		this.messageReceivers = messageReceivers;
		this.messageSender = messageSender;
		this.messageDestination = messageDestination;
		initView();
		Log.v(getClass().getSimpleName(),
				">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>init messageDestination : " + messageDestination);
	}

	private void initView() {
		LayoutInflater inf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Layout and resource IDs are looked up by name through ChaoSDK.getIdentifier; inflating
		// with a null root means the layout's own root parameters are replaced by the full-width,
		// wrap-height ones given to addView.
		inputView = inf.inflate(ChaoSDK.getIdentifier("chao_input_view", "layout"), null);
		addView(inputView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// スレッドサムネイルリストの処理
		LinearLayout ll = (LinearLayout) inputView.findViewById(ChaoSDK.getIdentifier("ll_input_view_thumbnail_space", "id"));
		TextView moreUserLabel = (TextView) inputView.findViewById(ChaoSDK.getIdentifier("moreUserLabel", "id"));
		moreUserLabel.setVisibility(GONE);
		// Up to maxThumbnails slots are shown; when receivers overflow, the last slot goes to the
		// label. Example in portrait with 10 receivers: 10 > 8, the label reads "+3", and 7 images
		// are drawn, 7 + 3 = 10. With 110 receivers the count 103 reaches 100, so the label shows
		// "..." instead.
		int maxIteration = 0;
		if (messageReceivers != null) {
			maxIteration = messageReceivers.size();
		}
		int maxThumbnails = 8;
		Configuration config = mActivity.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape leaves room for 12 slots, so 20 receivers there give 11 images and "+9".
			maxThumbnails = 12;
		}
		if (maxIteration > maxThumbnails) {
			if (maxIteration - maxThumbnails + 1 >= 100) {
				moreUserLabel.setText("...");
			} else {
				moreUserLabel.setText("+" + (maxIteration - maxThumbnails + 1));
			}
			moreUserLabel.setVisibility(VISIBLE);
			maxIteration = maxThumbnails - 1;
		}
		// This loop only runs when maxIteration is above zero, which requires messageReceivers to
		// be non-null, so get needs no null check here.
		for (int index = 0; index < maxIteration; index++) {
			final CHAOUser user = messageReceivers.get(index);
			final ImageView image = new ImageView(mActivity);
			// These sizes are in pixels, so the thumbnails do not scale with screen density.
			image.setLayoutParams(new LayoutParams(25, 25));
			if (user.thumbnailURL != null) {
				ImageInfo imageInfo = new ImageInfo(user.sequenceID, user.thumbnailURL);
				// The listener is attached before getImage is called, so a bitmap the cache
				// delivers later replaces whatever getImage returned and was shown at once.
				imageInfo.listener = new ImageCacheListener() {
					@Override
					public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
						image.setImageBitmap(bitmap);
					}
				};
				Bitmap bmpImage = RemoteImageCache.sharedInstance(mActivity).getImage(imageInfo);
				image.setImageBitmap(bmpImage);
			}
			ll.addView(image);
		}

		// Tab作成処理
		TabHost tabHost = (TabHost) inputView.findViewById(ChaoSDK.getIdentifier("tab_host", "id"));
		// setup is required before addTab because this TabHost is found by ID inside a plain
		// layout, not hosted by a TabActivity.
		tabHost.setup();

		// Tabのタグを登録
		TabHost.TabSpec spec;
		// The seven tabs are added in a fixed order that the code below relies on by index: 0
		// menu, 5 share, 6 close, and 1 to 5 enabled or disabled together; reordering or inserting
		// a tab breaks those handlers.
		spec = tabHost.newTabSpec("tag1");

		// タグに紐づけるView部品のあるViewを指定
		spec.setContent(ChaoSDK.getIdentifier("tab_view1", "id"));

		// タグにアイコンを紐付け
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconmenu_normal", "drawable")));

		// 生成したTabを適用する
		tabHost.addTab(spec);

		// 2つ目のTab
		spec = tabHost.newTabSpec("tag2");
		spec.setContent(ChaoSDK.getIdentifier("tab_view2", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconhistory_normal", "drawable")));
		tabHost.addTab(spec);

		// 3つ目のTab
		spec = tabHost.newTabSpec("tag3");
		spec.setContent(ChaoSDK.getIdentifier("tab_view3", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconsystemdefault_normal", "drawable")));
		tabHost.addTab(spec);

		// 4つ目のTab
		spec = tabHost.newTabSpec("tag4");
		spec.setContent(ChaoSDK.getIdentifier("tab_view4", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconcustom1_normal", "drawable")));
		tabHost.addTab(spec);

		// 5つ目のTab
		spec = tabHost.newTabSpec("tag5");
		spec.setContent(ChaoSDK.getIdentifier("tab_view5", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconcustom2_normal", "drawable")));
		tabHost.addTab(spec);

		// 6つ目のTab
		spec = tabHost.newTabSpec("tag6");
		spec.setContent(ChaoSDK.getIdentifier("tab_view6", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconsharess_normal", "drawable")));
		tabHost.addTab(spec);

		// 7つ目のTab
		spec = tabHost.newTabSpec("tag7");
		spec.setContent(ChaoSDK.getIdentifier("tab_view7", "id"));
		spec.setIndicator(null,
				mActivity.getResources().getDrawable(ChaoSDK.getIdentifier("inputview_iconclose_normal", "drawable")));
		tabHost.addTab(spec);

		// ここからタブ調整のコード
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);

			// 最初のタブ
			if (i == 0) {
				view.setBackgroundResource(ChaoSDK.getIdentifier("btn_tab_left", "drawable"));

				// 最後のタブ
			} else if (i == tabHost.getTabWidget().getChildCount() - 1) {
				view.setBackgroundResource(ChaoSDK.getIdentifier("btn_tab_right", "drawable"));

				// それ以外
			} else {
				view.setBackgroundResource(ChaoSDK.getIdentifier("btn_tab_normal", "drawable"));
			}
		}
		// ここまでがタブ調整のコード

		// 最初のタブ（メニュー）を押した時の処理
		tabHost.getTabWidget().getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChaoSDK.dismissCHAOInputViewAnimated(mActivity, true);
				Intent intent = new Intent(mActivity.getApplicationContext(), CHAOMenuTableViewActivity.class);
				mActivity.startActivity(intent);
			}
		});
		// 5番のタブ（シェア）を押した時の処理
		tabHost.getTabWidget().getChildAt(5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share message uses the model context's default share template; an empty
				// receiver list is passed as null, as in the text buttons' handler.
				CHAOMessageTemplate msgTmp = ChaoSDK.sharedInstance(mActivity).modelContext.defaultShareMessageTemplate;
				CHAOMessage msg = new CHAOMessage();
				if (messageReceivers == null || messageReceivers.size() == 0) {
					msg.initWithSender(ChaoSDK.sharedInstance(mActivity).modelContext.loginUser, null, messageDestination, msgTmp);
				} else {
					msg.initWithSender(ChaoSDK.sharedInstance(mActivity).modelContext.loginUser, messageReceivers, messageDestination,
							msgTmp);
				}
				ChaoSDK.dismissCHAOInputViewAnimated(mActivity, true);
				// The panel is dismissed first and the share view is then requested through the
				// SDK, which, as its name says, takes a screenshot before presenting.
				ChaoSDK.sharedInstance(mActivity).presentShareViewControllerAfterTakingScreenShotWithMessage(msg, ChaoSDK.CHAOSDKShareViewControllerOptionNone);
			}
		});
		// 6番のタブ（閉じる）を押した時の処理
		tabHost.getTabWidget().getChildAt(6).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChaoSDK.dismissCHAOInputViewAnimated(mActivity, true);
			}
		});

		final TextView noticeLabel = (TextView) inputView.findViewById(ChaoSDK.getIdentifier("tv_tab1", "id"));
		TextView targetIndicatorLabel = (TextView) inputView.findViewById(ChaoSDK.getIdentifier("tv_input_view_title", "id"));
		Button loginButton = (Button) inputView.findViewById(ChaoSDK.getIdentifier("btn_tab1_login", "id"));
		// The login button lives in the first tab's content and asks the SDK to present its menu
		// view.
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChaoSDK.sharedInstance(mActivity).presentMenuViewControllerAnimated(true);
			}
		});

		// Each restricted case disables tabs 1 to 5, so only menu and close stay usable, and
		// selects tab 0 so its notice text and login button are visible. The first case matches
		// destination 2 with a login user whose privilege is 1; the next two match destination 3
		// or 4 with no receivers.
		if (messageDestination == 2
				&& ChaoSDK.sharedInstance(mActivity).modelContext.loginUser.userPrivilege == 1) {
			// 未登録ユーザーがフレンドに送ろうとした時
			noticeLabel.setText(mActivity.getResources().getString(
					ChaoSDK.getIdentifier("lets_register_to_send_a_message_to_friends", "string")));
			tabHost.getTabWidget().getChildAt(1).setEnabled(false);
			tabHost.getTabWidget().getChildAt(2).setEnabled(false);
			tabHost.getTabWidget().getChildAt(3).setEnabled(false);
			tabHost.getTabWidget().getChildAt(4).setEnabled(false);
			tabHost.getTabWidget().getChildAt(5).setEnabled(false);
			tabHost.setCurrentTab(0);
		} else if (messageDestination == 3 && (messageReceivers == null || messageReceivers.size() == 0)) {
			// セッション中で選択ユーザーが居ない時
			noticeLabel.setText(mActivity.getResources().getString(
					ChaoSDK.getIdentifier("there_are_no_users_have_joined_the_same_room", "string")));
			tabHost.getTabWidget().getChildAt(1).setEnabled(false);
			tabHost.getTabWidget().getChildAt(2).setEnabled(false);
			tabHost.getTabWidget().getChildAt(3).setEnabled(false);
			tabHost.getTabWidget().getChildAt(4).setEnabled(false);
			tabHost.getTabWidget().getChildAt(5).setEnabled(false);
			tabHost.setCurrentTab(0);
		} else if (messageDestination == 4 && (messageReceivers == null || messageReceivers.size() == 0)) {
			// DMで対象ユーザーが決まっていない時
			noticeLabel.setText(mActivity.getResources().getString(ChaoSDK.getIdentifier("destination_is_not_specified", "string")));
			tabHost.getTabWidget().getChildAt(1).setEnabled(false);
			tabHost.getTabWidget().getChildAt(2).setEnabled(false);
			tabHost.getTabWidget().getChildAt(3).setEnabled(false);
			tabHost.getTabWidget().getChildAt(4).setEnabled(false);
			tabHost.getTabWidget().getChildAt(5).setEnabled(false);
			tabHost.setCurrentTab(0);
			// hide loginButton
			loginButton.setVisibility(View.INVISIBLE);
		} else {
			// Any other combination clears the notice, re-enables tabs 1 to 5 and opens tab 2,
			// whose icon is the system-default one.
			noticeLabel.setText("");
			tabHost.getTabWidget().getChildAt(1).setEnabled(true);
			tabHost.getTabWidget().getChildAt(2).setEnabled(true);
			tabHost.getTabWidget().getChildAt(3).setEnabled(true);
			tabHost.getTabWidget().getChildAt(4).setEnabled(true);
			tabHost.getTabWidget().getChildAt(5).setEnabled(true);
			tabHost.setCurrentTab(2);
		}

		// OnClickListenerを共通化
		View.OnClickListener clk = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				String msg = btn.getText().toString();
				if (msg != null) {
					CHAOMessage message = new CHAOMessage();
					if (messageReceivers == null || messageReceivers.size() == 0) {
						message.initWithSender(ChaoSDK.sharedInstance(mActivity).modelContext.loginUser, null, messageDestination, msg);
					} else {
						message.initWithSender(ChaoSDK.sharedInstance(mActivity).modelContext.loginUser, messageReceivers,
								messageDestination, msg);
					}

					// Add Send Message to Message History
					ChaoSDK.sharedInstance(mActivity).modelContext.addMessageToHistory(message);

					// Queue Send Message
					ChaoSDK.sharedInstance(mActivity).messageQueue.addSendingMessage(message);

					// Hide input view
					ChaoSDK.sharedInstance(mActivity).dismissCHAOInputViewAnimated(false);
				}
			}
		};

		// tab1(History)のViewにボタン生成
		LinearLayout history = (LinearLayout) inputView.findViewById(ChaoSDK.getIdentifier("ll_input_view_history", "id"));
		// Clearing first keeps buttons from piling on any children already in the inflated layout;
		// the same step repeats for the other three text lists.
		history.removeAllViews();
		// Template tabs (CHAOInputViewTab constants) are numbered apart from TabHost indices.
		ArrayList<String> msgHistory = ChaoSDK.sharedInstance(mActivity).templateMessageTextsForTab(ChaoSDK.CHAOInputViewTabHistory);
		// A null text list leaves that tab's content empty rather than failing.
		if (msgHistory != null) {
			for (int i = 0; i < msgHistory.size(); i++) {
				Button btn = new Button(mActivity);
				btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				btn.setBackgroundResource(ChaoSDK.getIdentifier("inputviewballoonnormal", "drawable"));
				btn.setText(msgHistory.get(i));
				btn.setOnClickListener(clk);
				history.addView(btn);
			}
		}

		// tab2(System default)のViewにボタン生成
		LinearLayout systemDefault = (LinearLayout) inputView.findViewById(ChaoSDK.getIdentifier("ll_input_view_default", "id"));
		systemDefault.removeAllViews();
		// The system-default, custom-1 and custom-2 lists are fetched from the SDK in the same way
		// as the history list and fill their own tab's layout with identical buttons.
		ArrayList<String> msgDefault = ChaoSDK.sharedInstance(mActivity).templateMessageTextsForTab(ChaoSDK.CHAOInputViewTabSystemDefault);
		if (msgDefault != null) {
			for (int i = 0; i < msgDefault.size(); i++) {
				Button btn = new Button(mActivity);
				btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				btn.setBackgroundResource(ChaoSDK.getIdentifier("inputviewballoonnormal", "drawable"));
				btn.setText(msgDefault.get(i));
				btn.setOnClickListener(clk);
				systemDefault.addView(btn);
			}
		}

		// tab3(Custom 1)のViewにボタン生成
		LinearLayout custom1 = (LinearLayout) inputView.findViewById(ChaoSDK.getIdentifier("ll_input_view_custom1", "id"));
		custom1.removeAllViews();
		ArrayList<String> msgCustom1 = ChaoSDK.sharedInstance(mActivity).templateMessageTextsForTab(ChaoSDK.CHAOInputViewTabCustom1);
		if (msgCustom1 != null) {
			for (int i = 0; i < msgCustom1.size(); i++) {
				Button btn = new Button(mActivity);
				btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				btn.setBackgroundResource(ChaoSDK.getIdentifier("inputviewballoonnormal", "drawable"));
				btn.setText(msgCustom1.get(i));
				btn.setOnClickListener(clk);
				custom1.addView(btn);
			}
		}

		// tab4(Custom 2)のViewにボタン生成
		LinearLayout custom2 = (LinearLayout) inputView.findViewById(ChaoSDK.getIdentifier("ll_input_view_custom2", "id"));
		custom2.removeAllViews();
		ArrayList<String> msgCustom2 = ChaoSDK.sharedInstance(mActivity).templateMessageTextsForTab(ChaoSDK.CHAOInputViewTabCustom2);
		if (msgCustom2 != null) {
			for (int i = 0; i < msgCustom2.size(); i++) {
				Button btn = new Button(mActivity);
				btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				btn.setBackgroundResource(ChaoSDK.getIdentifier("inputviewballoonnormal", "drawable"));
				btn.setText(msgCustom2.get(i));
				btn.setOnClickListener(clk);
				custom2.addView(btn);
			}
		}

		ChaoSDK.sharedInstance(mActivity).modelContext.customMessageTextLists.get(1);

		Log.d(getClass().getSimpleName(), "++++++++++++++++++++++++++++pre switch messagedestination : " + messageDestination);
		// The title label follows the destination code; the log lines name 1 as private, 2 as
		// online friends, 3 as session and 4 as direct message.
		switch (messageDestination) {
		case 1:
			Log.d(getClass().getSimpleName(), "++++++++++++++++++++++++++++CHAOMessageDestinationPrivate");
			targetIndicatorLabel.setText(mActivity.getResources().getString(ChaoSDK.getIdentifier("tweet_colon", "string")));
			break;
		case 2:
			Log.d(getClass().getSimpleName(), "++++++++++++++++++++++++++++CHAOMessageDestinationOnlineFriends");
			targetIndicatorLabel.setText(mActivity.getResources().getString(
					ChaoSDK.getIdentifier("send_to_friends_colon", "string")));
			break;
		case 3:
			Log.d(getClass().getSimpleName(), "++++++++++++++++++++++++++++CHAOMessageDestinationSession");
			targetIndicatorLabel.setText(mActivity.getResources().getString(
					ChaoSDK.getIdentifier("members_of_the_room_colon", "string")));
			break;
		case 4:
			Log.d(getClass().getSimpleName(), "++++++++++++++++++++++++++++CHAOMessageDestinationDirectMessage");
			// Destination 4 always shows the not-specified string as its title, even when
			// receivers were given.
			targetIndicatorLabel.setText(mActivity.getResources().getString(ChaoSDK.getIdentifier("destination_is_not_specified", "string")));
			break;
		default:
			// Any other value, including the 0 left by the first three constructors, is logged as
			// an error and blanks the title.
			Log.e(getClass().getSimpleName(), "++++++++++++++++++++++++++++Invalid destination!!");
			targetIndicatorLabel.setText(null);
			break;
		}
	}
}
