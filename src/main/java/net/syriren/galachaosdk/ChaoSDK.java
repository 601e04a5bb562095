/*
 * Serves as the single entry point a host app calls for this messaging SDK: static methods take
 * the current Activity, fetch a lazily created shared instance, and act on its model context, API
 * client, stream client and message queue. Initialization is a chain of API callbacks (initialize,
 * profile, friends, pending requests, then stream connect) guarded by isInitializing, and a stream
 * drop starts a similar retry chain every 20 seconds guarded by isOnlinizing. networkStatus gates
 * most actions: sending messages and session calls need Online, and the input overlays refuse
 * NotInitialized and NotLoggedIn. Toasts, overlays, the profile popup and the launched activities
 * all use the static act, which each sharedInstance call with a non-null Activity replaces.
 * Results reach the app through the optional CHAOSDKHandler.
 */
package net.syriren.galachaosdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.model.CHAOMessage;
import net.syriren.galachaosdk.model.CHAOMessageQueue;
import net.syriren.galachaosdk.model.CHAOMessageQueueHandler;
import net.syriren.galachaosdk.model.CHAOMessageTemplate;
import net.syriren.galachaosdk.model.CHAOModelContext;
import net.syriren.galachaosdk.model.CHAOModelContext.UpdateFriendUsersListener;
import net.syriren.galachaosdk.model.CHAOModelContext.UpdateUsersInCurrentSessionListener;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.model.CHAOUserDefaults;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClient.CHAOAPIClientListener;
import net.syriren.galachaosdk.network.CHAOAPIResponse;
import net.syriren.galachaosdk.network.CHAOAPIResponseHandler;
import net.syriren.galachaosdk.network.CHAOSDKHandler;
import net.syriren.galachaosdk.network.CHAOStreamClient;
import net.syriren.galachaosdk.network.CHAOStreamClientHandler;
import net.syriren.galachaosdk.network.CHAOStreamEvent;
import net.syriren.galachaosdk.network.CHAOStreamEventCHAO;
import net.syriren.galachaosdk.network.CHAOStreamEventFriendOnline;
import net.syriren.galachaosdk.network.CHAOStreamEventSessionUpdate;
import net.syriren.galachaosdk.network.CHAOURLRepository;
import net.syriren.galachaosdk.ui.CHAOLoginViewActivity;
import net.syriren.galachaosdk.ui.CHAOMenuBlockListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendAcceptListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuFriendSearchListActivity;
import net.syriren.galachaosdk.ui.CHAOMenuProfileEditingTableViewActivity;
import net.syriren.galachaosdk.ui.CHAOProfilePopupDialog;
import net.syriren.galachaosdk.ui.CHAOShareActivity;
import net.syriren.galachaosdk.ui.view.CHAOInputView;
import net.syriren.galachaosdk.ui.view.CHAOMessageView;
import net.syriren.galachaosdk.util.JSONParser;
import net.syriren.galachaosdk.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChaoSDK {

	/**
	 * Created on the first sharedInstance call and cleared by releaseSharedInstance; every static
	 * entry point goes through it.
	 */
	private static ChaoSDK __sharedInstance = null;
	/**
	 * Activity used for every resource lookup, view attachment and startActivity call; it is
	 * static, so it outlives any single instance and is replaced whenever sharedInstance receives
	 * a non-null Activity.
	 */
	private static Activity act;
	/**
	 * Holds the most recently built custom-view toast, whether the login toast or a pop
	 * notification.
	 */
	static Toast tot;

	/**
	 * Static chat overlay that is non-null exactly while attached;
	 * presentCHAOChatInputViewForUsers checks it to refuse opening a second one.
	 */
	static View chatInputView = null;
	static View menuViewController = null;
	/**
	 * Written by onlinzeLoop around posting a retry.
	 */
	static boolean isScheduled = false;
	/**
	 * Static so that a newly built instance can release the pool loaded by the previous one in
	 * __private_init.
	 */
	private static SoundPool soundPool;
	/**
	 * Sound IDs returned by SoundPool.load, indexed by CHAOSDKSoundShutter and CHAOSDKSoundShout.
	 */
	private static int[] sound;

	public static final int CHAOSDKLoginFormOptionNone = 0;
	/**
	 * Bit flags for the login and registration forms that can be combined, e.g. CancelDisabled |
	 * GuestDisabled = 0x01 | 0x04 = 5.
	 */
	public static final int CHAOSDKLoginFormOptionCancelDisabled = 0x01;
	public static final int CHAOSDKLoginFormOptionPreferMail = 0x02;
	public static final int CHAOSDKLoginFormOptionGuestDisabled = 0x04;

	/**
	 * Result codes that RegisterationFormListener passes to CHAOSDKDidDismissLoginFormWithResult.
	 */
	public static final int CHAOSDKLoginFormResultCancelled = 0;
	public static final int CHAOSDKLoginFormResultLoggedIn = 1;

	/**
	 * Template message types: setCustomCHAOTemplateMessages keeps one list for each type below
	 * CHAOSDKMessageTypeCount.
	 */
	public static final int CHAOSDKMessageTypeLocal1 = 0;
	public static final int CHAOSDKMessageTypeLocal2 = 1;
	public static final int CHAOSDKMessageTypeSocial = 2;
	public static final int CHAOSDKMessageTypeCount = 3;

	/**
	 * Values forwarded unchanged to CHAOURLRepository by setEnvironment.
	 */
	public static final int CHAOSDKEnvironmentDevelopment = 0;
	public static final int CHAOSDKEnvironmentProduction = 1;
	public static final int CHAOSDKEnvironmentStaging = 2;

	/**
	 * States held in networkStatus; an instance starts at NotInitialized and the init and retry
	 * chains move it between the others.
	 */
	public static final int CHAOSDKNetworkStatusNotInitialized = 0;
	public static final int CHAOSDKNetworkStatusOnline = 1;
	public static final int CHAOSDKNetworkStatusOffline = 2;
	public static final int CHAOSDKNetworkStatusNotLoggedIn = 3;
	public static final int CHAOSDKNetworkStatusMaintenance = 4;

	/**
	 * Values produced by currentLoginStatus from the stored login token and the loaded login user.
	 */
	public static final int CHAOSDKUserLoginStatusLogout = 0;
	public static final int CHAOSDKUserLoginStatusNotLoggedIn = 1;
	public static final int CHAOSDKUserLoginStatusLogin = 2;

	/**
	 * Indexes into the sound array, so playSound accepts only 0 or 1.
	 */
	public static final int CHAOSDKSoundShutter = 0;
	public static final int CHAOSDKSoundShout = 1;

	/**
	 * Share options are handed unchanged to CHAOShareActivity as the "options" intent extra.
	 */
	public static final int CHAOSDKShareViewControllerOptionNone = 0;
	public static final int CHAOSDKShareViewControllerOptionEditingDisabled = 1;
	public static final int CHAOSDKShareViewControllerOptionMailDisabled = 2;

	/**
	 * Tab numbers accepted by templateMessageTextsForTab; they start at 1, while custom list
	 * indexes start at 0.
	 */
	public static final int CHAOInputViewTabHistory = 1;
	public static final int CHAOInputViewTabSystemDefault = 2;
	public static final int CHAOInputViewTabCustom1 = 3;
	public static final int CHAOInputViewTabCustom2 = 4;

	/**
	 * Returns a readable name for an environment constant, e.g. 2 gives "Staging"; any unlisted
	 * value gives "Unknown".
	 */
	public static String NSStringFromCHAOSDKEnvironment(int environment) {

		String environmentString;
		if (environment == CHAOSDKEnvironmentDevelopment) {
			environmentString = "Development";
		} else if (environment == CHAOSDKEnvironmentProduction) {
			environmentString = "Production";
		} else if (environment == CHAOSDKEnvironmentStaging) {
			environmentString = "Staging";
		} else {
			environmentString = "Unknown";
		}

		return environmentString;
	}

	/**
	 * Returns a readable name for a network status constant, e.g. 4 gives "Maintenance"; unlisted
	 * values give "Unknown".
	 */
	public static String NSStringFromCHAOSDKNetworkStatus(int networkStatus) {

		String networkStatusString;
		if (networkStatus == CHAOSDKNetworkStatusOnline) {
			networkStatusString = "Online";
		} else if (networkStatus == CHAOSDKNetworkStatusOffline) {
			networkStatusString = "Offline";
		} else if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			networkStatusString = "NotLoggedIn";
		} else if (networkStatus == CHAOSDKNetworkStatusNotInitialized) {
			networkStatusString = "NotInitialized";
		} else if (networkStatus == CHAOSDKNetworkStatusMaintenance) {
			networkStatusString = "Maintenance";
		} else {
			networkStatusString = "Unknown";
		}

		return networkStatusString;
	}

	/**
	 * Returns a readable name for a login status constant, e.g. 1 gives "NotLoggedIn"; unlisted
	 * values give "Unknown".
	 */
	public static String NSStringFromCHAOSDKLoginStatus(int loginStatus) {

		String loginStatusString;
		if (loginStatus == CHAOSDKUserLoginStatusLogout) {
			loginStatusString = "Logout";
		} else if (loginStatus == CHAOSDKUserLoginStatusNotLoggedIn) {
			loginStatusString = "NotLoggedIn";
		} else if (loginStatus == CHAOSDKUserLoginStatusLogin) {
			loginStatusString = "Login";
		} else {
			loginStatusString = "Unknown";
		}

		return loginStatusString;
	}

	/**
	 * Stores the Activity statically before __private_init runs, since that step needs it for
	 * resources and the sound pool.
	 */
	public ChaoSDK(Activity context) {
		act = context;
		__private_init();
	}

	/**
	 * Optional receiver of all results; every call on it is preceded by a null check.
	 */
	private CHAOSDKHandler chaoSDKHandler;
	public CHAOModelContext modelContext;
	private CHAOStreamClient streamClient;
	public CHAOAPIClient apiClient;
	public CHAOMessageQueue messageQueue;
	private CHAOProfilePopupDialog presentingUserPopupView;

	/**
	 * Current state, one of the CHAOSDKNetworkStatus constants; changed directly by the init chain
	 * and through setNetworkStatus elsewhere.
	 */
	private int networkStatus;
	/**
	 * True while the init callback chain is in flight; each exit path of that chain resets it,
	 * otherwise startInitializeSDK would refuse every later call.
	 */
	private boolean isInitializing;
	/**
	 * True while the retry chain started by startOnlinizeSDKWithCallback is in flight.
	 */
	private boolean isOnlinizing;
	/**
	 * Ensures the welcome toast shows once until background, terminate or logout resets it.
	 */
	private boolean hasPresentedWelcomeView;

	/**
	 * Records the last tab passed to templateMessageTextsForTab.
	 */
	int lastSelectedTab;
	/**
	 * Looks a resource up by name in the current act's package; Resources.getIdentifier returns 0
	 * when the name does not exist, so layouts, IDs and strings must exist under exactly these
	 * names.
	 */
	public static int getIdentifier(String name, String defType) {
		Resources r = act.getResources();
		return r.getIdentifier(name, defType, act.getPackageName());
	}

	/**
	 * Pauses all playing streams first, then plays at full left and right volume, priority 0, no
	 * loop, normal rate; before any instance has built the pool this does nothing.
	 */
	public static void playSound(int i) {
		if(soundPool != null){
			soundPool.autoPause();
			soundPool.play(sound[i], 1, 1, 0, 0, 1);
		}
	}	

	/**
	 * Resets the state, then builds the model context with locale-based default texts and three
	 * empty custom lists, the message queue and API client with their handlers, and the sound
	 * pool.
	 */
	private void __private_init() {
		chaoSDKHandler = null;
		networkStatus = CHAOSDKNetworkStatusNotInitialized;
		isInitializing = false;
		isOnlinizing = false;
		hasPresentedWelcomeView = false;

		modelContext = new CHAOModelContext(act);

		Locale lc = Locale.getDefault();
		ArrayList<String> defaultMessages = new ArrayList<String>();
		// Only a default locale string equal to "ja_JP" selects the Japanese list; every other
		// locale, including a bare "ja", gets the English list.
		if (lc.toString().equals("ja_JP")) {
			String[] str = {"チャオー！", "おはよう！", "こんにちは！", "こんばんは！","はじめまして！", "よろしく！", "おつかれ〜", "よろー", "うぉー", "キター！", "おめ！", "あり！", "いいね！", 
					"またねー", "おかえり", "ただいま！", "よろしくです", "これで抜けます", "お先に失礼", "さよならー", "楽しかった！", "久しぶり！", "マジで！？", "了解！", "( ´ ▽ ` )ノ", "ლ( ◕(工)◕)ლ", "m(_ _)m", "o(^▽^)o", "(>_<)", "ヽ(°▽、°)ノ"};
			defaultMessages = new ArrayList<String>(Arrays.asList(str));
		} else {
			String[] str = {"Ciao!", "Good morning!", "Hello!", "Good evening!","Nice to meet you!", "Regards!", "Cheers", "Woo", "Grats!", "Thanks!", "Good!", "Bye!", "Welocome", "I'm Back!",
					"I leave with this", "Rude ahead", "Good bye", "It was fun!", "Long time no see!", "Seriously!?", "roger",
					"( ´ ▽ ` )ノ", "ლ( ◕(工)◕)ლ", "m(_ _)m", "o(^▽^)o", "(>_<)", "ヽ(°▽、°)ノ"};
			defaultMessages = new ArrayList<String>(Arrays.asList(str));
		}

		modelContext.defaultMessageTexts = defaultMessages;
		// One list per message type (indexes 0, 1, 2), so setCustomCHAOTemplateMessages can call
		// set() for any type below CHAOSDKMessageTypeCount without growing the list.
		modelContext.customMessageTextLists = new ArrayList<ArrayList<String>>();
		modelContext.customMessageTextLists.add(new ArrayList<String>(0));
		modelContext.customMessageTextLists.add(new ArrayList<String>(0));
		modelContext.customMessageTextLists.add(new ArrayList<String>(0));

		messageQueue = new CHAOMessageQueue();
		messageQueue.setHandler(new MyChaoMessageQueueHandler());
		apiClient = new CHAOAPIClient(act);
		apiClient.setHandler(new MyChaoResponseHandler());

		// The pool is static, so one left by an earlier instance is released before being
		// replaced.
		if (soundPool != null)
			soundPool.release();
		// A pool of one stream, so a new sound cuts off the previous one.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); 
		sound = new int[2];
		// Loads the raw resources named "shutter" and "shout" into the slots given by the sound
		// constants.
		sound[CHAOSDKSoundShutter] = soundPool.load(act, getIdentifier("shutter", "raw"), 1); 
		sound[CHAOSDKSoundShout] = soundPool.load(act, getIdentifier("shout", "raw"), 1); 
	}

	/**
	 * Creates the shared instance if needed; the handler stays until replaced or cleared by
	 * purgeAllCHAORelatedObjects.
	 */
	public static void setHandler(Activity context, CHAOSDKHandler handler) {
		ChaoSDK sdk = sharedInstance(context);
		sdk.chaoSDKHandler = handler;
	}

	public static void setEnvironment(int environment) {
		CHAOURLRepository.sharedRepository().setEnvironment(environment);
	}

	/**
	 * Stored on the model context; openFacebookPage reads the page ID from there.
	 */
	public static void setFacebook(Activity context, String appID, String pageID, String pageName) {
		sharedInstance(context).modelContext.facebookAppID = appID;
		sharedInstance(context).modelContext.facebookPageID = pageID;
		sharedInstance(context).modelContext.facebookPageName = pageName;
	}

	/**
	 * Starts initialization, or only re-reports the status when already Online; see
	 * startInitializeSDK.
	 */
	public static void initializeSDK(Activity context) {
		sharedInstance(context).startInitializeSDK();
	}

	public static void setPresentingRect(float x, float y, float width, float height) {
	}

	/**
	 * Builds the welcome toast: the login user's thumbnail and nickname followed by the "ciao"
	 * string, plus thumbnails of the given online friends, shown near the top of the screen.
	 */
	public static void presentLoginToast(CHAOUser user, ArrayList<CHAOUser> friends){
		LayoutInflater inf= (LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rootView= inf.inflate(getIdentifier("login_toast_view","layout"), null);

		final ImageView iv1= (ImageView)rootView.findViewById((getIdentifier("iv_toast_login","id"))); 
		// Without a thumbnail URL the layout's own image stays; otherwise the listener sets the
		// bitmap once the cache delivers it.
		if(user.thumbnailURL != null){

			ImageInfo imageInfo = new ImageInfo(user.sequenceID, user.thumbnailURL);

			imageInfo.listener = new ImageCacheListener() {

				@Override
				public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
					iv1.setImageBitmap(bitmap);
				}
			};

			RemoteImageCache.sharedInstance(act).getImage(imageInfo);

		}

		TextView tv1= (TextView)rootView.findViewById((getIdentifier("tv_toast_login1","id")));
		
		String str1= user.nickname + " " + act.getResources().getString((getIdentifier("ciao","string")));
		
		tv1.setText(str1);

		TextView noonline= (TextView)rootView.findViewById((getIdentifier("tv_toast_login2","id")));

		LinearLayout friendLayout= (LinearLayout)rootView.findViewById((getIdentifier("onlineFriendLayout","id")));

		// Fewer than 4 friends are all shown; 4 or more show only 2 thumbnails plus a "+N" label,
		// e.g. 7 friends give 2 thumbnails and "+5", and exactly 4 give 2 and "+2".
		int maxCapacity= 4;

		Util.logD("friends.size():"+friends.size());

		if(friends.size()>=1){
			noonline.setVisibility(View.GONE);
			friendLayout.setVisibility(View.VISIBLE);

			// This label is always appended after the thumbnails and simply stays empty when every
			// friend fits.
			final TextView moreUser= new TextView(act);
			moreUser.setTextColor(Color.WHITE);
			moreUser.setGravity(Gravity.CENTER);
			moreUser.setTextSize(15);

			int capacity;

			if(friends.size()<maxCapacity){
				capacity= friends.size();
			}else{
				capacity=maxCapacity-2;
				moreUser.setText("+"+(friends.size()-capacity));
			}

			for(int i=0; i<(capacity); i++){
				CHAOUser onlineFriend= friends.get(i);

				final ImageView f= new ImageView(act); 
				f.setBackgroundResource(getIdentifier("thumbnaildefault","drawable"));
				// Sized 40 by 40 in raw pixels, centered in its slot.
				f.setLayoutParams(new FrameLayout.LayoutParams(40,40,Gravity.CENTER));
				friendLayout.addView(f);

				if(onlineFriend.thumbnailURL != null){									
					ImageInfo imageInfo = new ImageInfo(onlineFriend.sequenceID, onlineFriend.thumbnailURL);

					imageInfo.listener = new ImageCacheListener() {

						@Override
						public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
							f.setImageBitmap(bitmap);	
						}
					};

					// Shows whatever bitmap the cache returns right away; the listener replaces it
					// when the remote load finishes.
					Bitmap bmpImage = RemoteImageCache.sharedInstance(act).getImage(imageInfo);
					f.setImageBitmap(bmpImage);
				}
			}
			friendLayout.addView(moreUser);
		}else{
			noonline.setVisibility(View.VISIBLE);
			friendLayout.setVisibility(View.GONE);
		}

		// The empty text is never seen because setView replaces the content; the toast sits 20
		// pixels below the top edge.
		tot= Toast.makeText(act, "", Toast.LENGTH_SHORT);
		tot.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
		tot.setView(rootView);
		tot.show();
	}

	/**
	 * Re-runs initialization; after background the status is Offline, so the full chain runs
	 * again.
	 */
	public void applicationWillEnterForeground() {
		startInitializeSDK();
	}

	/**
	 * Cancels requests, drops the stream, reports Offline and clears the flags so the next
	 * foreground start runs the whole chain and shows the welcome toast again; when the status is
	 * NotLoggedIn, setNetworkStatus ignores the switch to Offline.
	 */
	public void applicationDidEnterBackground() {
		apiClient.cancelAllRequest();
		disconnectFromStream();
		setNetworkStatus(CHAOSDKNetworkStatusOffline, true);
		isInitializing = false;
		isOnlinizing = false;
		hasPresentedWelcomeView = false;
	}

	/**
	 * Performs the same teardown as entering the background.
	 */
	public void applicationWillTerminate() {
		apiClient.cancelAllRequest();
		disconnectFromStream();
		setNetworkStatus(CHAOSDKNetworkStatusOffline, true);
		isInitializing = false;
		isOnlinizing = false;
		hasPresentedWelcomeView = false;
	}

	/**
	 * Returns false only when a chain is already running; when Online it only re-reports the
	 * status; otherwise it marks the chain running and sends the initialize request with smsflag
	 * "no".
	 */
	private boolean startInitializeSDK() {
		Util.logD("startInitializeSDK");

		boolean ret = true;
		if (isInitializing) {
			ret = false;
		} else if (networkStatus == CHAOSDKNetworkStatusOnline) {
			delegateDidFinishInitializeWithNetworkStatus();
		} else {
			isInitializing = true;
			Hashtable<String, String> initParam = new Hashtable<String, String>();
			initParam.put("smsflag", "no");
			apiClient.api_initialize(initParam, initCallBack);
		}
		return ret;
	}

	/**
	 * First link of the chain: on 200 it updates the URL repository, then either fetches the
	 * profile when the response's "login" is true or settles on NotLoggedIn and reports both init
	 * and login status.
	 */
	CHAOAPIClientListener initCallBack = new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			Log.d("GALA_TAG", "initCallback");

			if (response != null && response.responseCode == 200) {
				JSONObject json = response.jsonObject;
				CHAOURLRepository.sharedRepository().updateRepositoryWithInitializeResponseObject(json);
				boolean login = JSONParser.getJSONBoolean(json, "login");
				Log.d("GALA_TAG", String.valueOf(login));

				JSONObject hosts = JSONParser.getJSONObject(json, "hosts");
				JSONParser.getJSONString(hosts, "/initialize");
				JSONParser.getJSONString(hosts, "/stream");
				JSONParser.getJSONString(hosts, "default");

				if (login) {
					apiClient.api_profile(null, profileCallBack);
				} else {
					networkStatus = CHAOSDKNetworkStatusNotLoggedIn;
					delegateDidFinishInitializeWithNetworkStatus();
					delegateDidUpdateLoginStatus();
					isInitializing = false;
				}
			} else {
				// Passing false keeps __handleAPIResponse from pushing a network-status callback;
				// the status is then set directly and reported through the finish callback.
				__handleAPIResponse(response, false);
				// A stored login token means the user can come back once the server is reachable,
				// so Offline; without one the result is NotLoggedIn.
				networkStatus = CHAOKeychain.sharedKeychain().hasLoginToken() ? CHAOSDKNetworkStatusOffline : CHAOSDKNetworkStatusNotLoggedIn;
				delegateDidFinishInitializeWithNetworkStatus();
				isInitializing = false;
			}
		}
	};

	/**
	 * Second link: stores the login user and asks for friends with q_online and q_tentative both
	 * "any"; any failure ends the chain Offline and reports both init and login status.
	 */
	CHAOAPIClientListener profileCallBack = new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			Log.d("GALA_TAG", "profileCallBack");

			if (response != null && response.responseCode == 200) {
				modelContext.updateLoginUserWithResponseObject(response.jsonObject);
				Hashtable<String, String> q= new Hashtable<String, String>();
				q.put("q_online", "any");
				q.put("q_tentative", "any");
				
				apiClient.api_friends(q, friendsCallback);
			} else {
				__handleAPIResponse(response, false);
				networkStatus = CHAOSDKNetworkStatusOffline;
				delegateDidFinishInitializeWithNetworkStatus();
				delegateDidUpdateLoginStatus();
				isInitializing = false;
			}

		}
	};

	/**
	 * Third link: stores the friends and asks for pending friend requests; failure ends the chain
	 * Offline like the profile step.
	 */
	CHAOAPIClientListener friendsCallback = new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			Log.d("GALA_TAG", "friendsCallback");

			if (response != null && response.responseCode == 200) {
				modelContext.updateFriendUsersWithResponseObject(response.jsonObject);
				apiClient.api_friends_pending(null, friendsPendingCallback);
			} else {
				__handleAPIResponse(response, false);
				networkStatus = CHAOSDKNetworkStatusOffline;
				delegateDidFinishInitializeWithNetworkStatus();
				delegateDidUpdateLoginStatus();
				isInitializing = false;
			}

		}
	};

	/**
	 * Last link: stores pending requests, then connects the stream and passes its immediate
	 * boolean result to __streamCallback.
	 */
	CHAOAPIClientListener friendsPendingCallback = new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			if (response != null && response.responseCode == 200) {
				modelContext.updatePendingFriendRequestsWithResponseObject(response.jsonObject);
				boolean established = startConnectingToStreamWithCallback();
				__streamCallback(established);
			} else {
				__handleAPIResponse(response, false);
				networkStatus = CHAOSDKNetworkStatusOffline;
				delegateDidFinishInitializeWithNetworkStatus();
				delegateDidUpdateLoginStatus();
				isInitializing = false;
			}
		}
	};

	/**
	 * On a connection it shows the welcome toast once and sets Online; if the toast was already
	 * shown it only clears isInitializing and returns without touching networkStatus or calling
	 * the handler. Without a connection it sets Offline; both outcomes then report init and login
	 * status.
	 */
	private void __streamCallback(boolean started) {
		if (started) {
			CHAOUser loginUser = modelContext.loginUser;
			if (hasPresentedWelcomeView) {
				isInitializing = false;
				return;
			}
			// Uses usersWithRelationship(3, true) as the friend list, the same list
			// presentCHAOInputViewForFriends sends to.
			presentLoginToast(loginUser, modelContext.usersWithRelationship(3, true));
			hasPresentedWelcomeView = true;
			networkStatus = CHAOSDKNetworkStatusOnline;
		} else {
			networkStatus = CHAOSDKNetworkStatusOffline;
		}
		delegateDidFinishInitializeWithNetworkStatus();
		delegateDidUpdateLoginStatus();
		isInitializing = false;
	}

	public static void presentLoginFormWithOption(Activity context, int options) {
		sharedInstance(context).presentLoginFormWithOption(options);
	}

	/**
	 * Acts only while NotLoggedIn; the activity reports back through the static listener, so it is
	 * set before the activity starts.
	 */
	private void presentLoginFormWithOption(int options) {
		if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			CHAOLoginViewActivity.listener = new RegisterationFormListener();
			CHAOLoginViewActivity.initLoginViewWithOptions(options);
			Intent intent=new Intent(act.getApplicationContext(), CHAOLoginViewActivity.class);
			act.startActivity(intent);
		}
	}

	public static void presentRegistrationFormWithOption(Activity context, int options) {
		sharedInstance(context).presentRegistrationFormWithOption(options);
	}

	/**
	 * Same flow as the login form, but the activity opens in its registration mode.
	 */
	private void presentRegistrationFormWithOption(int options) {
		if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			CHAOLoginViewActivity.listener = new RegisterationFormListener();
			CHAOLoginViewActivity.initRegistrationViewWithOptions(options);
			Intent intent=new Intent(act.getApplicationContext(), CHAOLoginViewActivity.class);
			act.startActivity(intent);
		}
	}

	/**
	 * Only logs; the form activity closes itself.
	 */
	private void dismissLoginFormAnimated(boolean animated) {
		Util.logD("dismissLoginFormAnimated");
	}

	/**
	 * Receives the form's outcome; a finished login is reported as LoggedIn and then
	 * initialization runs again so the new session loads profile and friends.
	 */
	private class RegisterationFormListener implements CHAOLoginViewActivity.CHAOPresentRegisterationFormListener {
		@Override
		public void loginViewControllerDidFinishLogin() {
			Util.logD("loginViewControllerDidFinishLogin");
			dismissLoginFormAnimated(true);
			if (chaoSDKHandler != null)
				chaoSDKHandler.CHAOSDKDidDismissLoginFormWithResult(CHAOSDKLoginFormResultLoggedIn, null);

			startInitializeSDK();
		}

		@Override
		public void loginViewControllerDidCancel() {
			Util.logD("loginViewControllerDidCancel");
			dismissLoginFormAnimated(true);
			if (chaoSDKHandler != null)
				chaoSDKHandler.CHAOSDKDidDismissLoginFormWithResult(CHAOSDKLoginFormResultCancelled, null);
		}
	}

	/**
	 * Installed on the API client in __private_init; it sends the client's default responses
	 * through __handleAPIResponse with network-status delegation on, unlike the init and retry
	 * chains, which pass false.
	 */
	private class MyChaoResponseHandler implements CHAOAPIResponseHandler {
		@Override
		public void handleDefaultAPIResponse(CHAOAPIResponse response) {
			Util.logD(">>>>>>>handleDefaultAPIResponse");
			__handleAPIResponse(response, true);
		}

		@Override
		public void handleDefaultAPIResponseWithStatusCode(int statusCode, String title, String message) {
			Util.logD(">>>>>>>handleDefaultAPIResponseWithStatusCode");
			__handleAPIResponseWithStatusCode(statusCode, title, message, true);
		}
	}

	public static void loginAsGuestUser(Activity context) {
		sharedInstance(context).loginAsGuestUser();
	}

	/**
	 * Acts only while NotLoggedIn and sends the keychain UIID. On 200 with a token it stores the
	 * user and token, reports the login status and restarts initialization; any failure or missing
	 * token does nothing further.
	 */
	private void loginAsGuestUser() {
		if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			Hashtable<String, String> createParam = new Hashtable<String, String>();
			createParam.put("uiid", CHAOKeychain.sharedKeychain().UIID());
			apiClient.api_users_create(createParam, new CHAOAPIClientListener() {

				@Override
				public void onComplete(CHAOAPIResponse response) {
					Log.d("GALA_TAG", "loginAsGuestUser");
					if (response != null && response.responseCode == 200) {
						JSONObject json = response.jsonObject;
						String token = JSONParser.getJSONString(json, "token");
						if (token != null) {
							modelContext.updateLoginUserWithResponseObject(json);
							CHAOKeychain.sharedKeychain().storeLoginToken(token);
							delegateDidUpdateLoginStatus();
							startInitializeSDK();
						}
					}

				}

			});
		}
	}

	public static void forceLogout(Activity context) {
		sharedInstance(context).forceLogout();
	}

	/**
	 * Clears the flags and the stored token, then switches to NotLoggedIn with delegation, which
	 * cancels requests, drops the stream and logs the model out; the login status reported
	 * afterwards is Logout because no token remains.
	 */
	private void forceLogout() {
		isInitializing = false;
		isOnlinizing = false;
		hasPresentedWelcomeView = false;
		CHAOKeychain.sharedKeychain().removeLoginToken();
		setNetworkStatus(CHAOSDKNetworkStatusNotLoggedIn, true);
		delegateDidUpdateLoginStatus();
	}

	public static void presentMenuViewController(Activity context) {
		sharedInstance(context).presentMenuViewControllerAnimated(true);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing menu activity by closing those above it; the
	 * input overlay is removed afterwards.
	 */
	public void presentMenuViewControllerAnimated(boolean animated) {
		Intent intent=new Intent(act.getApplicationContext(), CHAOMenuProfileEditingTableViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		act.startActivity(intent);
		dismissCHAOInputViewAnimated(animated);
	}

	private void dismissMenuViewControllerAnimated(boolean animated) {
	}

	public static void presentFriendListViewController(Activity context) {
		sharedInstance(context).presentFriendListViewController();
	}

	/**
	 * Refused when the login user's userPrivilege is 1; this needs a loaded login user, as do the
	 * friend request, search and block list screens below.
	 */
	private void presentFriendListViewController() {
		if (modelContext.loginUser.userPrivilege != 1) {
			Intent intent=new Intent(act.getApplicationContext(), CHAOMenuFriendListActivity.class);
			act.startActivity(intent);
		}
	}

	public static void presentFriendRequestListViewController(Activity context) {
		sharedInstance(context).presentFriendRequestListViewController();
	}

	private void presentFriendRequestListViewController() {
		if (modelContext.loginUser.userPrivilege != 1) {
			Intent intent=new Intent(act.getApplicationContext(), CHAOMenuFriendAcceptListActivity.class);
			act.startActivity(intent);
		}
	}

	public static void presentFriendSearchViewController(Activity context) {
		sharedInstance(context).presentFriendSearchViewController();
	}

	private void presentFriendSearchViewController() {
		if (modelContext.loginUser.userPrivilege != 1) {
			Intent intent=new Intent(act.getApplicationContext(), CHAOMenuFriendSearchListActivity.class);
			act.startActivity(intent);
		}
	}

	public static void presentBlockUserListViewController(Activity context) {
		sharedInstance(context).presentBlockUserListViewController();
	}

	private void presentBlockUserListViewController() {
		if (modelContext.loginUser.userPrivilege != 1) {
			Intent intent=new Intent(act.getApplicationContext(), CHAOMenuBlockListActivity.class);
			act.startActivity(intent);
		}
	}

	public static void presentProfileUpdateViewController(Activity context) {
		sharedInstance(context).presentProfileUpdateViewController();
	}

	private void presentProfileUpdateViewController() {
		presentMenuViewControllerAnimated(true);
	}

	/**
	 * Does nothing while no login user is loaded.
	 */
	public static void presentCHAOProfileViewOfLoginUser(Activity context) {
		ChaoSDK sdk = sharedInstance(context);
		CHAOUser user = sdk.modelContext.loginUser;
		if (user != null) {
			sdk.presentProfileView(user);
		}
	}

	/**
	 * Null or empty IDs are ignored; a user already in the model context is shown at once, any
	 * other is fetched first.
	 */
	public static void presentCHAOProfileViewForUser(Activity context, String sequenceID) {
		Util.logD("++++++presentCHAOProfileViewForUser:" + sequenceID);
		if (sequenceID == null || sequenceID.length() == 0) {
			return;
		}
		ChaoSDK sdk = sharedInstance(context);
		CHAOUser user = sdk.modelContext.userForSequenceID(sequenceID);
		if (user != null) {
			sdk.presentProfileView(user);
		} else {
			sdk.__fetchAndPresentProfileViewForSpecifiedUser(sequenceID);
		}
	}

	public static void setCustomCHAOTemplateMessages(Activity context, ArrayList<String> messageTexts, int type) {
		sharedInstance(context).setCustomCHAOTemplateMessages(messageTexts, type);
	}

	/**
	 * Keeps at most 40 texts, each cut to 60 characters, and replaces the whole list for that
	 * type, e.g. 50 texts of 80 characters store the first 40 at 60 characters each; types at or
	 * above CHAOSDKMessageTypeCount are ignored.
	 */
	private void setCustomCHAOTemplateMessages(ArrayList<String> messageTexts, int type) {
		if (type < CHAOSDKMessageTypeCount) {
			int count = 40;
			if (messageTexts.size() < 40) {
				count = messageTexts.size();
			}
			ArrayList<String> buffer = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String messageText = messageTexts.get(i);
				buffer.add(__normalizeCHAOMessageText(messageText));
			}

			modelContext.customMessageTextLists.set(type, buffer);
		}
	}

	/**
	 * Opens the picker for destination 2 addressed to usersWithRelationship(3, true).
	 */
	public static void presentCHAOInputViewForFriends(Activity context) {
		ChaoSDK sdk = sharedInstance(context);
		ArrayList<CHAOUser> onlineFriendUsers = sdk.modelContext.usersWithRelationship(3, true);
		sdk.presentCHAOInputViewForUsers(onlineFriendUsers, 2);
	}

	/**
	 * Uses destination 3 with the session members when any exist, otherwise destination 1 with no
	 * receivers.
	 */
	public static void presentCHAOInputViewForCurrentSession(Activity context) {
		ChaoSDK sdk = sharedInstance(context);
		ArrayList<CHAOUser> users = sdk.modelContext.usersInCurrentSession;
		if (users != null && users.size() > 0) {
			sdk.presentCHAOInputViewForUsers(users, 3);
		} else {
			sdk.presentCHAOInputViewForUsers(null, 1);
		}
	}

	/**
	 * Unknown or empty IDs open nothing; a known user gets destination 4 with a one-element
	 * receiver list.
	 */
	public static void presentCHAOInputViewForUser(Activity context, String sequenceID) {
		if (sequenceID == null || sequenceID.length() == 0) {
			return;
		}
		ChaoSDK sdk = sharedInstance(context);
		CHAOUser user = sdk.modelContext.userForSequenceID(sequenceID);
		if (user != null) {
			ArrayList<CHAOUser> users = new ArrayList<CHAOUser>();
			users.add(user);
			sdk.presentCHAOInputViewForUsers(users, 4);
		}
	}
	/**
	 * Template picker overlay; non-null exactly while it is attached to act.
	 */
	private LinearLayout inputView = null;
	/**
	 * Refused while NotInitialized, NotLoggedIn or already shown, so Offline and Maintenance still
	 * open it. The chat overlay is closed first so the two bottom overlays never stack, then the
	 * picker is attached full-width at the bottom.
	 */
	public void presentCHAOInputViewForUsers(ArrayList<CHAOUser> users, int destination) {

		Log.d("SDK", "presentCHAOInputViewForUsers:" + users);

		if (networkStatus == CHAOSDKNetworkStatusNotInitialized) {
			return;
		}
		if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			return;
		}
		if (isCHAOInputViewBeingPresented()) {
			return;
		}
		if(inputView!=null){
			return;
		}
		Util.logD(">>>>>>>>>>>>>>>>>>>>>>>>>>>destination : " + destination);

		inputView = new CHAOInputView(act, users, modelContext.loginUser, destination);
		dismissCHAOChatInputViewAnimated(act, true);

		act.addContentView(inputView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

	}

	/**
	 * Requests the soft keyboard for the field with no flags.
	 */
	public void showTheKeyboard(Context context, EditText editText)
	{
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
	}
	/**
	 * Hides the keyboard through the field's window token, so the field must still be attached to
	 * a window.
	 */
	public static void hideTheKeyboard(Context context, EditText editText)
	{
		InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
	}

	public static boolean isCHAOInputViewBeingPresented(Activity context) {
		return sharedInstance(context).isCHAOInputViewBeingPresented();
	}

	private boolean isCHAOInputViewBeingPresented() {
		if (inputView != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void dismissCHAOInputViewAnimated(Activity context, boolean animated) {
		sharedInstance(context).dismissCHAOInputViewAnimated(true);
	}

	/**
	 * Removes the overlay from its parent and clears the field, which lets
	 * presentCHAOInputViewForUsers open a new one.
	 */
	public void dismissCHAOInputViewAnimated(boolean animated) {

		if (isCHAOInputViewBeingPresented() == false)
		{
			Util.logD(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>isCHAOInputViewBeingPresented");
			return;
		}
		if(inputView!=null){

			Util.logD(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>removeView inputView");
			((ViewManager)inputView.getParent()).removeView(inputView);

			inputView= null;
		}
	}

	public static void sendCHAOMessageForFriends(Activity context, String messageText) {
		sharedInstance(context).sendCHAOMessageForFriends(messageText);
	}

	/**
	 * Requires Online and at least one friend; the text is cut to 60 characters, dropped when null
	 * or empty, and queued for destination 2 to the whole friend list in modelContext.friendUsers.
	 */
	private void sendCHAOMessageForFriends(String messageText) {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			return;
		}
		if (modelContext.friendUsers == null || modelContext.friendUsers.size() == 0) {
			return;
		}
		String normalizedMessageText = __normalizeCHAOMessageText(messageText);
		if (normalizedMessageText == null || normalizedMessageText.length() == 0) {
			return;
		}
		CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, modelContext.friendUsers, 2,
				normalizedMessageText);
		messageQueue.addSendingMessage(message);
	}

	public static void sendCHAOMessageForCurrentSession(Activity context, String messageText) {
		sharedInstance(context).sendCHAOMessageForCurrentSession(messageText);
	}

	/**
	 * Without session members it queues a destination 1 message with the text as given, skipping
	 * the 60-character cut and the empty check; with members it queues the cut text for
	 * destination 3.
	 */
	private void sendCHAOMessageForCurrentSession(String messageText) {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			return;
		}

		if (modelContext.usersInCurrentSession == null || modelContext.usersInCurrentSession.size() == 0) {
			CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, null, 1, messageText);
			messageQueue.addSendingMessage(message);
		} else {
			String normalizedMessageText = __normalizeCHAOMessageText(messageText);
			if (normalizedMessageText == null || normalizedMessageText.length() == 0) {
				return;
			}
			CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, modelContext.usersInCurrentSession,
					3, normalizedMessageText);
			messageQueue.addSendingMessage(message);
		}

	}

	public static void sendCHAOMessageForUser(Activity context, String sequenceID, String messageText) {
		sharedInstance(context).sendCHAOMessageForUser(sequenceID, messageText);
	}

	/**
	 * The receiver must already be known to the model context; otherwise nothing is queued.
	 */
	private void sendCHAOMessageForUser(String sequenceID, String messageText) {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			return;
		}
		CHAOUser messageReceiver = modelContext.userForSequenceID(sequenceID);
		if (messageReceiver == null) {
			return;
		}
		String normalizedMessageText = __normalizeCHAOMessageText(messageText);
		if (normalizedMessageText == null || normalizedMessageText.length() == 0) {
			return;
		}
		ArrayList<CHAOUser> users = new ArrayList<CHAOUser>();
		users.add(messageReceiver);
		CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, users, 4, normalizedMessageText);
		messageQueue.addSendingMessage(message);
	}

	public static void presentCHAOChatInputViewForCurrentSession(Activity context) {
		ChaoSDK sdk = sharedInstance(context);
		ArrayList<CHAOUser> users = sdk.modelContext.usersInCurrentSession;
		if (users != null && users.size() > 0) {
			sdk.presentCHAOChatInputViewForUsers(users, 3);
		} else {
			sdk.presentCHAOChatInputViewForUsers(null, 1);
		}
	}

	/**
	 * Acts only while Online and ignores Offline and Maintenance silently. It inflates the chat
	 * layout, closes the template picker, attaches the overlay at the bottom, then focuses the
	 * field and raises the keyboard.
	 */
	private void presentCHAOChatInputViewForUsers(final ArrayList<CHAOUser> users, final int destination) {

		if (networkStatus == CHAOSDKNetworkStatusNotInitialized) {
			return;
		}
		if (networkStatus == CHAOSDKNetworkStatusNotLoggedIn) {
			return;
		}
		if (networkStatus == CHAOSDKNetworkStatusOnline) {

			if(chatInputView != null){
				return;
			}

			LayoutInflater inf= (LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			chatInputView= inf.inflate(getIdentifier("chao_chat_input_view","layout"), null);

			ChaoSDK.this.dismissCHAOInputViewAnimated(true);
			act.addContentView(chatInputView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));


			final EditText etSend= (EditText)chatInputView.findViewById((getIdentifier("et_send_msg","id")));		
			etSend.requestFocus();
			showTheKeyboard(act, etSend);

			Button btnHide= (Button)chatInputView.findViewById(getIdentifier("btn_send_msg_hide","id"));
			// Hide closes the overlay and keyboard without sending anything.
			btnHide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideTheKeyboard(act, etSend);
					((ViewManager)chatInputView.getParent()).removeView(chatInputView);
					chatInputView= null;
				}
			});

			Button btnSend= (Button)chatInputView.findViewById(getIdentifier("btn_send_msg_send","id"));
			// Send removes the overlay first; a non-empty text is built into a message now and
			// queued after 500 ms, without the 60-character cut the other send paths apply.
			btnSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideTheKeyboard(act, etSend);
					((ViewManager)chatInputView.getParent()).removeView(chatInputView);
					chatInputView= null;

					String msg= etSend.getText().toString();
					if(etSend.length()!=0){
						final CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, users, destination, msg);

						// Bound to the Looper of the thread running the click, which is the UI
						// thread.
						final Handler handler = new Handler();
						// queue the message after 500 ms
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageQueue.addSendingMessage(message);
							}

						}, 500);
					}
				}
			});
		}
	}

	public static boolean isCHAOChatInputViewBeingPresented(Activity context) {
		return sharedInstance(context).isCHAOChatInputViewBeingPresented();
	}

	private boolean isCHAOChatInputViewBeingPresented() {
		if (chatInputView != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static and independent of the context and animated arguments; the keyboard is hidden before
	 * removal because the window token is only available while the field is attached.
	 */
	public static void dismissCHAOChatInputViewAnimated(Activity context, boolean animated) {
		if(chatInputView!=null){
			EditText etSend= (EditText)chatInputView.findViewById((getIdentifier("et_send_msg","id")));
			hideTheKeyboard(act, etSend);

			((ViewManager)chatInputView.getParent()).removeView(chatInputView);
			chatInputView= null;
		}
	}

	public static void setDefaultShareMessageTemplateWithText(Activity context, String messageText, String SNSText, String SNSSuffixText, String url, String imageURL) {
		sharedInstance(context).setDefaultShareMessageTemplateWithText(messageText, SNSText, SNSSuffixText, url, imageURL);
	}

	/**
	 * Stores the template on the model context for the share screens.
	 */
	private void setDefaultShareMessageTemplateWithText(String messageText, String SNSText, String SNSSuffixText, String url, String imageURL) {
		modelContext.defaultShareMessageTemplate = new CHAOMessageTemplate().initWithText(messageText, SNSText, SNSSuffixText, url, imageURL);
	}

	/**
	 * Overload without a suffix or image; both are passed as null.
	 */
	public static void presentShareViewControllerWithCHAOMessage(Activity context, String messageText, String SNSText, String url, int options) {
		sharedInstance(context).presentShareViewControllerWithCHAOMessage(messageText, SNSText, null, url, null, options);
	}

	/**
	 * A given bitmap is first written to a fixed file and its path used as imageURL, so each call
	 * overwrites the previous image; any exception silently drops the share screen.
	 */
	public static void presentShareViewControllerWithCHAOMessage(Activity context, String messageText, String SNSText, String SNSSuffixText, String url, Bitmap image, int options) {

		try {
			String s = null;
			if(image == null){
				s = null;
			}else{
				s= saveBitmap(image);
			}

			sharedInstance(context).presentShareViewControllerWithCHAOMessage(messageText, SNSText, SNSSuffixText, url, s, options);
		} catch (Exception e) {
		}

	}

	public static void presentShareViewControllerWithCHAOMessage(Activity context, String messageText, String SNSText, String SNSSuffixText, String url, String imageURL,
			int options) {
		sharedInstance(context).presentShareViewControllerWithCHAOMessage(messageText, SNSText, SNSSuffixText, url, imageURL, options);
	}

	/**
	 * Builds a destination 2 message with no receivers that carries the share texts, link and
	 * image path.
	 */
	private void presentShareViewControllerWithCHAOMessage(String messageText, String SNSText, String SNSSuffixText, String url, String imageURL, int options) {

		CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, null, 2, messageText, SNSText, SNSSuffixText,
				url, imageURL);

		presentShareViewControllerWithMessage(message, options);
	}

	/**
	 * Sends a freshly built copy of the message's fields plus the options to CHAOShareActivity as
	 * intent extras; a null message opens nothing.
	 */
	private void presentShareViewControllerWithMessage(CHAOMessage message, int options) {
		if (message != null) {
			Util.logD("message:" + message);
			Util.logD("sender:" + message.sender);
			Util.logD("receivers:" + message.receivers);
			
			Intent intent=new Intent(act.getApplicationContext(), CHAOShareActivity.class);
			intent.putExtra("message", new CHAOMessage(message.sender, message.receivers, message.destination, message.text,
					message.SNSText, message.SNSSuffixText, message.URL, message.imageURL));
			intent.putExtra("options", options);

			act.startActivity(intent);
		}
	}

	public static void presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(Activity context, String messageText, String SNSText, String url, int options) {
		sharedInstance(context).presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(messageText, SNSText, null, url, options);
	}

	public static void presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(Activity context, String messageText, String SNSText, String SNSSuffixText,
			String url, int options) {
		sharedInstance(context).presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(messageText, SNSText, SNSSuffixText, url, options);
	}

	/**
	 * The image path starts as null and is filled in by the screenshot step.
	 */
	private void presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(String messageText, String SNSText, String SNSSuffixText, String url, int options) {
		CHAOMessage message = new CHAOMessage().initWithSender(modelContext.loginUser, null, 2, messageText, SNSText, SNSSuffixText,
				url, null);
		presentShareViewControllerAfterTakingScreenShotWithMessage(message, options);
	}

	/**
	 * Plays the shutter sound and captures at the decor view's size; if capture throws, imageURL
	 * keeps its earlier value and the share screen still opens.
	 */
	public void presentShareViewControllerAfterTakingScreenShotWithMessage(CHAOMessage message, int options) {

		playSound(CHAOSDKSoundShutter);
		View capView = act.getWindow().getDecorView();

		try{
			String path= screenshot(capView.getWidth(),capView.getHeight());
			message.imageURL = path;	
		}catch(Exception e){
			e.printStackTrace();
		}

		presentShareViewControllerWithMessage(message, options);
	}

	/**
	 * Reads the current GL framebuffer, flips it, swaps red and blue in RGB565, and writes it as
	 * LastScreenShot.png in external storage, returning that path; it needs a current GL context
	 * on the calling thread.
	 */
	public String  screenshot(int w, int h) throws Exception{
		String path = null;

		int screenshotSize = w * h;

		// Four bytes per RGBA pixel, e.g. 720 by 1280 is 921600 pixels and needs 3686400 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
		bb.order(ByteOrder.nativeOrder());
		GLES10.glReadPixels(0, 0, w, h, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, bb);
		int pixelsBuffer[] = new int[screenshotSize];
		bb.asIntBuffer().get(pixelsBuffer);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// GL rows run bottom-up, so offset size - w starts at the last row and stride -w walks
		// upward; e.g. w=2, h=3 gives size 6 and offset 4, so bitmap row 0 takes pixels 4 and 5,
		// row 1 takes 2 and 3, row 2 takes 0 and 1.
		bitmap.setPixels(pixelsBuffer, screenshotSize - w, -w, 0, 0, w, h);//flip the image

		short sBuffer[] = new short[screenshotSize];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bitmap.copyPixelsToBuffer(sb);

		//Making created bitmap (from OpenGL points) compatible with Android bitmap
		for (int i = 0; i < screenshotSize; ++i) {                  
			short v = sBuffer[i];
			// Swaps the 5-bit fields at bits 0–4 and 11–15 and keeps the 6 green bits 5–10, e.g.
			// 0x001F becomes 0xF800; the masks act on the int promotion, so a sign-extended short
			// still yields values 0–31 after the shift.
			sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
		}
		// copyPixelsToBuffer advanced the position to the end, so without rewinding
		// copyPixelsFromBuffer would start reading past the data.
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);
		// A fixed name, so each screenshot overwrites the previous one.
		String filename = "LastScreenShot.png";
		try {
			File f = new File(Environment.getExternalStorageDirectory(), filename);
			Util.logD("_____filename:"+f.getPath());
			path = f.getPath();
			f.createNewFile();
			OutputStream outStream = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;

	}

	/**
	 * Writes the bitmap as lossless PNG to LastSharedImage.png in the external storage root and
	 * returns that file's path.
	 */
	public static  String saveBitmap( Bitmap image) throws Exception 
	{
		String path = null;
		String filename = "LastSharedImage.png";
		try 
		{
			File f = new File(Environment.getExternalStorageDirectory(), filename);
			Util.logD("_____filename:"+f.getPath());
			path = f.getPath();
			f.createNewFile();
			OutputStream outStream = new FileOutputStream(f);
			image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return path;
	}

	private void dismissShareViewControllerAnimated(boolean animated) {

	}

	/**
	 * Null while the user is not in a session.
	 */
	public static String currentSessionID(Activity context) {
		return sharedInstance(context).modelContext.currentSessionID;
	}

	/**
	 * Uses a default limit of 8 users.
	 */
	public static void createSessionWithAccessKey(Activity context, String accessKey) {
		sharedInstance(context).createSessionWithAccessKey(accessKey, 8);
	}

	public static void createSessionWithAccessKey(Activity context, String accessKey, int maxUsers) {
		sharedInstance(context).createSessionWithAccessKey(accessKey, maxUsers);
	}

	/**
	 * Fails at once with a null error when not Online. Otherwise the limit is sent as text, e.g. 8
	 * becomes "8"; on 200 the handler gets session_id, and on failure the response code as text
	 * (e.g. "500") or null when there is no response.
	 */
	private void createSessionWithAccessKey(String accessKey, int maxUsers) {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			if (chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidFailCreatingSessionWithError(null);
			}
		} else {
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("app_access_key", accessKey);
			param.put("@max_users", maxUsers + "");
			apiClient.api_session_create(param, new CHAOAPIClientListener() {

				@Override
				public void onComplete(CHAOAPIResponse response) {
					if (response != null && response.responseCode == 200) {
						JSONObject data = response.jsonObject;
						String session_id = JSONParser.getJSONString(data, "session_id");
						if (chaoSDKHandler != null)
							chaoSDKHandler.CHAOSDKDidFinishCreatingSession(session_id);
					} else {
						if (chaoSDKHandler != null)
							chaoSDKHandler.CHAOSDKDidFailCreatingSessionWithError(response == null ? null : response.responseCode + "");
					}
				}

			});
		}

	}

	public static void joinSessionWithID(Activity context, String sessionID) {
		sharedInstance(context).joinSessionWithID(sessionID);
	}

	/**
	 * Fails with a null error when not Online or the ID is null or empty. On 200 the update
	 * callback fires before currentSessionID changes and only when the ID differs, then members
	 * are stored and success reported; failures pass the response code as text.
	 */
	private void joinSessionWithID(final String sessionID) {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			if (chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidFailJoiningSession(sessionID, null);
			}
		} else {
			if (sessionID == null || sessionID.length() == 0) {
				if (chaoSDKHandler != null) {
					chaoSDKHandler.CHAOSDKDidFailJoiningSession(sessionID, null);
				}
			} else {
				Hashtable<String, String> param = new Hashtable<String, String>();
				param.put("session_id", sessionID);
				apiClient.api_session_join(param, new CHAOAPIClientListener() {
					@Override
					public void onComplete(CHAOAPIResponse response) {
						if (response != null && response.responseCode == 200) {
							JSONObject data = response.jsonObject;

							if (modelContext.currentSessionID == null || modelContext.currentSessionID.equals(sessionID) == false) {
								if (chaoSDKHandler != null)
									chaoSDKHandler.CHAOSDKDidUpdateCurrentSession(sessionID);
							}
							modelContext.currentSessionID = sessionID;
							modelContext.updateUsersInCurrentSessionWithResponseObject(response.jsonObject);

							if (chaoSDKHandler != null)
								chaoSDKHandler.CHAOSDKDidFinishJoiningSession(sessionID);

						} else {
							if (chaoSDKHandler != null)
								chaoSDKHandler.CHAOSDKDidFailJoiningSession(sessionID, response == null ? null : response.responseCode + "");
						}
					}
				});
			}
		}
	}

	public static void leaveCurrentSession(Activity context) {
		sharedInstance(context).leaveCurrentSession();
	}

	/**
	 * Not being in a session counts as success at once. Otherwise every pending request is
	 * cancelled before the leave request; on 200 the session ID and members are cleared and the
	 * handler gets the finish callback followed by an update with a null ID.
	 */
	private void leaveCurrentSession() {
		if (networkStatus != CHAOSDKNetworkStatusOnline) {
			if (chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidFailLeavingSessionWithError(null);
			}
		} else {
			if (modelContext.currentSessionID == null) {
				if (chaoSDKHandler != null) {
					chaoSDKHandler.CHAOSDKDidFinishLeavingSession();
				}
			} else {
				Hashtable<String, String> param = new Hashtable<String, String>();
				param.put("session_id", modelContext.currentSessionID);
				apiClient.cancelAllRequest();
				apiClient.api_session_leave(param, new CHAOAPIClientListener() {
					@Override
					public void onComplete(CHAOAPIResponse response) {
						if (response != null && response.responseCode == 200) {
							JSONObject data = response.jsonObject;
							__sharedInstance.modelContext.currentSessionID = null;
							__sharedInstance.modelContext.usersInCurrentSession = null;
							if (chaoSDKHandler != null)
								chaoSDKHandler.CHAOSDKDidFinishLeavingSession();
							if (chaoSDKHandler != null)
								chaoSDKHandler.CHAOSDKDidUpdateCurrentSession(__sharedInstance.modelContext.currentSessionID);
						} else {
							if (chaoSDKHandler != null)
								chaoSDKHandler.CHAOSDKDidFailLeavingSessionWithError(null);
						}
					}
				});
			}
		}
	}

	public static void startOAuthAuthenticationWithAccessKey(Activity context, String accessKey) {
		sharedInstance(context).startOAuthAuthenticationWithAccessKey(accessKey);
	}

	/**
	 * A null or empty key fails at once; while an OAuth start request is pending the call returns
	 * with no callback at all; on 200 the handler receives the status code and raw response text.
	 */
	private void startOAuthAuthenticationWithAccessKey(String accessKey) {
		if (accessKey == null || accessKey.length() == 0) {
			if (chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidFailOAuthAuthenticationWithError(null);
			}
		} else if (apiClient.isAlreadyRequested(CHAOAPIClient.API_KIND_OAUTH_START)) {
		} else {
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("client_secret", accessKey);
			apiClient.api_oauth_start(param, new CHAOAPIClientListener() {

				@Override
				public void onComplete(CHAOAPIResponse response) {
					if (response != null && response.responseCode == 200) {
						if (chaoSDKHandler != null)
							chaoSDKHandler.CHAOSDKDidFinishOAuthAuthenticationWithHTTPResponse(response.responseCode, response.text);
					} else {
						if (chaoSDKHandler != null)
							chaoSDKHandler.CHAOSDKDidFailOAuthAuthenticationWithError(null);
					}
				}

			});
		}
	}

	public static ArrayList<CHAOSDKUser> friendList(Activity context) {
		return sharedInstance(context).friendList();
	}

	/**
	 * Converts each friend into a new CHAOSDKUser; before the friend list loads, the result is an
	 * empty list, not null.
	 */
	private ArrayList<CHAOSDKUser> friendList() {

		ArrayList<CHAOUser> friends = modelContext.friendUsers;
		CHAOUser user;
		CHAOSDKUser sdkUser;
		ArrayList<CHAOSDKUser> tempFriends = new ArrayList<CHAOSDKUser>();

		// Before the friend list is loaded there are no friends to return.
		for (int i = 0; friends != null && i < friends.size(); i++) {

			user = friends.get(i);
			sdkUser = new CHAOSDKUser().initWithCHAOUser(user);

			tempFriends.add(sdkUser);

		}

		return tempFriends;

	}

	public static String JSONFriendList(Activity context) {
		return sharedInstance(context).JSONFriendList();
	}

	/**
	 * Produces {"friends":[{"user_id":..., "nickname":...}]} with numeric IDs; it returns null
	 * while friends are not loaded or when any step throws, e.g. a non-numeric sequence ID raising
	 * NumberFormatException.
	 */
	private String JSONFriendList() {
		ArrayList<CHAOUser> friends = modelContext.friendUsers;
		String jsonString = null;

		try{
			if (friends != null){
				JSONObject json = null;
				JSONArray jo_array = new JSONArray();
				CHAOUser user;

				for (int i = 0; i < friends.size(); i++) {
					user = friends.get(i);
					JSONObject jo_content = new JSONObject();
					jo_content.put("user_id", Long.parseLong(user.sequenceID));
					jo_content.put("nickname", user.nickname);
					jo_array.put(jo_content);

				}
				json = new JSONObject();
				json.put("friends", jo_array);
				jsonString = json.toString();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return jsonString;
	}

	public static void photoUpload(Activity context, String localImagePath) {
		sharedInstance(context).photoUpload(localImagePath);
	}

	/**
	 * Uploads the file and, on 200, passes the response's "url" to the handler; failures pass the
	 * error description, or null when there is no error object.
	 */
	public void photoUpload(String localImagePath) {
		File imageData = new File(localImagePath);
		if (imageData != null) {
			apiClient.api_photo_upload(imageData, new CHAOAPIClientListener() {

				@Override
				public void onComplete(CHAOAPIResponse response) {
					if (response != null && response.responseCode == 200) {
						JSONObject json = response.jsonObject;
						if (chaoSDKHandler != null) {
							String url = JSONParser.getJSONString(json, "url");
							chaoSDKHandler.CHAOSDKDidFinishPhotoUploadWithURL(url);
						}
					} else {
						if (chaoSDKHandler != null)
							chaoSDKHandler.CHAOSDKDidFailPhotoUploadWithError(response == null || response.errorObject == null ? null : response.errorObject.errorDescription);
					}
				}

			});
		} else {
			if (chaoSDKHandler != null)
				chaoSDKHandler.CHAOSDKDidFailPhotoUploadWithError(null);
		}
	}

	/**
	 * Returns the raw constant; NSStringFromCHAOSDKNetworkStatus turns it into a name.
	 */
	public static int currentNetworkStatus(Activity context) {
		return sharedInstance(context).networkStatus;
	}

	public static int currentLoginStatus(Activity context) {
		return sharedInstance(context).currentLoginStatus();
	}

	/**
	 * A non-empty token plus a loaded login user gives Login; a token without a loaded user (e.g.
	 * before the profile arrives) gives NotLoggedIn; a null or empty token gives Logout.
	 */
	private int currentLoginStatus() {
		int status;
		String sLoginToken = CHAOKeychain.sharedKeychain().loginToken();
		Log.d("GALA_TAG", "Token present = " + (sLoginToken != null && !sLoginToken.equals("")));
		if (sLoginToken != null && !sLoginToken.equals("")) {
			if (modelContext.loginUser != null) {
				Log.d("GALA_TAG", "----CHAOSDKUserLoginStatusLogin");
				status = CHAOSDKUserLoginStatusLogin;
			} else {
				Log.d("GALA_TAG", "----CHAOSDKUserLoginStatusNotLoggedIn");
				status = CHAOSDKUserLoginStatusNotLoggedIn;
			}
		} else {
			Log.d("GALA_TAG", "----CHAOSDKUserLoginStatusLogout");
			status = CHAOSDKUserLoginStatusLogout;
		}
		return status;
	}

	public static int currentFriendRequestCount(Activity context) {
		return sharedInstance(context).currentFriendRequestCount();
	}

	/**
	 * Returns 0 until pending requests have loaded.
	 */
	private int currentFriendRequestCount() {
		return modelContext.pendingFriendRequests != null ? modelContext.pendingFriendRequests.size() : 0;
	}

	/**
	 * Does nothing without a page ID; otherwise opens the mobile page for that ID with a filter=2
	 * query through a VIEW intent, logging any exception such as no activity to handle it.
	 */
	public static void openFacebookPage(Activity context) {

		String fbPageID = sharedInstance(context).modelContext.facebookPageID;
		if (fbPageID == null || fbPageID.length() == 0) {
			return;
		}
		try {
			String url = "https://m.facebook.com/" + fbPageID + "?filter=2";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the instance once; later calls only replace the static act when given a non-null
	 * Activity, so overlays and toasts go to the latest screen.
	 */
	public static ChaoSDK sharedInstance(Activity context) {
		if (__sharedInstance == null) {
			__sharedInstance = new ChaoSDK(context);
		} else {
			if (context != null) {
				act = context;
			}
		}
		return __sharedInstance;
	}

	/**
	 * The next sharedInstance call builds a new instance, whose __private_init releases the old
	 * sound pool.
	 */
	public static void releaseSharedInstance() {
		if (__sharedInstance != null) {
			__sharedInstance = null;
		}
	}

	public void inputViewDidRequestUpdatingProfile() {

	}

	/**
	 * Maps tab 1 to history, 2 to the defaults, 3 to custom list 0 and 4 to custom list 1; any
	 * other tab logs and returns null. Tabs 2 to 4 return the stored list object itself, and
	 * custom list 2 is never reachable from a tab.
	 */
	public ArrayList<String> templateMessageTextsForTab(int tab) {
		ArrayList<String> ret = new ArrayList<String>();
		lastSelectedTab = tab;
		switch (tab) {
		case CHAOInputViewTabHistory: {
			ret = modelContext.historyMessageTexts();
			break;
		}
		case CHAOInputViewTabSystemDefault: {
			ret = modelContext.defaultMessageTexts;
			break;
		}
		case CHAOInputViewTabCustom1: {
			return modelContext.customMessageTextLists.get(0);
		}
		case CHAOInputViewTabCustom2: {
			return modelContext.customMessageTextLists.get(1);
		}
		default:
			Log.e(this.getClass().getSimpleName(), "Invalid tab");
			ret = null;
			break;
		}
		return ret;
	}

	/**
	 * Clears the handler first (creating an instance if none exists), optionally wipes stored
	 * defaults and keychain entries, then releases the keychain, URL repository and SDK singletons
	 * so the next call starts fresh.
	 */
	public static void purgeAllCHAORelatedObjects(Activity context, boolean removeFiles, boolean removeKeychains) {

		ChaoSDK.sharedInstance(context).chaoSDKHandler = null;
		if (removeFiles) {
			CHAOUserDefaults.removeAll(context);
		}
		if (removeKeychains) {
			CHAOKeychain.sharedKeychain().removeAll();
		}

		CHAOKeychain.releaseSharedKeychain();
		CHAOURLRepository.releaseSharedRepository();
		ChaoSDK.releaseSharedInstance();

	}

	/**
	 * Reuses an existing client but installs a new handler each time; both chains treat the
	 * returned boolean as the connection result straight away.
	 */
	public boolean startConnectingToStreamWithCallback() {
		if (streamClient == null) {
			streamClient = new CHAOStreamClient(act);
		}
		streamClient.setHandler(new MyChaoStreamHandler());
		return streamClient.connectWithCallback();
	}

	/**
	 * Turns stream callbacks into model updates and message animations; a disconnect marks the SDK
	 * Offline and schedules a retry.
	 */
	private class MyChaoStreamHandler implements CHAOStreamClientHandler {

		@Override
		public void CHAOStreamclientDidEstablishConnection(CHAOStreamClient client) {
			Util.logD(">>>>>>>CHAOStreamclientDidEstablishConnection");
		}

		@Override
		public void CHAOStreamdidReceiveNewEvents(CHAOStreamClient client, ArrayList events) {

			Util.logD(">>>>>>>CHAOStreamdidReceiveNewEvents");
			if (events != null) {
				CHAOStreamEvent event;

				for (int i = 0; i < events.size(); i++) {
					event = (CHAOStreamEvent) events.get(i);

					// Type 1 becomes a received message queued for animation, 2 updates the
					// session members (the callback only logs), 3 updates friend state, and any
					// other type is ignored.
					switch (event.type) {
					case 1: {
						CHAOStreamEventCHAO chaoEvent = (CHAOStreamEventCHAO) event;
						CHAOMessage message = modelContext.messageWithEvent(chaoEvent);
						messageQueue.addReceivingMessage(message);
						break;
					}
					case 2: {
						CHAOStreamEventSessionUpdate sessionUpdateEvent = (CHAOStreamEventSessionUpdate) event;
						modelContext.updateUsersInCurrentSessionWithEvent(sessionUpdateEvent, new UpdateUsersInCurrentSessionListener() {
							@Override
							public void onComplete(ArrayList joinedUsers, ArrayList leftUsers) {
								Util.logD("--joinedUsers:" + joinedUsers);
								Util.logD("--leftUsers:" + leftUsers);
							}
						});
						break;
					}
					case 3: {
						CHAOStreamEventFriendOnline friendOnlineEvent = (CHAOStreamEventFriendOnline) event;
						modelContext.updateFriendUsersWithEvent(friendOnlineEvent, new UpdateFriendUsersListener() {
							@Override
							public void onComplete(CHAOUser friendUser) {

							}
						});
						break;
					}
					default:
						break;
					}
				}
			}
		}

		@Override
		public void CHAOStreamdidDisconnectWithError(CHAOStreamClient client, String error) {
			Util.logD(">>>>>>>CHAOStreamdidDisconnectWithError");
			setNetworkStatus(CHAOSDKNetworkStatusOffline, true);
			onlinzeLoop();
		}
	}

	/**
	 * Animates queued messages and, for outgoing ones, posts them to the server.
	 */
	private class MyChaoMessageQueueHandler implements CHAOMessageQueueHandler {

		@Override
		public void messageReadyForSending(CHAOMessageQueue queue, CHAOMessage message) {
			Util.logD("______messageReadyForSending:" + message);


			// The outgoing animation is attached before the post, so it plays even if the request
			// later fails.
			final CHAOMessageView ani = new CHAOMessageView(act, message, CHAOMessageView.CHAOShoutAnimationDirectionLeftToRight);
			act.addContentView(ani, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			String to = "";
			// Destination 4 joins receiver IDs with a trailing comma, e.g. "12,34,"; 3 uses the
			// current session members the same way; 2 sends "all"; 1 only animates and never
			// posts; any other value posts with an empty "to".
			switch (message.destination) {
			case 4:
				for (int i = 0; i < message.receivers.size(); i++) {
					CHAOUser user = message.receivers.get(i);
					to += user.sequenceID+",";
				}
				break;

			case 3:
				for (int i = 0; i < modelContext.usersInCurrentSession.size(); i++) {
					CHAOUser user = modelContext.usersInCurrentSession.get(i);
					to += user.sequenceID+",";
				}
				break;

			case 2:
				to = "all";
				break;

			case 1:

				return;
			default:
				break;
			}
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("msg", message.text);
			param.put("to", to);

		// The post's result is not checked.
		apiClient.api_chao_post(param, new CHAOAPIClientListener() {
				@Override
				public void onComplete(CHAOAPIResponse response) {
				}
			});

		}

		@Override
		public void messageReadyForReceiving(CHAOMessageQueue queue, CHAOMessage message) {
			Util.logD("______messageReadyForReceiving:" + message);


			final CHAOMessageView ani = new CHAOMessageView(act, message, CHAOMessageView.CHAOShoutAnimationDirectionRightToLeft);
			act.addContentView(ani, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		}
	}

	public void presentPopNotification(String title, String message) {
		presentPopNotification(title, message, null);
	}

	/**
	 * Shows a top toast with title, message and an optional image; the URL serves as both cache
	 * key and address, a cached bitmap shows at once, and the listener fills it in later.
	 */
	public void presentPopNotification(String title, String message, String imageUrl) {


		LayoutInflater inf= (LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rootView= inf.inflate(getIdentifier("notification_toast_view","layout"), null);

		// テキスト・パネルを構成
		final TextView tv1= (TextView)rootView.findViewById((getIdentifier("tv_toast_title","id")));
		tv1.setText(title);

		TextView tv2= (TextView)rootView.findViewById((getIdentifier("tv_toast_message","id")));
		tv2.setText(message);

		final ImageView iv1= (ImageView)rootView.findViewById((getIdentifier("iv_toast_image","id")));
		if(imageUrl != null){
			ImageInfo imageInfo = new ImageInfo(imageUrl, imageUrl);

			imageInfo.listener = new ImageCacheListener() {

				@Override
				public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
					iv1.setImageBitmap(bitmap);				
				}
			};

			Bitmap bmpImage = RemoteImageCache.sharedInstance(act).getImage(imageInfo);
			iv1.setImageBitmap(bmpImage);
		}
		tot= Toast.makeText(act, "", Toast.LENGTH_SHORT);
		tot.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
		tot.setView(rootView);
		tot.show();

	}

	public void dismissPopNotification(boolean animated) {

	}

	/**
	 * Dismisses any open popup first so only one is tracked; its edit and close buttons use the
	 * listeners below.
	 */
	public void presentProfileView(CHAOUser user) {
		if (presentingUserPopupView != null) {
			presentingUserPopupView.dismiss();
		}

		presentingUserPopupView = new CHAOProfilePopupDialog(act, user, lisEdit, lisClose);
		presentingUserPopupView.show();

	}

	public void presentProfileView(CHAOUser user, DialogInterface.OnDismissListener listener) {
		if (presentingUserPopupView != null) {
			presentingUserPopupView.dismiss();
		}

		presentingUserPopupView = new CHAOProfilePopupDialog(act, user, lisEdit, lisClose);
		presentingUserPopupView.show();
		// The dismiss listener is attached after show and fires on any dismissal, including one
		// caused by a later presentProfileView call.
		presentingUserPopupView.setOnDismissListener(listener);

	}

	public void dismissProfileView(boolean animated) {
		if (presentingUserPopupView != null) {
			presentingUserPopupView.dismiss();
			presentingUserPopupView = null;
		}
	}

	/**
	 * Close button: dismisses the popup and forgets it.
	 */
	private OnClickListener lisClose = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (presentingUserPopupView != null) {
				presentingUserPopupView.dismiss();
				presentingUserPopupView = null;
			}
		}
	};

	/**
	 * Edit button: closes the popup, then opens profile editing with FLAG_ACTIVITY_CLEAR_TOP like
	 * presentMenuViewControllerAnimated.
	 */
	private OnClickListener lisEdit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (presentingUserPopupView != null) {
				presentingUserPopupView.dismiss();
				presentingUserPopupView = null;
			}
			Intent intent=new Intent(act, CHAOMenuProfileEditingTableViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			act.startActivity(intent);

		}
	};

	public void delegateDidUpdateUserProfile() {
		if (chaoSDKHandler != null) {
			chaoSDKHandler.CHAOSDKDidUpdateUserProfile();
		}
	}

	/**
	 * Reports whatever networkStatus holds at the moment of the call.
	 */
	public void delegateDidFinishInitializeWithNetworkStatus() {
		if (chaoSDKHandler != null) {
			chaoSDKHandler.CHAOSDKDidFinishInitializeWithNetworkStatus(networkStatus);
		}
	}

	/**
	 * Sends currentLoginStatus with the login user's sequence ID, or "" when no user is loaded.
	 */
	public void delegateDidUpdateLoginStatus() {

		if (modelContext.loginUser != null) {
			if(chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidUpdateLoginStatus(currentLoginStatus(), modelContext.loginUser.sequenceID);
			}
		} else {
			Log.d("GALA_TAG", "loginuser is null");
			if(chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidUpdateLoginStatus(currentLoginStatus(), "");
			}
		}

	}

	private void setNetworkStatus(int networkStatus) {
		setNetworkStatus(networkStatus, false);
	}

	/**
	 * A no-op when the status is unchanged or when going from NotLoggedIn to Offline, so a
	 * logged-out user is never downgraded to merely offline. Offline drops the stream; NotLoggedIn
	 * also cancels requests and logs the model out. The handler hears only real changes, and only
	 * when shouldDelegate is true.
	 */
	private void setNetworkStatus(int networkStatus, boolean shouldDelegate) {
		if (this.networkStatus == networkStatus || (this.networkStatus == CHAOSDKNetworkStatusNotLoggedIn && networkStatus == CHAOSDKNetworkStatusOffline)) {
			return;
		}

		this.networkStatus = networkStatus;

		switch (this.networkStatus) {
		case CHAOSDKNetworkStatusOffline:
			disconnectFromStream();
			break;
		case CHAOSDKNetworkStatusNotLoggedIn: {
			apiClient.cancelAllRequest();
			disconnectFromStream();
			modelContext.handleLogout();
			break;
		}
		default:
			break;
		}

		if (shouldDelegate) {
			if (chaoSDKHandler != null) {
				chaoSDKHandler.CHAOSDKDidUpdateNetworkStatus(this.networkStatus);
			}
		}

	}

	/**
	 * Without an error object only the status code is used, so the default texts for that code
	 * apply.
	 */
	private void __handleAPIResponse(CHAOAPIResponse response, boolean shouldDelegateNetworkStatus) {
		if (response == null || response.errorObject == null) {
			// No response at all is handled like an unreachable server, code 0.
			__handleAPIResponseWithStatusCode(response == null ? 0 : response.responseCode, null, null, shouldDelegateNetworkStatus);
		} else {
			__handleAPIResponseWithStatusCode(response.responseCode, response.errorObject.errorTitle, response.errorObject.errorDescription, shouldDelegateNetworkStatus);
		}
	}

	/**
	 * Maps a status code to status changes and a pop notification, e.g. 503 sets Maintenance with
	 * title "503 Service Unavailable", and an unlisted 502 gives "502 Server error". A non-empty
	 * server title or message replaces the default, and a notification is always shown.
	 */
	private void __handleAPIResponseWithStatusCode(int statusCode, String title, String message, boolean shouldDelegateNetworkStatus) {
		Util.logD("--__handleAPIResponseWithStatusCode:" + statusCode + " " + title + " " + message + " " + shouldDelegateNetworkStatus);
		String notificationTitle, notificationMessage;
		switch (statusCode) {
		case 0:
			notificationTitle = "Failed to communicate";
			notificationMessage = act.getResources().getString(getIdentifier("please_try_again_in_a_location_with_good_communication_situation","string"));
			break;

		case 400:
			notificationTitle = "400 Bad Access";
			notificationMessage = act.getResources().getString(getIdentifier("request_is_invalid","string"));
			break;

		case 401: {
			// The status is already NotLoggedIn when forceLogout runs, so its own delegated
			// setNetworkStatus is a no-op and the handler hears only this call, as
			// shouldDelegateNetworkStatus decides; 409 and 410 follow the same order.
			setNetworkStatus(CHAOSDKNetworkStatusNotLoggedIn, shouldDelegateNetworkStatus);
			Log.d("GALA_TAG", "401 Authorization Required");
			forceLogout();
			notificationTitle = "401 Authorization Required";
			notificationMessage = act.getResources().getString(getIdentifier("need_to_login", "string"));

			break;
		}
		case 403:
			notificationTitle = "403 Forbidden";
			notificationMessage = act.getResources().getString(getIdentifier("this_action_is_not_allowed","string"));
			break;

		case 404:
			notificationTitle = "404 Not Found";
			notificationMessage = act.getResources().getString(getIdentifier("requested_url_does_not_exist","string"));
			break;

		case 409: {
			setNetworkStatus(CHAOSDKNetworkStatusNotLoggedIn, shouldDelegateNetworkStatus);
			Log.d("GALA_TAG", "409 Conflict");
			forceLogout();
			notificationTitle = "409 Conflict";
			notificationMessage = act.getResources().getString(getIdentifier("this_account_will_be_logged_out","string"));

			break;
		}
		case 410:
		{
			setNetworkStatus(CHAOSDKNetworkStatusNotLoggedIn, shouldDelegateNetworkStatus);
			forceLogout();
			Log.d("GALA_TAG", "410 Error");
			notificationTitle = "410 Error";
			notificationMessage = act.getResources().getString(getIdentifier("can_not_use_chao_now", "string"));
			break;
		}
		case 500:
			// A server error only marks the SDK Offline and keeps the login.
			setNetworkStatus(CHAOSDKNetworkStatusOffline, shouldDelegateNetworkStatus);
			notificationTitle = "500 Internal Server Error";
			notificationMessage = act.getResources().getString(getIdentifier("problem_has_occurred_on_the_server_","string"));

			break;

		case 503:
			setNetworkStatus(CHAOSDKNetworkStatusMaintenance, shouldDelegateNetworkStatus);
			notificationTitle = "503 Service Unavailable";
			notificationMessage = act.getResources().getString(getIdentifier("currently_undergoing_maintenance","string"));
			break;

		default:
			notificationTitle = statusCode + " Server error";
			notificationMessage = act.getResources().getString(getIdentifier("problem_has_occurred_on_the_server_","string"));
			break;
		}

		if (title != null && title.length() > 0) {
			notificationTitle = title;
		}

		if (message != null && message.length() > 0) {
			notificationMessage = message;
		}
		presentPopNotification(notificationTitle, notificationMessage);
	}

	/**
	 * Cuts text to its first 60 UTF-16 units, e.g. a 75-character text keeps characters 0–59; null
	 * passes through unchanged.
	 */
	private String __normalizeCHAOMessageText(String messageText) {
		String normalizedMessageText = messageText;
		if (normalizedMessageText != null && normalizedMessageText.length() > 60) {
			normalizedMessageText = normalizedMessageText.substring(0, 60);
		}
		return normalizedMessageText;
	}

	/**
	 * Opens a popup with a null user at once, then replaces it with the fetched user on 200; on
	 * failure the placeholder popup stays open.
	 */
	private void __fetchAndPresentProfileViewForSpecifiedUser(String sequenceID) {
		if (sequenceID == null || sequenceID.length() == 0) {
			return;
		}

		presentProfileView(null);
		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("seq_id", sequenceID);
		apiClient.api_users(param, new CHAOAPIClientListener() {
			@Override
			public void onComplete(CHAOAPIResponse response) {
				if (response != null && response.responseCode == 200) {

					JSONObject json= response.jsonObject;
					CHAOUser user= new CHAOUser().initWithObject(json);				
					presentProfileView(user);
				}
			}
		});
	}

	/**
	 * Posts startOnlinizeSDKWithCallback to run after 20*1000 = 20000 ms on the calling thread's
	 * Looper; each call posts its own attempt.
	 */
	private void onlinzeLoop() {
		Util.logD("-----onlinzeLoop-----");
		
		isScheduled= false;

		if (isScheduled == false) {
			Handler handler = new Handler();

			Runnable runnabl = new Runnable(){
				@Override
				public  void run() {
					startOnlinizeSDKWithCallback();
				}
			};

			handler.postDelayed(runnabl, 20*1000);

			isScheduled= true;
		}

	}

	/**
	 * Applies the status with delegation and schedules another attempt while it is Offline, so
	 * retries repeat until some other status is reached.
	 */
	private void __startOnlinizeSDKWithCallback(int status) {
		setNetworkStatus(status, true);
		if (status == CHAOSDKNetworkStatusOffline) {
			onlinzeLoop();
		}
	}

	/**
	 * Refused while a retry is in flight. If the status is no longer Offline it re-reports it,
	 * which ends the loop. With profile, friends and pending requests all loaded it only
	 * reconnects the stream; otherwise it reloads them through the second callback chain and
	 * returns whether that request was issued.
	 */
	private boolean startOnlinizeSDKWithCallback() {
		Util.logD("startOnlinizeSDKWithCallback");

		if (isOnlinizing) {
			return false;
		}
		if (networkStatus != CHAOSDKNetworkStatusOffline) {
			__startOnlinizeSDKWithCallback(networkStatus);
			return true;
		}

		isOnlinizing = true;

		if (modelContext.loginUser != null && modelContext.friendUsers != null && modelContext.pendingFriendRequests != null) {
			boolean established = startConnectingToStreamWithCallback();
			if (established) {
				isOnlinizing = false;
				__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOnline);
			} else {
				isOnlinizing = false;
				__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOffline);
			}
			return true;
		}
		String requestIdentifier = apiClient.api_profile(null, profileCallBack2);
		return requestIdentifier != null;
	}

	/**
	 * Retry versions of the profile, friends and pending callbacks: they send the same requests
	 * but end through __startOnlinizeSDKWithCallback after clearing isOnlinizing, leaving
	 * isInitializing and the welcome toast alone.
	 */
	CHAOAPIClientListener profileCallBack2= new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {

			if (response != null && response.responseCode == 200) {
				modelContext.updateLoginUserWithResponseObject(response.jsonObject);
				Hashtable<String, String> q= new Hashtable<String, String>();
				q.put("q_online", "any");
				q.put("q_tentative", "any");
				apiClient.api_friends(q, friendsCallback2);
			} else {
				__handleAPIResponse(response, false);
				isOnlinizing = false;
				__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOffline);
			}
		}
	};

	/**
	 * Stores friends and asks for pending requests; failure ends this attempt Offline, which
	 * schedules the next one.
	 */
	CHAOAPIClientListener friendsCallback2= new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			if (response != null && response.responseCode == 200) {
				modelContext.updateFriendUsersWithResponseObject(response.jsonObject);
				apiClient.api_friends_pending(null, friendsPendingCallback2);
			} else {
				__handleAPIResponse(response, false);
				isOnlinizing = false;
				__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOffline);
			}
		}

	};

	/**
	 * Stores pending requests and reconnects the stream; the immediate result decides between
	 * Online and another Offline retry.
	 */
	CHAOAPIClientListener friendsPendingCallback2= new CHAOAPIClientListener() {

		@Override
		public void onComplete(CHAOAPIResponse response) {
			if (response != null && response.responseCode == 200) {
				modelContext.updatePendingFriendRequestsWithResponseObject(response.jsonObject);
				boolean established = startConnectingToStreamWithCallback();
				if (established) {
					isOnlinizing = false;
					__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOnline);
				} else {
					isOnlinizing = false;
					__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOffline);
				}
			} else {
				__handleAPIResponse(response, false);
				isOnlinizing = false;
				__startOnlinizeSDKWithCallback(CHAOSDKNetworkStatusOffline);
			}
		}
	};

	/**
	 * Detaches the handler before disconnecting and drops the client, so the next connection
	 * attempt builds a new one.
	 */
	public void disconnectFromStream() {
		if (streamClient != null) {
			streamClient.setHandler(null);
			streamClient.disconnect();
			streamClient = null;
		}
	}
}
