/*
 * Lets the user edit a message and post it to Twitter, to their own Facebook feed, or to a
 * configured Facebook page. onCreate reads the CHAOMessage and options from the intent extras into
 * static fields, then fills the text box, host label and preview image. onClick checks the stored
 * tokens: when a token is missing it offers a login, and otherwise it builds the post text and
 * starts an AsyncTask. That task posts on a background thread and reports the outcome through
 * CHAOProgressHUD. When message.imageURL cannot be parsed as a URL, it is treated as a local file
 * path, and that file is uploaded instead of being linked.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.constant.Constant;
import net.syriren.galachaosdk.model.CHAOMessage;
import net.syriren.galachaosdk.model.CHAOUserDefaults;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;
import net.syriren.galachaosdk.sns.FaceBookInstance;
import net.syriren.galachaosdk.sns.TwitterInstance;
import net.syriren.galachaosdk.sns.WebViewActivity;
import net.syriren.galachaosdk.util.JSONParser;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

//
// Share content to out Sns
//
public class CHAOShareActivity extends Activity implements View.OnClickListener
{
	/**
	 * Request code used when ProcessTwitterTask opens WebViewActivity for the Twitter
	 * authorisation page.
	 */
	private static final int REQ_CODE_TWITTER = 1001;

    private EditText textShare;
    private TextView textSns;

    private ImageView ivShare;
    private TwitterInstance twitter;
    private FaceBookInstance facebook;
    /**
     * Set only in onCreate, and only when message.imageURL is non-empty and not a parseable URL.
     * Whether it is null decides, for each network, between posting a picture and posting text or
     * a link.
     */
    private File uploadImage = null;
    /**
     * Static, so the latest onCreate overwrites it for every instance. onClick, the dialog
     * callbacks and the tasks all read it, so they assume it is non-null by then.
     */
    public static CHAOMessage message;
    public static int options;
        
    public Hashtable<String, ?> usedServiceTypeInfo;
    /**
     * Built with the SDK's API client. composeFacebookPage registers its upload request identifier
     * here.
     */
    private CHAOAPIClientExecutionPool executionPool;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ChaoSDK.getIdentifier("chao_share_activity", "layout"));
        
        this.findViewById(ChaoSDK.getIdentifier("btn_share_close", "id")).setOnClickListener(this);
        
        facebook = new FaceBookInstance(this);
        twitter = new TwitterInstance(this);
        
        ivShare = (ImageView)this.findViewById(ChaoSDK.getIdentifier("iv_share_img", "id"));
        textShare = (EditText)findViewById(ChaoSDK.getIdentifier("et_share_text", "id"));
        textSns = (TextView)findViewById(ChaoSDK.getIdentifier("SNSTextView", "id"));
        
        this.findViewById(ChaoSDK.getIdentifier("ib_tw", "id")).setOnClickListener(this);
        this.findViewById(ChaoSDK.getIdentifier("ib_fb", "id")).setOnClickListener(this);
        this.findViewById(ChaoSDK.getIdentifier("ib_fbs", "id")).setOnClickListener(this);
        
        // Requires the launching intent to carry extras. The message travels as a Parcelable under
        // "message", and options as an int.
        message = getIntent().getExtras().getParcelable("message");
        options = getIntent().getExtras().getInt("options");
        
        executionPool = new CHAOAPIClientExecutionPool().initWithAPIClient(ChaoSDK.sharedInstance(this).apiClient);
        
        uploadImage = null;
        
        if (message != null) {
            textShare.setText(message.text + "\n" + message.SNSText);
            try {
                if(message.URL != null) {
                    URL url = new URL(message.URL);
                    textSns.setText(url.getHost());
                }
                else if(message.imageURL != null) {
                    URL url2 = new URL(message.imageURL);
                    if(url2.getFile() != null)
                        textSns.setText(url2.getHost());
                }
            }
            catch (Exception e) {
                // do nothing
            }
            
            
            // new URL throws MalformedURLException for a plain path such as "/sdcard/shot.png",
            // because it has no protocol. url then stays null, and the path becomes the file to
            // upload and preview. A remote image URL parses, so no file is set and no preview is
            // shown here.
            if( (message.imageURL != null) && (message.imageURL.length() > 0) ) {
                URL url = null;
                try {
                    url = new URL(message.imageURL);
                }
                catch (Exception e) {
                    // do nothing
                }
                // a non-URL image path is a local file to upload
                if( url == null ) {
                    uploadImage = new File(message.imageURL);
                    Uri mPhotoUri = Uri.parse(uploadImage.getPath());
                    ivShare.setImageURI(mPhotoUri);
                }
                
                System.out.println("---uploadImage:" + uploadImage);
            }
        	else if( message.URL == null && message.imageURL == null && message.sender.thumbnailURL != null ) {
            	ImageInfo imageInfo = new ImageInfo(message.sender.sequenceID, message.sender.thumbnailURL);
            	imageInfo.listener = new ImageCacheListener() {

                    @Override
                    public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
                        ivShare.setImageBitmap(bitmap);
                    }
            		
            	};
                Bitmap bmpImage = RemoteImageCache.sharedInstance(getApplicationContext()).getImage(imageInfo);
                ivShare.setImageBitmap(bmpImage);
            }
        }//message != null
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Hides the soft keyboard opened for the text box when the screen loses focus.
    	hideTheKeyboard(getApplicationContext(), textShare);
    }

    protected void onDestroy() {
    	super.onDestroy();
    	// Closes the SDK's chat input view and input view, animated, as this screen goes away.
    	ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);
    	ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
    }

	@Override
	public void onClick(View v) {
		// Both tokens are read on every click, so a login finished through a dialog takes effect
		// on the next tap.
		boolean isTwToken = twitter.getToken();
		String fbToken = facebook.getAccessToken();

		if( v.getId() == ChaoSDK.getIdentifier("btn_share_close", "id") ) {
			finish();
		}
		else if( v.getId() == ChaoSDK.getIdentifier("ib_tw", "id") ) {
	        // The button labelled cancel only closes the dialog. The button labelled ok starts the
	        // OAuth flow in ProcessTwitterTask, and the user must tap again after authorising to
	        // post.
	        if( !isTwToken ) {
	        	String message = this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("please_check_the_twitter_account_of_android_is_set", "string"));
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
	            dialog.setMessage(message);
	            dialog.setPositiveButton(ChaoSDK.getIdentifier("cancel", "string"), null);
	            dialog.setNegativeButton(ChaoSDK.getIdentifier("ok", "string"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ProcessTwitterTask().execute();
					}
				});
	            dialog.create().show();
	        }
	        else {
				String msg = textShare.getText().toString();
				if( message.SNSSuffixText != null ) {
					msg += " " + message.SNSSuffixText;
				}
				if( message.URL != null ) {
					msg += " " + message.URL;
				}
				if( uploadImage == null && message.imageURL != null ) {
					msg += " " + message.imageURL;
				}
				new ProcessTwitterTaskupload(msg, uploadImage).execute();
	        }
		}
		else if( v.getId() == ChaoSDK.getIdentifier("ib_fb", "id") ) {
			// With no Facebook token, ok opens the Facebook login, and FacebookAuthorizeListener
			// stores the token on success.
			if( fbToken==null || fbToken.length()==0 ) {
		        String message = this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("please_check_the_facebook_account_of_android_is_set", "string"));
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setMessage(message);
	            dialog.setPositiveButton(ChaoSDK.getIdentifier("cancel", "string"), null);
	            dialog.setNegativeButton(ChaoSDK.getIdentifier("ok", "string"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						facebook.login(CHAOShareActivity.this, new FacebookAuthorizeListener());
					}
				});
	            dialog.create().show();
			}
	        else {
				// For Facebook, the URL is added to the text only when a file is uploaded. Without
				// a file, the URL and the image URL go to the task as separate arguments.
				String msg = textShare.getText().toString();
				if( message.SNSSuffixText != null ) {
					msg += " " + message.SNSSuffixText;
				}
				if( ( message.URL != null ) && ( uploadImage != null ) ) {
					msg += " " + message.URL;
				}
				// "meFeed" with an empty target posts to the user's own feed.
				new ProcessFaceBookTaskupload("meFeed", "", msg, message.URL, message.imageURL, uploadImage).execute();	        	
	        }	
		}
		else if( v.getId() == ChaoSDK.getIdentifier("ib_fbs", "id") ) {
			if( fbToken==null || fbToken.length()==0 ) {
		        String message = this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("please_check_the_facebook_account_of_android_is_set", "string"));
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setMessage(message);
	            dialog.setPositiveButton(ChaoSDK.getIdentifier("cancel", "string"), null);
	            dialog.setNegativeButton(ChaoSDK.getIdentifier("ok", "string"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						facebook.login(CHAOShareActivity.this, new FacebookAuthorizeListener());
					}
				});
	            dialog.create().show();
			}
	        else {
	        	// Until the post button of this dialog is pressed once, every page share asks for
	        	// confirmation first. Cancel leaves the flag unset. The format string receives the
	        	// page name twice.
	        	if (!CHAOUserDefaults.facebookFirstLogin(getApplicationContext())) {
					String facebookPageName = ChaoSDK.sharedInstance(this).modelContext.facebookPageName;
					String dMessage = this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("post_to_", "string"));
					dMessage = String.format(dMessage, facebookPageName, facebookPageName);
		            AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
		            dialog.setTitle(facebookPageName);
		            dialog.setMessage(dMessage);
		            dialog.setPositiveButton(ChaoSDK.getIdentifier("cancel", "string"), null);
		            dialog.setNegativeButton(ChaoSDK.getIdentifier("post", "string"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is stored before posting, so a failed post still skips the
							// confirmation next time.
							CHAOUserDefaults.storeFacebookFirstLogin(getApplicationContext());

							String msg = textShare.getText().toString();
							String facebookPageID = ChaoSDK.sharedInstance(CHAOShareActivity.this).modelContext.facebookPageID;
							if( message.SNSSuffixText != null ) {
								msg += " " + message.SNSSuffixText;
							}
							if( ( message.URL != null ) && ( uploadImage != null ) ) {
								msg += " " + message.URL;
							}
							new ProcessFaceBookTaskupload("pageFeed", facebookPageID, msg, message.URL, message.imageURL, uploadImage).execute();
						}
					});
		            dialog.create().show();
	        	}
	        	else {
					// After the first confirmation, the post goes straight to the page id from the
					// model context.
					String facebookPageID = ChaoSDK.sharedInstance(this).modelContext.facebookPageID;
					String msg = textShare.getText().toString();
					if( message.SNSSuffixText != null ) {
						msg += " " + message.SNSSuffixText;
					}
					if( ( message.URL != null ) && ( uploadImage != null ) ) {
						msg += " " + message.URL;
					}
					new ProcessFaceBookTaskupload("pageFeed", facebookPageID, msg, message.URL, message.imageURL, uploadImage).execute();
	        	}
	        }
		}
	}

	/**
	 * Uploads uploadImage through the SDK API. On a 200 response it reads "url" from the JSON and
	 * posts the text with that image URL to the configured page. Any other response, including
	 * null, shows the failure status.
	 */
	private void composeFacebookPage() {
		String requestIdentifier = null;

		requestIdentifier = ChaoSDK.sharedInstance(this).apiClient.api_photo_upload(this.uploadImage, new CHAOAPIClient.CHAOAPIClientListener() {
			@Override
			public void onComplete(CHAOAPIResponse response) {
				if( response != null && response.responseCode == 200 ) {
					String url = JSONParser.getJSONString(response.jsonObject, "url");
					String msg = textShare.getText().toString();
					if( message.SNSSuffixText != null ) {
						msg += " " + message.SNSSuffixText;
					}

					String fbPageID = ChaoSDK.sharedInstance(CHAOShareActivity.this).modelContext.facebookPageID;
					String name = CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("screen_shot", "string"));
					facebook.friendUpload(fbPageID, msg, name, url, msg, url);
				}
				else {
					CHAOProgressHUD.showErrorWithStatus(CHAOShareActivity.this, CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("failed_to_post", "string")));
				}
			}
		});
		// The identifier is added to the pool right after the request is issued and before any
		// result is handled here.
		executionPool.addRequestIdentifier(requestIdentifier);

		// The spinner is shown after the request is queued. The error path's showErrorWithStatus
		// dismisses it, but the success path shows no status of its own.
		CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
	}

	/**
	 * Only a completed login has an effect, which is saving the token. An error or a cancel leaves
	 * no token, so the next tap offers the login again.
	 */
	public class FacebookAuthorizeListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			facebook.saveTokeninfo();
		}

		public void onFacebookError(FacebookError e) {
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onCancel() {
		}
	}
	
    /**
     * Posts to Facebook off the main thread. result holds the SDK's reply string, and a null or
     * empty reply counts as failure in onPostExecute.
     */
    private class ProcessFaceBookTaskupload extends AsyncTask<Void, Void, Void> {
        private String board_detail = "";
        private String url = "";
        private String image_url = "";
        private String result = "";
        private String feed = "";
        private String to = "";
        private File uploadFile;

        public ProcessFaceBookTaskupload(String feed, String to, String board_detail, String url, String image_url, File uploadFile) {
            this.board_detail = board_detail;
            this.url = url;
            this.image_url = image_url;
            this.uploadFile = uploadFile;
            this.feed = feed;
            this.to = to;
        }

        protected Void doInBackground(Void... params) { 
            // Without a file, the host comes from url, and image_url overrides it when set. If
            // neither parses, the exception leaves host as "". Only "meFeed" posts a link here, so
            // a "pageFeed" without a file leaves result "" and reports failure.
            if(this.uploadFile == null) {
                URL _url = null;
                String host = "";
                try {
                    if(this.url != null) {
                        _url = new URL(this.url);
                    }
                    if(this.image_url != null) {
                        _url = new URL(this.image_url);
                    }
                    host = _url.getHost();
                }
                catch (Exception e) {
                    // do nothing
                }
                if( feed.compareTo("meFeed") == 0) {
                	result = facebook.Upload(this.board_detail, this.image_url, host,"",this.image_url);
                }
            }
            else {
            	// With a file, the picture is uploaded with the text to an empty target for the
            	// user's own feed, or to the page id in `to` for a page.
            	if( feed.compareTo("meFeed") == 0) {
            		result = facebook.multipleUpload("",this.board_detail, this.uploadFile);
            	}
            	else if(feed.compareTo("pageFeed") == 0){
                    result = facebook.multipleUpload(to,this.board_detail, this.uploadFile);        		
            	}
            }
            
            return null;
        }

        protected void onPostExecute(Void voidResult) {
        	// Runs on the main thread after doInBackground, so the HUD can be shown here.
        	if( result == null || result.equals("") ) {
    			CHAOProgressHUD.showErrorWithStatus(CHAOShareActivity.this, CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("failed_to_post", "string")));
        	}
        	else {
    			CHAOProgressHUD.showSuccessWithStatus(CHAOShareActivity.this, CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("ok", "string")));
        	}
            super.onPostExecute(voidResult);
        }
    }
	
	/**
	 * Gets an OAuth request token for Constant.CALLBACK_URL and stores it on the TwitterInstance,
	 * then opens WebViewActivity for the user to authorise. A TwitterException triggers twLogout
	 * when no token is stored, which clears the state before a retry.
	 */
	private class ProcessTwitterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				RequestToken rqToken = twitter.getInstance().getOAuthRequestToken(Constant.CALLBACK_URL);
				twitter.setRqToken(rqToken);
				Intent intent = new Intent(CHAOShareActivity.this, WebViewActivity.class);
				startActivityForResult(intent, REQ_CODE_TWITTER);
			}
			catch (TwitterException ee) {
				
				try {
					if (!twitter.getToken()){
						twitter.twLogout();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
			
			return null;
		}
	}
	
    /**
     * Tweets with the picture when a file is given, and as text otherwise. Any exception leaves
     * result false, and the failure status is then shown.
     */
    private class ProcessTwitterTaskupload extends AsyncTask<Void, Void, Void> {
        private String board_detail = "";
        private File uploadFile;
        private boolean result = false;

        public ProcessTwitterTaskupload(String board_detail, File uploadFile) {
            this.board_detail = board_detail;
            this.uploadFile = uploadFile;
        }

        protected Void doInBackground(Void... params) {
			try {
				if(this.uploadFile != null)
					result = twitter.writePicTwitter(this.board_detail, this.uploadFile);
				else
					result = twitter.writeTwitter(board_detail);
			}
			catch (TwitterException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
            return null;
        }

        protected void onPostExecute(Void voidResult) {
        	if( result ) {
    			CHAOProgressHUD.showSuccessWithStatus(CHAOShareActivity.this, CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("ok", "string")));
        	}
        	else {
    			CHAOProgressHUD.showErrorWithStatus(CHAOShareActivity.this, CHAOShareActivity.this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("failed_to_post", "string")));
        	}
            super.onPostExecute(voidResult);
        }
    }

    public void showTheKeyboard(Context context,EditText editText){
         InputMethodManager inputMgr 
                               = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
         inputMgr.showSoftInput(editText, 0);
    }

    /**
     * Uses the text box's window token, so it only has an effect while that view is attached to a
     * window.
     */
    public void hideTheKeyboard(Context context,EditText editText){
         InputMethodManager inputMgr 
                               = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
         inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
    }
    
}
