/*
 * Shows a dimmed, full-screen popup for one user: nickname, bio, thumbnail, a status label, and up
 * to two action buttons whose labels, looks and actions depend on the user's state in the SDK
 * model context. onCreate inflates the layout and calls setLayout to find the views and build the
 * block and ignore confirmation builders. It then calls setProfile to fill in the name, bio and
 * image, and afterwards onStart runs layoutSubviews to set up the status and buttons. Each action
 * sends the user's seq_id through the SDK API client. On response code 200, the block, unblock,
 * accept and ignore handlers update the shared model context and run layoutSubviews again, so the
 * popup shows the new state without being reopened. The shown code sets cUser only in the
 * four-argument constructor.
 */
package net.syriren.galachaosdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;

public class CHAOProfilePopupDialog extends Dialog{
	/**
	 * Used for resources, toasts, the image cache and starting activities; the SDK instance is
	 * looked up through getOwnerActivity() instead.
	 */
	private Context context;
	private CHAOUser cUser;
	private TextView userNicknameLabel, userStatusLabel, tvBio;
	private Button customButton1, customButton2;
	private View rootView;
	private ImageView ivThumbnail, btnClose;
	private FrameLayout bioView;
	
	/**
	 * Stored by the four-argument constructor and applied in onCreate through setClickListener.
	 */
	private View.OnClickListener mEditProfileClickListener, mCloseClickListener;
	
	/**
	 * Both builders are created in setLayout and shown by blockButtonDidPushed and
	 * requestRejectButtonDidPushed; the real API call happens in their positive buttons.
	 */
	private AlertDialog.Builder blockDialog;
	private AlertDialog.Builder friendRequestRejectDialog;
	/**
	 * Collects the request identifiers returned by the friend-request, unblock and accept calls;
	 * it exists only after onCreate has finished.
	 */
	private CHAOAPIClientExecutionPool executionPool;
	
	/**
	 * The order matters: rootView must be inflated before setLayout looks up views in it, and
	 * setProfile and setClickListener use the views that setLayout assigns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		
		// Replaces the window attributes with fresh LayoutParams that carry only the dim flag and
		// a dim amount of 0.8.
		this.getWindow().setAttributes(lpWindow);
		setCanceledOnTouchOutside(true);
		
		LayoutInflater inf = getLayoutInflater();
		rootView = inf.inflate(ChaoSDK.getIdentifier("chao_profile_popup_view", "layout"),null);
		
		setContentView(rootView);
		setLayout();
		setProfile(cUser);
		// Because onStart runs after onCreate, layoutSubviews later replaces customButton1's
		// listener in every branch it handles. The edit listener set here survives only for a
		// relationship code that none of those branches matches.
		setClickListener(mEditProfileClickListener,mCloseClickListener);
		
		executionPool = new CHAOAPIClientExecutionPool().initWithAPIClient(ChaoSDK.sharedInstance(this.getOwnerActivity()).apiClient);
		
	}
	
	
	protected void onStart(){
		super.onStart();
		// Layout the subviews
		layoutSubviews();
	}
	
	protected void layoutSubviews()
	{
		super.onStart();
		
		// The bio is shown only when it is non-blank after trimming; a bio of "  " hides it.
		// INVISIBLE keeps the bio's space in the layout.
		if(cUser!=null&&cUser.bio!=null&&cUser.bio.trim().length()>0){
			tvBio.setText(cUser.bio.trim());
			bioView.setVisibility(View.VISIBLE);
		}else{
			bioView.setVisibility(View.INVISIBLE);
		}
		
		// A pending friend request is checked first and wins over any relationship code, giving
		// the user Ignore and Approve buttons.
		if(ChaoSDK.sharedInstance(this.getOwnerActivity()).modelContext.isPendingFriendRequestUser(cUser)){
			this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("friend_request_is_coming", "string")));
			this.userStatusLabel.setTextColor(Color.rgb(0, 169, 193));
			
			this.customButton1.setText(
					context.getResources().getString(ChaoSDK.getIdentifier("ignore", "string")));
			this.customButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){CHAOProfilePopupDialog.this.requestRejectButtonDidPushed();}
			});
			
			this.customButton2.setText(
					context.getResources().getString(ChaoSDK.getIdentifier("approve", "string")));
			this.customButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){CHAOProfilePopupDialog.this.requestAcceptButtonDidPushed();}
			});
			this.customButton2.setVisibility(View.VISIBLE);
			
			// fully transparent white
			ivThumbnail.setBackgroundColor(0x00FFFFFF);
		}
		else
		{
			// The cases handled are 1, 2, 4, 5 and 6; any other value leaves the labels and
			// buttons as they were set before.
			int relationship = ChaoSDK.sharedInstance(this.getOwnerActivity()).modelContext.relationshipBetweenUser(cUser);
			switch (relationship) {
			// Relationship 1 labels the user with the "you" string and offers only the
			// edit-profile button.
			case 1:
				this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("you", "string")));
				this.userStatusLabel.setTextColor(Color.GRAY);
				
				this.customButton1.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("edit_profile", "string")));
				this.customButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.editProfileButtonDidSelect();}
				});
				
				this.customButton2.setVisibility(View.GONE);
				this.customButton2.
					setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				
				// Only privileges 1, 2 and 3 change the thumbnail background; other values keep
				// whatever background it already had.
				switch (cUser.userPrivilege) {
				case 1:
					ivThumbnail.setBackgroundColor(Color.rgb(255, 255, 255));
					break;
				case 2:
					ivThumbnail.setBackgroundColor(Color.rgb(204,229,149));
					break;		
				case 3:
					ivThumbnail.setBackgroundColor(Color.rgb(254,221,93));
					break;	
				default:
					break;
				}
				
				break;

			case 2:
				
				this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("blocking", "string")));
				this.userStatusLabel.setTextColor(Color.rgb(217, 63, 64));
				// Hides the bio even when the check at the start of this method made it visible.
				bioView.setVisibility(View.INVISIBLE);
				
				this.customButton1.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("unblock", "string")));
				this.customButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.unblockButtonDidSelect();}
				});
				
				this.customButton2.setVisibility(View.GONE);
				this.customButton2.
					setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				
				ivThumbnail.setBackgroundColor(0x00FFFFFF);
				break;
				
			// Worked example: cUser privilege 2 and logged-in privilege 1 disable both buttons.
			// With privileges 2 and 2, both buttons stay active.
			case 4:
				this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("played_with_recently", "string")));
				this.userStatusLabel.setTextColor(Color.GRAY);
				
				this.customButton1.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("block", "string")));
				this.customButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.blockButtonDidPushed();}
				});
				
				this.customButton2.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("become_friends", "string")));
				this.customButton2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.requestFriendButtonDidSelect();}
				});
				this.customButton2.setVisibility(View.VISIBLE);
				
				// The friend button works only if neither side has privilege 1. Otherwise it stays
				// visible with the disabled drawable and no listener.
				if(cUser.userPrivilege!=1 
						&& ChaoSDK.sharedInstance(this.getOwnerActivity()).modelContext.loginUser.userPrivilege!=1){
					this.customButton2.
						setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				}else{
					this.customButton2.setBackgroundResource(ChaoSDK.getIdentifier("form_button_disabled", "drawable"));
					this.customButton2.setOnClickListener(null);
				}
				
				// The block button depends only on the logged-in user's privilege: not for privilege 1.
				if(ChaoSDK.sharedInstance(this.getOwnerActivity()).modelContext.loginUser.userPrivilege!=1){
					this.customButton1.
						setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				}else{
					this.customButton1.setBackgroundResource(ChaoSDK.getIdentifier("form_button_disabled", "drawable"));
					this.customButton1.setOnClickListener(null);
				}
				
				ivThumbnail.setBackgroundColor(0x00FFFFFF);
				break;
				
			case 5:
				this.customButton1.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("block", "string")));
				this.customButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.blockButtonDidPushed();}
				});
				
				this.customButton2.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("greet", "string")));
				this.customButton2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.sendMessageButtonDidSelect();}
				});
				
				// The greet button is active only while cUser.isOnline is true; offline, it stays
				// visible but has the disabled drawable and no listener.
				if(cUser.isOnline){
					this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("online", "string")));
					this.userStatusLabel.setTextColor(Color.rgb(118, 186, 7));	
					this.customButton2.
						setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				}else{
					this.userStatusLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("offline", "string")));
					this.userStatusLabel.setTextColor(Color.LTGRAY);
					this.customButton2.
						setBackgroundResource(ChaoSDK.getIdentifier("form_button_disabled", "drawable"));
					this.customButton2.setOnClickListener(null);
				}
				this.customButton2.setVisibility(View.VISIBLE);
				ivThumbnail.setBackgroundColor(0x00FFFFFF);
				break;
				
			case 6:
				// The status text is cleared, so the red colour set next has no visible effect
				// until other text is set.
				this.userStatusLabel.setText("");
				this.userStatusLabel.setTextColor(Color.rgb(217, 63, 64));
				this.customButton1.setText(
						context.getResources().getString(ChaoSDK.getIdentifier("become_friends", "string")));
				this.customButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){CHAOProfilePopupDialog.this.requestFriendButtonDidSelect();}
				});
				this.customButton2.setVisibility(View.GONE);
				
				// As for relationship 4, privilege 1 on either side disables the friend button.
				if(cUser!=null && (cUser.userPrivilege==1 
						|| ChaoSDK.sharedInstance(this.getOwnerActivity()).modelContext.loginUser.userPrivilege==1)){
					this.customButton1.setBackgroundResource(ChaoSDK.getIdentifier("form_button_disabled", "drawable"));
					this.customButton1.setOnClickListener(null);
				}else{
					this.customButton1.
						setBackgroundResource(ChaoSDK.getIdentifier("form_button", "drawable"));
				}
				
				ivThumbnail.setBackgroundColor(0x00FFFFFF);
				// With no user, a "getting information" placeholder replaces the nickname and both
				// buttons are hidden. Otherwise the nickname and thumbnail are set again here,
				// duplicating setProfile.
				if(cUser==null){
					userNicknameLabel.setText(context.getResources().getString(ChaoSDK.getIdentifier("getting_information", "string")));
					customButton1.setVisibility(View.GONE);
					customButton2.setVisibility(View.GONE);
				}else{
					userNicknameLabel.setText(cUser.nickname);
					customButton1.setVisibility(View.VISIBLE);
					customButton2.setVisibility(View.GONE);
					if(cUser.thumbnailURL!=null){
						ImageInfo imageInfo = new ImageInfo(cUser.sequenceID, cUser.thumbnailURL);
						imageInfo.listener = new ImageCacheListener() {
							public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
								CHAOProfilePopupDialog.this.ivThumbnail.setImageBitmap(bitmap);
							}
						};
						
						// The bitmap returned now is shown at once; if the cache later calls
						// onSuccess, that bitmap replaces it.
						Bitmap bmpImage = RemoteImageCache.sharedInstance(context).getImage(imageInfo);
						this.ivThumbnail.setImageBitmap(bmpImage);
					}
				}
				break;
				
			default:
				break;
			}

			
		}
	}
	/**
	 * Closes the popup first, then asks the SDK to open its input view for a list holding only
	 * cUser, passing 4 as the second argument.
	 */
	protected void sendMessageButtonDidSelect(){
		this.dismiss();
		ArrayList<CHAOUser>users = new ArrayList<CHAOUser>();
		users.add(cUser);
		ChaoSDK.sharedInstance(this.getOwnerActivity()).presentCHAOInputViewForUsers(users, 4);
	}
	
	/**
	 * Only response code 200 produces feedback, a short toast. Other codes are silent, and the
	 * popup is not laid out again either way.
	 */
	protected void requestFriendButtonDidSelect(){
		Hashtable <String, String> friendsRequestsParam = new Hashtable<String, String>();
		friendsRequestsParam.put("seq_id", cUser.sequenceID);
		

		String executingAPIIdentifier = ChaoSDK.sharedInstance(this.getOwnerActivity()).apiClient.api_friends_request(friendsRequestsParam, 
			new CHAOAPIClient.CHAOAPIClientListener() {
			public void onComplete(CHAOAPIResponse response) {
				switch(response.responseCode)
				{
				case 200:
					Toast.makeText(
							CHAOProfilePopupDialog.this.context, 
							CHAOProfilePopupDialog.this.context.getResources().
							getString(ChaoSDK.getIdentifier("sent_a_friend_request", "string")), Toast.LENGTH_SHORT).show();
					
					break;
				default:
					break;
				}
			}
		});
		// The identifier returned by the API call is registered with this dialog's execution pool.
		executionPool.addRequestIdentifier(executingAPIIdentifier);
	}
	
	protected void blockButtonDidPushed(){
		this.blockDialog.show();
	}
	
	/**
	 * On code 200, clears isBlocked, pushes the changed user into the model context and re-runs
	 * layoutSubviews, so the relationship branch can switch away from "blocking".
	 */
	protected void unblockButtonDidSelect(){
		Hashtable <String, String> friendsUnblockAnswerParam = new Hashtable<String, String>();
		friendsUnblockAnswerParam.put("seq_id", cUser.sequenceID);
		
		String executingAPIIdentifier = ChaoSDK.sharedInstance(this.getOwnerActivity()).apiClient.api_friends_unblock(friendsUnblockAnswerParam, new CHAOAPIClient.CHAOAPIClientListener() {
			public void onComplete(CHAOAPIResponse response) {
				switch(response.responseCode)
				{
				case 200:
					CHAOProfilePopupDialog.this.cUser.isBlocked = false;
					ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).
						modelContext.updateAllUsersWithUser(CHAOProfilePopupDialog.this.cUser);
					CHAOProfilePopupDialog.this.layoutSubviews();
					break;
				default:
					break;
				}
			}
		});
		executionPool.addRequestIdentifier(executingAPIIdentifier);
	}
	
	/**
	 * Dismisses the popup and opens the profile-editing activity. FLAG_ACTIVITY_CLEAR_TOP brings
	 * an existing instance of that activity to the top instead of stacking another one.
	 */
	protected void editProfileButtonDidSelect(){
		this.dismiss();
		Intent intent = new Intent(context, CHAOMenuProfileEditingTableViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * Sends action "accept" for cUser. On code 200, records the accepted request in the model
	 * context and lays the popup out again, which lets the pending-request branch give way to the
	 * relationship branch.
	 */
	protected void requestAcceptButtonDidPushed(){
		Hashtable <String, String> friendsPendingAnswerParam = new Hashtable<String, String>();
		friendsPendingAnswerParam.put("seq_id", cUser.sequenceID);
		friendsPendingAnswerParam.put("action", "accept");
		
		String requestIdentifier = ChaoSDK.sharedInstance(this.getOwnerActivity()).apiClient.api_friends_pending_answer(friendsPendingAnswerParam,  
			new CHAOAPIClient.CHAOAPIClientListener() {
			public void onComplete(CHAOAPIResponse response) {
				switch(response.responseCode)
				{
				case 200:
					ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).
						modelContext.respondToFriendRequestOfUser(CHAOProfilePopupDialog.this.cUser, true);
					CHAOProfilePopupDialog.this.layoutSubviews();
					break;
				default:
					break;
				}
			}
		});
		executionPool.addRequestIdentifier(requestIdentifier);
	}
	
	/**
	 * Only shows the confirmation; the ignore request is sent from that builder's positive button.
	 */
	protected void requestRejectButtonDidPushed(){
		this.friendRequestRejectDialog.show();
	}
	
	protected void cancelButtonDidSelect(){
		this.dismiss();
	}
	
	/**
	 * Leaves cUser and both listeners null, so setProfile does nothing and setClickListener
	 * returns early.
	 */
	public CHAOProfilePopupDialog(Context context) {
		super(context, ChaoSDK.getIdentifier("Theme_Translucent_NoTitleBar_Fullscreen", "style"));
		this.context=context;
	}
	
	public CHAOProfilePopupDialog(Context context, CHAOUser user, View.OnClickListener edit, View.OnClickListener close) {
		super(context, ChaoSDK.getIdentifier("Theme_Translucent_NoTitleBar_Fullscreen", "style"));
		this.context=context;
		cUser = user;
		mEditProfileClickListener = edit;
		mCloseClickListener = close;
	}
	
	/**
	 * A null user leaves the views untouched. The bio is set here without trimming, but
	 * layoutSubviews overwrites it with the trimmed text and decides whether it is visible.
	 */
	public void setProfile(CHAOUser user){
		if(user!=null){
			userNicknameLabel.setText(user.nickname);
			tvBio.setText(user.bio);
			if(user.thumbnailURL!=null){
				ImageInfo imageInfo = new ImageInfo(user.sequenceID, user.thumbnailURL);
				imageInfo.listener = new ImageCacheListener() {
					public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
						CHAOProfilePopupDialog.this.ivThumbnail.setImageBitmap(bitmap);
					}
				};
				
				Bitmap bmpImage = RemoteImageCache.sharedInstance(context).getImage(imageInfo);
				ivThumbnail.setImageBitmap(bmpImage);
			}
		}
	}
	
	
	/**
	 * Both listeners must be non-null; if either is null, neither the close button nor
	 * customButton1 gets a listener here.
	 */
	public void setClickListener (View.OnClickListener edit, View.OnClickListener close){
		if(edit==null||close==null)return;
		btnClose.setOnClickListener(close);
		customButton1.setOnClickListener(edit);
	}
	
	/**
	 * Must run after rootView is inflated, because it assigns every view field that the other
	 * methods use.
	 */
	private void setLayout(){
		this.blockDialog = new AlertDialog.Builder(this.context);
		this.blockDialog.setMessage(this.context.getResources().getString(ChaoSDK.getIdentifier("do_you_want_to_block", "string")));
		this.blockDialog.setNegativeButton(this.context.getResources().getString(ChaoSDK.getIdentifier("cancel", "string")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The block request is fired and the confirmation is dismissed immediately, without
		// waiting for the reply. Its identifier is not added to executionPool.
		this.blockDialog.setPositiveButton(this.context.getResources().getString(ChaoSDK.getIdentifier("block", "string")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Hashtable <String, String> friendsBlockParam = new Hashtable<String, String>();
				friendsBlockParam.put("seq_id", CHAOProfilePopupDialog.this.cUser.sequenceID);
				
				ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).apiClient.api_friends_block(friendsBlockParam, new CHAOAPIClient.CHAOAPIClientListener() {
					public void onComplete(CHAOAPIResponse response) {
						switch(response.responseCode)
						{
						case 200:
							// Marks the user as blocked locally and shares the change through the
							// model context before re-running layoutSubviews.
							CHAOProfilePopupDialog.this.cUser.isBlocked = true;
							ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).
								modelContext.updateAllUsersWithUser(CHAOProfilePopupDialog.this.cUser);
							CHAOProfilePopupDialog.this.layoutSubviews();
							break;
						default:
							break;
						}
					}
				});
				dialog.dismiss();
			}
		});
		
		this.friendRequestRejectDialog = new AlertDialog.Builder(this.context);
		this.friendRequestRejectDialog.setMessage(this.context.getResources().getString(ChaoSDK.getIdentifier("do_you_ignore_a_friend_request", "string")));
		this.friendRequestRejectDialog.setNegativeButton(this.context.getResources().getString(ChaoSDK.getIdentifier("cancel", "string")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Sends action "ignore" for cUser; the confirmation closes immediately, and the popup
		// updates only if the reply is code 200.
		this.friendRequestRejectDialog.setPositiveButton(this.context.getResources().getString(ChaoSDK.getIdentifier("ignore", "string")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Hashtable <String, String> friendsPendingAnswerParam = new Hashtable<String, String>();
				friendsPendingAnswerParam.put("seq_id", CHAOProfilePopupDialog.this.cUser.sequenceID);
				friendsPendingAnswerParam.put("action", "ignore");
				
				ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).apiClient.api_friends_pending_answer(friendsPendingAnswerParam, new CHAOAPIClient.CHAOAPIClientListener() {
					public void onComplete(CHAOAPIResponse response) {
						switch(response.responseCode)
						{
						case 200:
							// Passing false records the request as declined in the model context,
							// mirroring the accept handler, which passes true.
							ChaoSDK.sharedInstance(CHAOProfilePopupDialog.this.getOwnerActivity()).
								modelContext.respondToFriendRequestOfUser(CHAOProfilePopupDialog.this.cUser, false);
							CHAOProfilePopupDialog.this.layoutSubviews();
							break;
						default:
							break;
						}
					}
				});
				dialog.dismiss();
			}
		});
		
		
		// 프로필 이미지
		ivThumbnail = (ImageView) rootView.findViewById(
						ChaoSDK.getIdentifier("iv_profile_popup_thumbnail", "id"));
		
		userNicknameLabel = (TextView)rootView.findViewById(
					ChaoSDK.getIdentifier("tv_profile_popup_nickname", "id"));
		
		userStatusLabel = (TextView)rootView.findViewById(
						ChaoSDK.getIdentifier("tv_profile_popup_status", "id"));
		
		// The close control is an ImageView used as a button; its listener comes only from
		// setClickListener.
		btnClose =(ImageView)rootView.findViewById(
				ChaoSDK.getIdentifier("iv_profile_popup_x", "id"));
		customButton1=(Button)rootView.findViewById(
				ChaoSDK.getIdentifier("btn_profile_popup1", "id"));
		
		// Both buttons get the same light grey text colour; layoutSubviews changes only their
		// text, listeners, backgrounds and visibility.
		customButton1.setTextColor(Color.rgb(200, 200, 200));
		
		customButton2=(Button)rootView.findViewById(
				ChaoSDK.getIdentifier("btn_profile_popup2", "id"));
		customButton2.setTextColor(Color.rgb(200, 200, 200));
		// The second button starts hidden, and only the layoutSubviews branches that need it make
		// it visible.
		customButton2.setVisibility(View.GONE);
		
		bioView = 
			(FrameLayout)rootView.findViewById(
					ChaoSDK.getIdentifier("ll_profile_popup_bio", "id"));
		// The bio starts invisible until layoutSubviews finds a non-blank bio.
		bioView.setVisibility(View.INVISIBLE);
		tvBio = (TextView)rootView.findViewById(
				ChaoSDK.getIdentifier("tv_profile_popup_bio", "id"));
		tvBio.setTextColor(Color.rgb(56, 84, 135));
	}
	

}
