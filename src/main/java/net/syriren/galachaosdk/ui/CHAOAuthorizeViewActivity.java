/*
 * Lets the logged-in user confirm a new telephone number or mail address by typing a verification
 * number. The intent extras "authorizeType" and "value" choose which kind of update this is and
 * give the new value. Pressing the send button runs authorizeTelephone or authorizeEmail. Each one
 * builds a new CHAOUser from the login user, sends the typed text as "auth_number" to the matching
 * API call, and shows a progress HUD. The response listener decides the outcome: on 201 the
 * updated user is stored in the model context and the profile editing screen is brought back, and
 * on the telephone path a 409 logs the user out.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Hashtable;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;

public class CHAOAuthorizeViewActivity extends Activity implements
        View.OnClickListener {
    private Button sendButton;
    private EditText firstTextField;

    /**
     * Login user read once in onCreate. Both authorize methods build their updated user from this
     * reference rather than rereading the model context.
     */
    private CHAOUser authorizeUser;
    
    /**
     * Compared with authorizeType in onClick. Any value other than these two makes the send button
     * do nothing.
     */
    public static int CHAOSDKAuthorizeTypeTelephone = 0;
    public static int CHAOSDKAuthorizeTypeMail = 1;

    private int authorizeType;
    /**
     * The new telephone number or mail address taken from the "value" extra. It is written into
     * the updated user, while the typed text is what goes to the server.
     */
    private String updatedObject;
    private CHAOAPIClientExecutionPool executionPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(ChaoSDK.getIdentifier("chao_authorize_view_activity", "layout"));
        executionPool = new CHAOAPIClientExecutionPool();
        // The starting intent must carry both extras. Without an extras bundle, or without an
        // Integer under "authorizeType", the unboxing here throws a NullPointerException.
        authorizeType = (Integer) getIntent().getExtras().get("authorizeType");
        updatedObject = (String) getIntent().getExtras().get("value");

        authorizeUser = ChaoSDK.sharedInstance(this).modelContext.loginUser;

        sendButton = (Button) findViewById(ChaoSDK.getIdentifier("chao_auth_send", "id"));
        sendButton.setOnClickListener(this);
        firstTextField = (EditText) findViewById(ChaoSDK.getIdentifier("firstTextField", "id"));
    }

    @Override
    public void onClick(View view) {
        // Resource ids are resolved at runtime through ChaoSDK.getIdentifier, so this matches the
        // same button that was registered in onCreate.
        if (view.getId() == ChaoSDK.getIdentifier("chao_auth_send", "id")) {
            if (authorizeType == CHAOSDKAuthorizeTypeTelephone) {
                // Authorize Telephone Number.
                authorizeTelephone();
            } else if (authorizeType == CHAOSDKAuthorizeTypeMail) {
                // Authorize Email.
                authorizeEmail();
            }
        }
    }

    public void authorizeTelephone() {
        String authnum = firstTextField.getText().toString();
        // An empty field sends no request and shows no HUD, so the user can type a number and
        // press again.
        if (authnum.length() == 0)
            return;

        final CHAOUser updatedUser = new CHAOUser();
        // Filled by setValuesWithUser with authorizeUser, then given the pending telephone number.
        // It reaches the model context only inside the 201 branch.
        updatedUser.setValuesWithUser(authorizeUser);
        updatedUser.telephoneNumber = this.updatedObject;

        Hashtable<String, String> param = new Hashtable<String, String>();
        // Only the typed verification number is sent. The new telephone number itself is kept
        // locally in updatedUser.
        param.put("auth_number", authnum);

        ChaoSDK.sharedInstance(this).apiClient
                .api_profile_tel_authorize_enter(param,
                        new CHAOAPIClient.CHAOAPIClientListener() {

                            @Override
                            public void onComplete(CHAOAPIResponse response) {
                                // 201 (Created) means the number was accepted. Any status other
                                // than 201 or 409 matches neither branch, so no message or
                                // navigation follows.
                                if (response.responseCode == 201) {
                                    CHAOProgressHUD
                                            .showSuccessWithStatus(
                                                    CHAOAuthorizeViewActivity.this,
                                                    getResources()
                                                            .getString(
                                                                    ChaoSDK.getIdentifier("updating_the_phone_number_has_benn_completed", "string")));
                                    // Set before updateLoginUserWithUser so that the stored user
                                    // already holds the new privilege when
                                    // delegateDidUpdateLoginStatus runs.
                                    updatedUser.userPrivilege = 3;
                                    ChaoSDK.sharedInstance(CHAOAuthorizeViewActivity.this).modelContext
                                            .updateLoginUserWithUser(updatedUser);
                                    ChaoSDK.sharedInstance(CHAOAuthorizeViewActivity.this).delegateDidUpdateLoginStatus();
                                    Intent intent = new Intent(
                                            CHAOAuthorizeViewActivity.this,
                                            CHAOMenuProfileEditingTableViewActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP removes this screen and any other
                                    // activity above an existing profile editing activity in the
                                    // task, so the user returns there instead of stacking a new
                                    // copy on top.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else if (response.responseCode == 409) {
                                    // Another user already has this phone number.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                                            CHAOAuthorizeViewActivity.this);
                                    dialog.setMessage(getResources().getString(ChaoSDK.getIdentifier("registered_phone_number_please_login_again", "string")));
                                    dialog.setPositiveButton(getResources()
                                            .getString(ChaoSDK.getIdentifier("ok", "string")), null);
                                    dialog.create().show();
                                    Log.d("GALA_TAG", "CHAOAuthorizeViewActivity");
                                    // The dialog is shown first, then the user is logged out and
                                    // sent to the login form without cancel and guest login.
                                    ChaoSDK.forceLogout(CHAOAuthorizeViewActivity.this);
                                    ChaoSDK.presentLoginFormWithOption(
                                            CHAOAuthorizeViewActivity.this,
                                            ChaoSDK.CHAOSDKLoginFormOptionCancelDisabled | ChaoSDK.CHAOSDKLoginFormOptionGuestDisabled);
                                }
                            }
                        });

        // Reached only when a request was actually issued, because an empty field returns earlier.
        CHAOProgressHUD.showWithMaskType(this,
                CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
    }

    /**
     * Follows the same steps as authorizeTelephone but calls the mail endpoint and writes
     * mailAddress. Only a 201 response is handled; nothing else triggers a dialog or a logout.
     */
    public void authorizeEmail() {
        String authnum = firstTextField.getText().toString();
        if (authnum.length() == 0)
            return;

        final CHAOUser updatedUser = new CHAOUser();
        updatedUser.setValuesWithUser(authorizeUser);
        // Only the mail address changes here. The telephone number and other fields stay as
        // setValuesWithUser filled them.
        updatedUser.mailAddress = this.updatedObject;

        Hashtable<String, String> param = new Hashtable<String, String>();
        param.put("auth_number", authnum);

        ChaoSDK.sharedInstance(this).apiClient
                .api_profile_mail_authorize_enter(param,
                        new CHAOAPIClient.CHAOAPIClientListener() {

                            @Override
                            public void onComplete(CHAOAPIResponse response) {
                                if (response.responseCode == 201) {
                                    // Privilege 3 is kept as it is. Only a lower value is raised
                                    // to 2, and only then is the delegate notified, after the
                                    // model is updated.
                                    if(updatedUser.userPrivilege != 3) {
                                        updatedUser.userPrivilege = 2;
                                    }
                                    CHAOProgressHUD
                                            .showSuccessWithStatus(
                                                    CHAOAuthorizeViewActivity.this,
                                                    getResources()
                                                            .getString(
                                                                    ChaoSDK.getIdentifier("updating_the_mail_address_has_been_completed", "string")));
                                    // Stored after the privilege adjustment, so the model context
                                    // receives the final privilege value.
                                    ChaoSDK.sharedInstance(CHAOAuthorizeViewActivity.this).modelContext
                                            .updateLoginUserWithUser(updatedUser);
                                    if(updatedUser.userPrivilege != 3) {
                                        ChaoSDK.sharedInstance(CHAOAuthorizeViewActivity.this).delegateDidUpdateLoginStatus();
                                    }
                                    // Returns to the profile editing screen the same way the
                                    // telephone path does.
                                    Intent intent = new Intent(
                                            CHAOAuthorizeViewActivity.this,
                                            CHAOMenuProfileEditingTableViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }

                        });

        CHAOProgressHUD.showWithMaskType(this,
                CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
    }

}
