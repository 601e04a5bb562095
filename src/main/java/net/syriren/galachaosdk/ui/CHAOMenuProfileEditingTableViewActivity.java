/*
 * Shows and edits the logged-in user's profile in a landscape screen: a thumbnail, a bio field,
 * account tier details and a list of settings rows. onCreate binds the views and a request pool.
 * Each onResume rebuilds everything from the login user through updateOutlets, and each onStop
 * passes a changed bio or search opt-out to the profile-update API, which updates the shared model
 * and notifies the delegate on success. For tiers 2 and 3, tapping the photo starts a gallery
 * pick, then a 128x128 crop into a file on external storage, and that file is uploaded as the new
 * thumbnail. Rows open an input screen for nickname, phone, mail or password, while the switch row
 * writes isSearchChecked, which the adapter's checkbox and apiProfileUpdate share.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;
import net.syriren.galachaosdk.util.Util;

public class CHAOMenuProfileEditingTableViewActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Pending search opt-out value. updateOutlets seeds it from the user, the checkbox listener
	 * changes it, and apiProfileUpdate compares it with the user to decide whether a request is
	 * needed.
	 */
	private boolean isSearchChecked = false;

	// tag for ListView
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";

	/**
	 * Row kinds stored under ITEM_TYPE. getView shows an arrow for "Button" and treats any other
	 * value as the search checkbox row.
	 */
	public static final String ITEM_TYPE_BUTTON = "Button";
	public static final String ITEM_TYPE_SWITCH = "Switch";

	/**
	 * Builds one settings row as a fresh map holding its type, title and caption, so no two rows
	 * share a map.
	 */
	public Map <String, String> createItem( String type, String title, String caption )
	{
		Map <String, String> item = new HashMap <String, String>();
		item.put( ITEM_TYPE, type );
		item.put( ITEM_TITLE, title );
		item.put( ITEM_CAPTION, caption );
		return item;
	}

	// for display
	private ImageView profileImage;
	private EditText statusEditText;
	
	// about account information
	private TextView textViewStatus;
	/**
	 * Holds the ID text, and is shown only for tiers 2 and 3.
	 */
	private LinearLayout sequenceIDView;
	private TextView textViewChaoID;
	private TextView PromotionView;
	// for changing user icon
	private TextView thumbnailImageButton;

	// updating profile
	private CHAOUser user;

	// about settings menu
	public ArrayList <Map <String, String>> login; 

	/**
	 * Replaced with a new adapter on every updateOutlets call, that is, on every resume.
	 */
	private EditListAdapter adapter;

	// about images
	private File uploadFile;
	/**
	 * Input to the crop step, holding the image URI returned by the picker or capture result.
	 */
	private Uri captureFileUri;
	/**
	 * Output file of the crop. It is set before the crop starts and read back in onActivityResult
	 * to build uploadFile.
	 */
	private Uri cropFileUri;

	private CHAOAPIClientExecutionPool executionPool;

	/**
	 * Request codes that onActivityResult uses to tell results apart. Capture and pick results
	 * both lead to the crop, and the crop result leads to the upload.
	 */
	private static final int REQ_CODE_PICK_PICTURE = 1;
	private static final int REQ_CODE_IMAGE_CAPTURE = 2;
	private static final int REQ_CODE_IMAGE_CROP = 3;

	/**
	 * Subfolder under the external storage root where crop output files are created.
	 */
	private String photo_path = "/chao_image";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Layouts, ids and strings are all resolved by name through ChaoSDK.getIdentifier rather
		// than through generated constants.
		setContentView( ChaoSDK.getIdentifier( "chao_menu_profile_editing_table_view_activity", "layout" ) );
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

		findViewById( ChaoSDK.getIdentifier( "btn_profile_close", "id" ) ).setOnClickListener( this );

		profileImage = (ImageView) findViewById( ChaoSDK.getIdentifier( "iv_profile_person", "id" ) );
		statusEditText = (EditText) findViewById( ChaoSDK.getIdentifier( "et_profile_status", "id" ) );
		thumbnailImageButton = (TextView) findViewById( ChaoSDK.getIdentifier( "photoEdit", "id" ) );
		// Starts hidden; updateOutlets shows this label only for tiers 2 and 3.
		thumbnailImageButton.setVisibility(View.GONE);
		textViewStatus = (TextView) findViewById( ChaoSDK.getIdentifier( "tv_profile_big", "id" ) );
		sequenceIDView = (LinearLayout) findViewById( ChaoSDK.getIdentifier( "sequenceIDView", "id" ) );
		textViewChaoID = (TextView) findViewById( ChaoSDK.getIdentifier( "textViewChaoID", "id" ) );
		PromotionView = (TextView) findViewById(ChaoSDK.getIdentifier("PromotionView", "id"));

		// Wraps the SDK's shared API client and records request identifiers, so onDestroy can
		// cancel what apiPhotoUpload started.
		executionPool = new CHAOAPIClientExecutionPool().initWithAPIClient( ChaoSDK.sharedInstance( this ).apiClient );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A thumbnail upload still in flight is cancelled with the screen.
		executionPool.cancelAllRequest();
		ChaoSDK.sharedInstance( this ).dismissCHAOChatInputViewAnimated( this, true );
		ChaoSDK.sharedInstance( this ).dismissCHAOInputViewAnimated( this, true );
	}

	/**
	 * Fills every view from the user and rebuilds the row list and adapter. Because onResume calls
	 * it, values edited on the input screen appear on return. The user is taken from the model
	 * only while the field is still null, so later calls reuse that same object.
	 */
	public void updateOutlets()
	{
		if ( user == null )
		{
			user = ChaoSDK.sharedInstance( this ).modelContext.loginUser;
		}

		// Resets the pending opt-out to the stored value each time the screen is shown. onStop has
		// already sent any earlier change by then.
		isSearchChecked = user.searchOptOut;

		// for display
		if ( user.thumbnailURL != null )
		{
			// The cache is keyed by sequence ID and URL. The bitmap getImage returns is shown at
			// once, and onSuccess replaces it when the cache delivers one.
			ImageInfo imageInfo = new ImageInfo( user.sequenceID, user.thumbnailURL );
			imageInfo.listener = new ImageCacheListener()
			{
				@Override
				public void onSuccess( ImageInfo imageInfo, Bitmap bitmap )
				{
					profileImage.setImageBitmap( bitmap );
				}
			};

			Bitmap bmpImage = RemoteImageCache.sharedInstance( getApplicationContext() ).getImage( imageInfo );
			profileImage.setImageBitmap( bmpImage );
		}
		// The field shows the bio trimmed. apiProfileUpdate compares the untrimmed field text
		// against this trimmed value.
		statusEditText.setText( user.bio.trim() );
		
		// Only tiers 2 and 3 make the photo clickable and show the edit label; tier 1 gets
		// neither.
		if((user.userPrivilege == 3) || (user.userPrivilege == 2)) {
			thumbnailImageButton.setVisibility(View.VISIBLE);
			profileImage.setOnClickListener(this);
		}

		// about account information
		switch ( user.userPrivilege )
		{
		// Each of userPrivilege 1, 2 and 3 sets the label, the photo background colour and which
		// of the promotion text or ID row is shown. Any other value leaves these views as the
		// layout defines them.
		case 1:
			textViewStatus.setText( getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "guest_user", "string" ) ) );
			profileImage.setBackgroundColor(Color.rgb(255, 255, 255));
			PromotionView.setVisibility(View.VISIBLE);
			sequenceIDView.setVisibility( View.GONE );
			break;
		case 2:
			textViewStatus.setText( getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "regular_user", "string" ) ) );
			profileImage.setBackgroundColor(Color.rgb(204, 229, 149));
			PromotionView.setVisibility(View.GONE);
			sequenceIDView.setVisibility( View.VISIBLE );
			textViewChaoID.setText( user.sequenceID );
			break;
		case 3:
			textViewStatus.setText( getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "authorized_user", "string" ) ) );
			profileImage.setBackgroundColor(Color.rgb(254, 221, 93));
			PromotionView.setVisibility(View.GONE);
			sequenceIDView.setVisibility( View.VISIBLE );
			textViewChaoID.setText( user.sequenceID );
			break;
		}

		// A null or empty phone or mail is displayed as the localized "none" string. The raw user
		// fields stay untouched for the row-choice test below.
		String _phone_no = user.telephoneNumber;
		String _email = user.mailAddress;

		if ( _phone_no == null || user.telephoneNumber.equals( "" ) )
		{
			_phone_no = getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "none", "string" ) );
		}

		if ( _email == null || user.mailAddress.equals( "" ) )
		{
			_email = getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "none", "string" ) );
		}

		// The rows depend on the account. A non-empty mail address gives five rows, with password
		// at 3 and the switch at 4, whatever the tier. Otherwise tier 1 gets three rows, and other
		// tiers get four with the switch at index 3. For example, a tier 2 user without mail sees
		// nickname, phone, mail and switch, and onItemClick ignores a tap at 3.
		login = new ArrayList <Map <String, String>>();

		if ( user.mailAddress != null && user.mailAddress.length() > 0 )
		{
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "nickname", "string" ) ), user.nickname ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "phone_number", "string" ) ), _phone_no ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "mail_address", "string" ) ), _email ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "change_password", "string" ) ), "" ) );
			login.add( createItem( ITEM_TYPE_SWITCH, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "not_allowed_to_search", "string" ) ), "" ) );
		}
		else if ( user.userPrivilege == 1 )
		{
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "nickname", "string" ) ), user.nickname ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "phone_number", "string" ) ), _phone_no ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "mail_address", "string" ) ), _email ) );
		}
		else
		{
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "nickname", "string" ) ), user.nickname ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "phone_number", "string" ) ), _phone_no ) );
			login.add( createItem( ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "mail_address", "string" ) ), _email ) );
			login.add( createItem( ITEM_TYPE_SWITCH, getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "not_allowed_to_search", "string" ) ), "" ) );
		}

		// list
		adapter = new EditListAdapter( this, ChaoSDK.getIdentifier( "list_complex_2", "layout" ), login );

		ListView list = (ListView) findViewById( ChaoSDK.getIdentifier( "lv_profile", "id" ) );
		// setting up an adapter
		list.setAdapter( adapter );
		// Row taps go to onItemClick, which routes only by position.
		list.setOnItemClickListener( this );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateOutlets();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Hides the keyboard for the bio field whenever the screen leaves the foreground,
		// including when the picker or input screen opens.
		hideTheKeyboard( this, statusEditText );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Runs on every stop, including when the gallery, the crop or the input screen covers this
		// one. apiProfileUpdate sends a request only if the bio or opt-out actually changed.
		apiProfileUpdate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick( final View v )
	{

		// The close button and the photo share this listener. Their ids are resolved at runtime,
		// so an if chain compares them instead of a switch on constants.
		if ( v.getId() == ChaoSDK.getIdentifier( "btn_profile_close", "id" ) )
		{
			onBackPressed();
		}
		else if ( v.getId() == ChaoSDK.getIdentifier( "iv_profile_person", "id" ) )
		{

			// Two choices: index 0 starts a gallery pick, and index 1 (cancel) only closes the
			// dialog.
			final String[] actionList =
			{ getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "choose_from_library", "string" ) ), getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "cancel", "string" ) ) };
			AlertDialog.Builder alt_bld = new AlertDialog.Builder( this );
			alt_bld.setTitle( getApplicationContext().getResources().getString( ChaoSDK.getIdentifier( "profile_picture_settings", "string" ) ) );
			// -1 preselects nothing, so tapping either item runs the listener immediately and the
			// dialog closes itself with cancel.
			alt_bld.setSingleChoiceItems( actionList, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int item )
				{
					if ( item == 0 )
					{
						Intent intent = new Intent();
						intent.setAction( Intent.ACTION_PICK );
						intent.setType( "vnd.android.cursor.dir/image" ); // set the type of data to be retrieved, images on the device [the gallery on Android];
						intent.setData( MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
						startActivityForResult( intent, REQ_CODE_PICK_PICTURE );
					}
					dialog.cancel();
				}
			} );
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Cancelled or failed results from any request are dropped, which leaves captureFileUri
		// and cropFileUri as they were.
		if ( resultCode != RESULT_OK )
		{
			return;
		}

		// A capture or a pick stores the returned URI as the crop input and moves on to the crop.
		// Nothing is uploaded until the crop result arrives.
		if ( requestCode == REQ_CODE_IMAGE_CAPTURE )
		{
			if ( data != null )
			{
				captureFileUri = data.getData();
				goCameraActionCrop();
			}
		}
		else if ( requestCode == REQ_CODE_PICK_PICTURE )
		{
			captureFileUri = data.getData();
			if ( captureFileUri != null )
			{
				goCameraActionCrop();
			}
		}
		else if ( requestCode == REQ_CODE_IMAGE_CROP )
		{
			// The upload reads the file at cropFileUri, which goCameraActionCrop set before
			// starting the crop; a crop app that wrote there may return no intent at all, and
			// returned extras are only checked for null.
			Bundle extras = data == null ? null : data.getExtras();
			if ( data == null || extras != null )
			{
				sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cropFileUri ) );
				uploadFile = new File( cropFileUri.getPath() );
				apiPhotoUpload();
			}
		}
	}

	/**
	 * Starts the system crop action on captureFileUri, asking for a square 1:1 image scaled to
	 * 128x128 and written to a new timestamped file. cropFileUri must be assigned here, before the
	 * activity starts, because the crop result is read from that path, not from the returned
	 * intent.
	 */
	private void goCameraActionCrop()
	{
		// switch to crop mode
		Intent intent = new Intent( "com.android.camera.action.CROP" );
		intent.setDataAndType( captureFileUri, "image/*" );
		intent.putExtra( "crop", "true" );
		// use the cropped image width size, height size equal
		intent.putExtra( "outputX", 128 );
		intent.putExtra( "outputY", 128 );
		// set aspect ratio
		intent.putExtra( "aspectX", 1 );
		intent.putExtra( "aspectY", 1 );
		intent.putExtra( "scale", true );

		// Example: the external root plus "/chao_image/" plus the current milliseconds and ".jpg".
		// Each crop therefore writes a distinct file, and earlier ones stay in the folder.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + photo_path + "/";
		// The folder must exist before the crop app tries to write the output file into it.
		checkFolder( root );
		String filePath = root + System.currentTimeMillis() + ".jpg";
		System.out.println( "--filePath:" + filePath );
		cropFileUri = Uri.fromFile( new File( filePath ) );
		intent.putExtra( "output", cropFileUri );
		startActivityForResult( intent, REQ_CODE_IMAGE_CROP );
	}

	/**
	 * Creates the directory and any missing parents only when the path is not already a directory.
	 * The mkdirs result is not checked.
	 */
	public static void checkFolder( String dir_path )
	{
		File path = new File( dir_path );
		if ( !path.isDirectory() )
		{
			path.mkdirs();
		}
	}

	/**
	 * Renders each row map into the given layout. A "Button" row shows an arrow and hides the
	 * checkbox; any other row does the reverse and binds the checkbox to the shared opt-out state.
	 */
	class EditListAdapter extends BaseAdapter
	{

		private Context context;
		private int layoutId;
		/**
		 * Assigned from the constructor argument, so getCount and getView see the current contents
		 * of the caller's list.
		 */
		private ArrayList <Map <String, String>> items;
		private LayoutInflater inflater;

		/**
		 * コンストラクタです．
		 * 
		 * @param context コンテキスト
		 * @param layoutId レイアウトID
		 * @param list データ
		 */
		public EditListAdapter( Context context, int layoutId, ArrayList <Map <String, String>> list )
		{
			this.context = context;
			this.layoutId = layoutId;
			this.items = list;
			inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return items.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem( int position )
		{
			return items.get( position );
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId( int position )
		{
			// Every row reports id 0, so only the position argument tells rows apart in
			// onItemClick.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// create views
			if ( convertView == null )
			{
				// A recycled view keeps its previous text and visibility. That is why both
				// branches below set the arrow and checkbox visibility explicitly, and title and
				// caption are set on every call.
				convertView = inflater.inflate( layoutId, parent, false );
			}

			// set an item
			TextView textTitle = (TextView) convertView.findViewById( ChaoSDK.getIdentifier( "list_complex_title", "id" ) );
			textTitle.setText( items.get( position ).get( ITEM_TITLE ) );

			TextView textDesc = (TextView) convertView.findViewById( ChaoSDK.getIdentifier( "list_complex_caption", "id" ) );
			textDesc.setText( items.get( position ).get( ITEM_CAPTION ) );

			ImageView imageArrow = (ImageView) convertView.findViewById( ChaoSDK.getIdentifier( "imageViewArrow", "id" ) );

			CheckBox checkSearch = (CheckBox) convertView.findViewById( ChaoSDK.getIdentifier( "checkBoxSearch", "id" ) );

			// Compared by string equality on the stored type, so any value other than "Button"
			// becomes a checkbox row.
			if ( items.get( position ).get( ITEM_TYPE ).equals( ITEM_TYPE_BUTTON ) )
			{
				imageArrow.setVisibility( View.VISIBLE );
				checkSearch.setVisibility( View.GONE );
			}
			else
			{
				imageArrow.setVisibility( View.GONE );
				checkSearch.setVisibility( View.VISIBLE );
				// The listener is attached before setChecked, so setting the box from the pending
				// value also writes isSearchChecked. The box is only ever set to true here, never
				// cleared.
				checkSearch.setOnCheckedChangeListener( mListener );

				if ( isSearchChecked == true )
				{
					checkSearch.setChecked( true );
				}
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick( AdapterView <?> parent, View view, int position, long id )
	{
		// Logs the tap. The id is always 0 here because getItemId returns 0 for every row.
		Util.logD( "js", "position : " + position + " id : " + id );
		// Positions follow the row order built in updateOutlets: 0 nickname, 1 phone, 2 mail, 3
		// password. Reordering those rows means changing this too; position 3 opens password input
		// only where it is a button row, not the search switch.
		if ( position == 0 )
		{
			Intent intent = new Intent( CHAOMenuProfileEditingTableViewActivity.this, CHAOMenuProfileInputViewActivity.class );
			intent.putExtra( "updateProfileType", CHAOMenuProfileInputViewActivity.CHAOSDKUpdateProfileTypeNickname );
			startActivity( intent );
		}
		else if ( position == 1 )
		{
			Intent intent = new Intent( CHAOMenuProfileEditingTableViewActivity.this, CHAOMenuProfileInputViewActivity.class );
			intent.putExtra( "updateProfileType", CHAOMenuProfileInputViewActivity.CHAOSDKUpdateProfileTypeTelephone );
			startActivity( intent );
		}
		else if ( position == 2 )
		{
			Intent intent = new Intent( CHAOMenuProfileEditingTableViewActivity.this, CHAOMenuProfileInputViewActivity.class );
			intent.putExtra( "updateProfileType", CHAOMenuProfileInputViewActivity.CHAOSDKUpdateProfileTypeMail );
			startActivity( intent );
		}
		else if ( position == 3 && login.get( position ).get( ITEM_TYPE ).equals( ITEM_TYPE_BUTTON ) )
		{
			Intent intent = new Intent( CHAOMenuProfileEditingTableViewActivity.this, CHAOMenuProfileInputViewActivity.class );
			intent.putExtra( "updateProfileType", CHAOMenuProfileInputViewActivity.CHAOSDKUpdateProfileTypePassword );
			startActivity( intent );
		}
	}

	/**
	 * Sends an update only when the pending opt-out differs from the user's, or the field text
	 * differs from the trimmed stored bio. For example, a stored bio "hi " is shown as "hi", and
	 * an untouched field gives "hi" equal to "hi", so no request is sent. The new user copies the
	 * current login user with opt-out and bio replaced. It is committed to the model only on a 200
	 * response. The request sends the existing nickname, the opt-out as "1" or "0", and the raw
	 * field text.
	 */
	public void apiProfileUpdate()
	{
		String bio = statusEditText.getText().toString();

		if ( user.searchOptOut != isSearchChecked || !user.bio.trim().equals( bio ) )
		{
			final CHAOUser updatedUser = new CHAOUser();
			updatedUser.setValuesWithUser( ChaoSDK.sharedInstance( this ).modelContext.loginUser );
			updatedUser.searchOptOut = isSearchChecked;
			updatedUser.bio = bio;

			String nickname = ChaoSDK.sharedInstance( this ).modelContext.loginUser.nickname;
			String searchOptOutValue = updatedUser.searchOptOut ? "1" : "0";

			Hashtable <String, String> param = new Hashtable <String, String>();
			param.put( "nickname", nickname );
			param.put( "search_opt_out", searchOptOutValue );
			param.put( "bio", bio );

			ChaoSDK.sharedInstance( this ).apiClient.api_profile_update( param, new CHAOAPIClient.CHAOAPIClientListener()
			{
				@Override
				public void onComplete( CHAOAPIResponse response )
				{

					// Any other response code leaves the model unchanged and triggers no delegate
					// call or message here.
					if ( response.responseCode == 200 )
					{
						ChaoSDK.sharedInstance( CHAOMenuProfileEditingTableViewActivity.this ).modelContext.updateLoginUserWithUser( updatedUser );

						// 通知
						ChaoSDK.sharedInstance( CHAOMenuProfileEditingTableViewActivity.this ).delegateDidUpdateUserProfile();
					}
				}
			} );
		}
	}

	/**
	 * Uploads uploadFile as the thumbnail, then records the returned request identifier in
	 * executionPool and shows a masked progress HUD. On a 200 response the displayed image is
	 * reloaded, a success status is shown and the delegate is notified.
	 */
	public void apiPhotoUpload()
	{

		System.out.println( "[apiPhotoUpload]--uploadFile:" + uploadFile );

		String requestIdentifier = ChaoSDK.sharedInstance( this ).apiClient.api_profile_thumbnail_update( uploadFile, new CHAOAPIClient.CHAOAPIClientListener()
		{
			@Override
			public void onComplete( CHAOAPIResponse response )
			{
				if ( response != null && response.responseCode == 200 )
				{
					// キャッシュ削除と再取得
					if ( user.thumbnailURL != null )
					{
						ImageInfo imageInfo = new ImageInfo( user.sequenceID, user.thumbnailURL );
						// Uses the same sequence ID and URL key as updateOutlets, flagged as
						// updated, and its listener sets the reloaded bitmap on the photo view.
						imageInfo.updated = true;

						imageInfo.listener = new ImageCacheListener()
						{
							@Override
							public void onSuccess( ImageInfo imageInfo, Bitmap bitmap )
							{
								profileImage.setImageBitmap( bitmap );
							}
						};

						Bitmap bmpImage = RemoteImageCache.sharedInstance( getApplicationContext() ).getImage( imageInfo );
						profileImage.setImageBitmap( bmpImage );
					}

					// 成功のプログレスを表示する
					CHAOProgressHUD.showSuccessWithStatus( CHAOMenuProfileEditingTableViewActivity.this, getResources().getString( ChaoSDK.getIdentifier( "updated_the_thumbnail_image", "string" ) ) );

					ChaoSDK.sharedInstance( CHAOMenuProfileEditingTableViewActivity.this ).delegateDidUpdateUserProfile();
				}
			}
		} );

		// Registered only after the call returns an identifier, so cancelAllRequest in onDestroy
		// can cancel the upload if the screen closes first.
		executionPool.addRequestIdentifier( requestIdentifier );

		// プログレスを表示する
		CHAOProgressHUD.showWithMaskType( this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient );
	}

	/**
	 * Asks the input method to show the keyboard for editText with no flags.
	 */
	public void showTheKeyboard( Context context, EditText editText )
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.showSoftInput( editText, 0 );
	}

	public void hideTheKeyboard( Context context, EditText editText )
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		// Hides the keyboard attached to editText's window, using that view's window token.
		imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
	}

	/**
	 * One listener shared by every checkbox row the adapter binds. It mirrors the box state into
	 * isSearchChecked, and the next onStop compares and sends that value.
	 */
	CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		{
			System.out.println( isChecked );
			isSearchChecked = isChecked;
		}
	};
}
