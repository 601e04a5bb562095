/*
 * An activity that edits one profile value of the logged-in user: the nickname, telephone number,
 * mail address or password, picked by the integer "updateProfileType" intent extra. onCreate sets
 * up one shared layout for that type, with its title, hints, length filters and a live counter
 * label, and shows the second field only for mail and password. The save button goes through
 * saveProfileButtonDidPushed, which returns without a request when the text still equals the
 * stored value and otherwise calls the matching update method. Each update method sends a request
 * through the shared ChaoSDK API client and shows a progress HUD. Nickname and password leave the
 * screen on 200, while telephone and mail open the authorization screen on 202.
 */
package net.syriren.galachaosdk.ui;

import static net.syriren.galachaosdk.ChaoSDK.getIdentifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Hashtable;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;

public class CHAOMenuProfileInputViewActivity extends Activity implements View.OnClickListener {

    private EditText firstTextField;
    private EditText secondTextField;
    private TextView firstTextFieldCounterLabel;
    private TextView firstTextFieldDescriptionLabel;
    private TextView title;
    private Button saveButton;
    /**
     * The logged-in user taken from the shared model context. It supplies the starting field
     * values and the "unchanged" comparisons on save. The nickname update builds a separate
     * CHAOUser copy instead of assigning into this object.
     */
    private CHAOUser updateUser;
    private CHAOAPIClientExecutionPool executionPool;
    /**
     * Holds one of the four type constants below, read from the intent in onCreate. It decides
     * both how the form is set up and which update method save calls. A value outside 0 to 3
     * leaves the layout's defaults in place and makes save do nothing.
     */
    private int updateProfileType;

    /**
     * The values that onCreate and saveProfileButtonDidPushed compare the "updateProfileType"
     * extra against.
     */
    public static int CHAOSDKUpdateProfileTypeNickname = 0;
    public static int CHAOSDKUpdateProfileTypeTelephone = 1;
    public static int CHAOSDKUpdateProfileTypeMail = 2;
    public static int CHAOSDKUpdateProfileTypePassword = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ChaoSDK.getIdentifier("chao_menu_profile_input_view_activity", "layout"));

        executionPool = new CHAOAPIClientExecutionPool();
        // Precondition: the starting intent must carry an int "updateProfileType". If there are no
        // extras, getExtras() returns null and this line throws; a missing key throws when the
        // null Integer is unboxed.
        updateProfileType = (Integer)getIntent().getExtras().get("updateProfileType");

        // The loginUser reference is read once here; later changes to the model context are not
        // picked up by this field.
        updateUser      = ChaoSDK.sharedInstance(this).modelContext.loginUser;

        findViewById(ChaoSDK.getIdentifier("chao_menu_profile_input_view_left_bar_btn_item","id")).setOnClickListener(this);
        this.title = (TextView)findViewById(ChaoSDK.getIdentifier("chao_menu_profile_input_view_title", "id"));
        this.saveButton = (Button)findViewById(ChaoSDK.getIdentifier("chao_profile_save", "id"));
        this.saveButton.setOnClickListener(this);

        this.firstTextField = (EditText)findViewById(ChaoSDK.getIdentifier("firstTextField", "id"));
        this.firstTextFieldCounterLabel = (TextView)findViewById(ChaoSDK.getIdentifier("firstTextFieldCounterLabel", "id"));
        this.firstTextFieldDescriptionLabel = (TextView)findViewById(ChaoSDK.getIdentifier("firstTextFieldDescriptionLabel", "id"));

        this.secondTextField = (EditText)findViewById(ChaoSDK.getIdentifier("secondTextField", "id"));
        // Hidden by default. Only the mail and password branches make it visible, so nickname and
        // telephone are single-field forms.
        this.secondTextField.setVisibility(View.GONE);

        if (updateProfileType == CHAOSDKUpdateProfileTypeMail) {
            this.title.setText(getResources().getString(getIdentifier("update_mail_address", "string")));

            this.firstTextFieldDescriptionLabel.setText(getResources().getString(getIdentifier("enter_a_mail_address", "string")));
            this.firstTextField.setText(this.updateUser.mailAddress);
            this.firstTextField.setHint(getResources().getString(getIdentifier("mail_address", "string")));
            this.firstTextFieldCounterLabel.setText("");

            this.secondTextField.setVisibility(View.VISIBLE);

            // The password hint depends on whether an address is already stored. With one, the
            // field asks for the current password; with none, it asks for a new password.
            if(this.updateUser.mailAddress != null && this.updateUser.mailAddress.length() > 0) {
                this.secondTextField.setHint(getResources().getString(getIdentifier("current_password", "string")));
            } else {
                this.secondTextField.setHint(getResources().getString(getIdentifier("new_password", "string")));
            }
            this.secondTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else if (updateProfileType == CHAOSDKUpdateProfileTypeNickname) {

            this.title.setText(getResources().getString(getIdentifier("update_nickname", "string")));

            this.firstTextFieldDescriptionLabel.setText(getResources().getString(getIdentifier("enter_a_nickname", "string")));
            this.firstTextField.setText(this.updateUser.nickname);
            // The LengthFilter caps typed input at 20 characters, so in practice the watcher's red
            // state shows up only when the field is empty.
            this.firstTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            this.firstTextField.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Example: typing "Alex" shows "4/20" in white, and clearing the field shows
                    // "0/20" in red.
                    firstTextFieldCounterLabel.setText(s.length() + "/20");

                    if (s.length() > 20 || s.length() < 1) {
                        firstTextFieldCounterLabel.setTextColor(Color.RED);
                    } else {
                        firstTextFieldCounterLabel.setTextColor(Color.WHITE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }

            });
            // The stored name was set before the watcher was attached, so the watcher never ran
            // for it. The counter and its colour are therefore seeded by hand, with a null
            // nickname counted as 0.
            int nickLength = updateUser.nickname == null ? 0 : updateUser.nickname.length();
            this.firstTextFieldCounterLabel.setText(nickLength + "/20");
            this.firstTextFieldCounterLabel.setTextColor(Color.RED);
            if (nickLength > 20 || nickLength < 1) {
                this.firstTextFieldCounterLabel.setTextColor(Color.RED);
            } else {
                this.firstTextFieldCounterLabel.setTextColor(Color.WHITE);
            }

        } else if (updateProfileType == CHAOSDKUpdateProfileTypePassword) {
            this.title.setText(getResources().getString(getIdentifier("update_password", "string")));

            this.firstTextFieldDescriptionLabel.setText(getResources().getString(getIdentifier("enter_the_password", "string")));
            this.firstTextField.setHint(getResources().getString(getIdentifier("current_password", "string")));
            // The first field holds the current password, capped at 32 characters. The watcher
            // marks fewer than 8 characters in red. The counter starts at "0/32" because this
            // field starts empty, and its colour is not set until the first edit.
            this.firstTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            this.firstTextField.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Example: 7 characters show "7/32" in red, and 8 characters show "8/32" in
                    // white.
                    firstTextFieldCounterLabel.setText(s.length() + "/32");
                    if (s.length() > 32 || s.length() < 8) {
                        firstTextFieldCounterLabel.setTextColor(Color.RED);
                    } else {
                        firstTextFieldCounterLabel.setTextColor(Color.WHITE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }

            });
            this.firstTextFieldCounterLabel.setText("0/32");

            // The second field takes the new password. It has no filter or counter, so only the
            // current password is checked for length on screen.
            this.secondTextField.setVisibility(View.VISIBLE);
            this.secondTextField.setHint(getResources().getString(getIdentifier("new_password", "string")));

            // Both fields mask their input as passwords.
            this.firstTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.secondTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else if (updateProfileType == CHAOSDKUpdateProfileTypeTelephone) {

            this.title.setText(getResources().getString(getIdentifier("update_phone_number", "string")));

            this.firstTextFieldDescriptionLabel.setText(getResources().getString(getIdentifier("enter_a_phone_number", "string")));

            // The field starts with the stored number and the counter is seeded from its length,
            // e.g. an 11-digit number shows "11/15".
            int telephoneLength = updateUser.telephoneNumber == null ? 0 : updateUser.telephoneNumber.length();
            // The stored number is set before the watcher is attached, so the watcher does not
            // fire for it; the colour check further down covers the starting value instead.
            this.firstTextField.setText(updateUser.telephoneNumber);
            this.firstTextFieldCounterLabel.setText(telephoneLength + "/15");
            this.firstTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            this.firstTextField.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    firstTextFieldCounterLabel.setText(s.length() + "/15");

                    // The valid range is 10 to 15 characters. For example, 9 digits show "9/15" in
                    // red and 10 digits show "10/15" in white.
                    if (s.length() > 15 || s.length() < 10) {
                        firstTextFieldCounterLabel.setTextColor(Color.RED);
                    } else {
                        firstTextFieldCounterLabel.setTextColor(Color.WHITE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }

            });
            // The initial colour is red only when the stored length is below 10 or above 15, as
            // while typing. Otherwise the layout's own colour stays until the first edit.
            if (telephoneLength < 10 || telephoneLength > 15) {
                this.firstTextFieldCounterLabel.setTextColor(Color.RED);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the activity is destroyed, it asks the shared SDK to dismiss, with animation, its
        // chat input view and its input view for this activity.
        ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);
        ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The keyboard is hidden for both fields because either one may have focus. The success
        // callbacks also end here, so this is the common exit path.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(this.firstTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.secondTextField.getWindowToken(), 0);

        finish();
    }

    @Override
    public void onClick(View v) {
        // View ids are resolved at click time through getIdentifier, the same way onCreate looked
        // them up.
        if (v.getId() == getIdentifier("chao_menu_profile_input_view_left_bar_btn_item", "id")) {
            onBackPressed();
        } else if (v.getId() == getIdentifier("chao_profile_save", "id")) {
            saveProfileButtonDidPushed();
        }
    }

    /**
     * Nickname, telephone and mail skip the request when the first field equals the stored value.
     * For mail, only the address is compared, so entering just a password with an unchanged
     * address sends nothing. Password always sends a request.
     */
    public void saveProfileButtonDidPushed() {

        if (this.updateProfileType == CHAOSDKUpdateProfileTypeNickname) {
            // Example: if the stored nickname is "Alex" and the field still says "Alex", the
            // screen simply closes. If the stored value is null, equals is false, so
            // updateNickname runs and applies its own empty check.
            if (this.firstTextField.getText().toString().equals(this.updateUser.nickname)) {
                onBackPressed();
            } else {
                updateNickname();
            }
        } else if (this.updateProfileType == CHAOSDKUpdateProfileTypeTelephone) {

            if (this.firstTextField.getText().toString().equals(this.updateUser.telephoneNumber)) {
                onBackPressed();
            } else {
                updateTelephone();
            }
        } else if (this.updateProfileType == CHAOSDKUpdateProfileTypeMail) {
            if (this.firstTextField.getText().toString().equals(this.updateUser.mailAddress)) {
                onBackPressed();
            } else {
                updateMailAddress();
            }

        } else if (this.updateProfileType == CHAOSDKUpdateProfileTypePassword) {
            updatePassword();
        }
    }

    public void updateNickname() {

        // An empty nickname sends nothing and shows no HUD.
        final String nickname  = this.firstTextField.getText().toString();

        if (nickname.length() != 0) {

            // This copy of loginUser carries the new nickname. It is committed to the model
            // context only after a 200 response, so a failed request leaves the local user
            // unchanged.
            final CHAOUser updatedUser = new CHAOUser();
            updatedUser.setValuesWithUser(ChaoSDK.sharedInstance(this).modelContext.loginUser);
            updatedUser.nickname = nickname;
            // The request carries the nickname, the current search opt-out as "1" or "0", and the
            // current bio. Hashtable.put throws on a null value, so the bio must be non-null here.
            String searchOptOutValue  = updatedUser.searchOptOut ? "1" : "0";

            Hashtable<String, String> param = new Hashtable<String, String>();
            param.put("nickname", nickname);
            param.put("search_opt_out", searchOptOutValue);
            param.put("bio", updatedUser.bio);

            // On 200 the callback shows success, commits the copy, notifies the SDK delegate and
            // leaves the screen. No other response code is handled in this callback.
            ChaoSDK.sharedInstance(this).apiClient.api_profile_update(param, new CHAOAPIClient.CHAOAPIClientListener(){
                @Override
                public void onComplete(CHAOAPIResponse response) {

                    if (response.responseCode == 200) {
                        CHAOProgressHUD.showSuccessWithStatus(CHAOMenuProfileInputViewActivity.this, getResources().getString(getIdentifier("update_nickname", "string")));
                        ChaoSDK.sharedInstance(CHAOMenuProfileInputViewActivity.this).modelContext.updateLoginUserWithUser(updatedUser);

                        ChaoSDK.sharedInstance(CHAOMenuProfileInputViewActivity.this).delegateDidUpdateUserProfile();

                        onBackPressed();
                    }
                }
            });

            // The HUD is shown after the request has been handed to the API client. It uses the
            // gradient mask.
            CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
        }
    }

    public void updateTelephone() {

        String phonenum = this.firstTextField.getText().toString();

        if (phonenum.length() != 0) {
            Hashtable<String, String> param = new Hashtable<String, String>();
            param.put("tel", phonenum);

            ChaoSDK.sharedInstance(this).apiClient.api_profile_tel_update(param, new CHAOAPIClient.CHAOAPIClientListener() {

                public void onComplete(CHAOAPIResponse response) {

                    // A 202 opens the authorization screen of the telephone type, with the number
                    // re-read from the field at callback time. This activity stays open
                    // underneath. A 403 shows a "try again later" error.
                    if (response.responseCode == 202) {
                        Intent authIntent = new Intent(CHAOMenuProfileInputViewActivity.this, CHAOAuthorizeViewActivity.class);
                        authIntent.putExtra("authorizeType", CHAOAuthorizeViewActivity.CHAOSDKAuthorizeTypeTelephone);
                        authIntent.putExtra("value", CHAOMenuProfileInputViewActivity.this.firstTextField.getText().toString());
                        startActivity(authIntent);

                    } else if (response.responseCode == 403) {
                        CHAOProgressHUD.showErrorWithStatus(CHAOMenuProfileInputViewActivity.this, getResources().getString(getIdentifier("please_try_again_at_a_later_time", "string")));
                    }
                }
            });

            CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
        }

    }

    public void updateMailAddress() {

        String email    = this.firstTextField.getText().toString();
        String password = this.secondTextField.getText().toString();

        // Both the address and the password are required. If either is empty, nothing is sent.
        if (email.length() != 0 && password.length() != 0) {

            Hashtable<String, String> param = new Hashtable<String, String>();
            param.put("mail", email);
            param.put("password", password);

            ChaoSDK.sharedInstance(this).apiClient.api_profile_mail_update(param, new CHAOAPIClient.CHAOAPIClientListener() {
                public void onComplete(CHAOAPIResponse response) {
                    // This mirrors the telephone flow, but uses the mail authorization type and
                    // passes the entered address.
                    if (response.responseCode == 202) {
                        Intent authIntent = new Intent(CHAOMenuProfileInputViewActivity.this, CHAOAuthorizeViewActivity.class);
                        authIntent.putExtra("authorizeType", CHAOAuthorizeViewActivity.CHAOSDKAuthorizeTypeMail);
                        authIntent.putExtra("value", CHAOMenuProfileInputViewActivity.this.firstTextField.getText().toString());
                        startActivity(authIntent);

                    } else if (response.responseCode == 403) {
                        CHAOProgressHUD.showErrorWithStatus(CHAOMenuProfileInputViewActivity.this, getResources().getString(getIdentifier("please_try_again_at_a_later_time", "string")));
                    }
                }
            });

            CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
        }
    }

    /**
     * There is no length or emptiness check here: both fields are sent as they are, and only a 200
     * response shows success and leaves the screen.
     */
    public void updatePassword() {

        String old_pass = this.firstTextField.getText().toString();
        String new_pass = this.secondTextField.getText().toString();

        Hashtable<String, String> param = new Hashtable<String, String>();
        param.put("old_password", old_pass);
        param.put("new_password", new_pass);

        ChaoSDK.sharedInstance(this).apiClient.api_profile_password_update(param, new CHAOAPIClient.CHAOAPIClientListener() {
            public void onComplete(CHAOAPIResponse response) {
                if (response.responseCode == 200) {
                    CHAOProgressHUD.showSuccessWithStatus(CHAOMenuProfileInputViewActivity.this, getResources().getString(getIdentifier("update_password", "string")));
                    onBackPressed();
                }
            }
        });

        CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
    }

}
