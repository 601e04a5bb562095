/*
 * Runs a multi-step sign-in and sign-up flow in one Activity. Seven full-screen forms (style
 * picker, mail login, phone login, authorization code, nickname, user creation, password recovery)
 * are all inflated in onCreate and stacked on the window, and navigation only changes which one is
 * visible or in front. The static fields loginFormStyle and loginFormOptions must be set through
 * initLoginViewWithOptions or initRegistrationViewWithOptions before the Activity starts, because
 * the form loaders and the choice of first form read them in onCreate. Each submit builds a
 * Hashtable of parameters and calls a method on the shared CHAOAPIClient with a listener. Most
 * submits also register the returned identifier with executionPool and show a progress HUD.
 * Successful responses store the token in CHAOKeychain, tell ChaoSDK that the login status
 * changed, and call the static listener.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.model.CHAOKeychain;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;
import net.syriren.galachaosdk.util.JSONParser;

import org.json.JSONException;

/**
 * All configuration and the result listener are static, so they are shared by every instance and
 * remain set after an instance finishes; the response callbacks below can still reach the listener
 * after finish() has been called.
 */
public class CHAOLoginViewActivity extends Activity {


    /**
     * Contract for the caller of this screen. The "finish" method is called after a login token is
     * stored (guest, code authorization with 200, mail login) or after the profile update in user
     * creation returns 200. The "cancel" method is called from the close buttons and when mail
     * login returns 400.
     */
    public interface CHAOPresentRegisterationFormListener
    {
        /**
         Called when finish registration and login.
         */
        void loginViewControllerDidFinishLogin();

        /**
         Called when cancel form.
         */
        void loginViewControllerDidCancel();
    }

    /**
     * May stay null; every call site checks for null before calling it.
     */
    public static CHAOPresentRegisterationFormListener listener = null;

    public static final int CHAOLoginFormStyleLogin = 0;

    public static final int CHAOLoginFormStyleRegistration = 1;

    /**
     * Read in onCreate, in loadSelectLoginStyleFormView to choose button texts and close/guest
     * visibility, and to choose the starting form.
     */
    public static int loginFormStyle = CHAOLoginFormStyleLogin;

    /**
     * Bit set compared with & against ChaoSDK.CHAOSDKLoginFormOptionPreferMail (start on the mail
     * form) and ChaoSDK.CHAOSDKLoginFormOptionCancelDisabled (hide the close icons on the phone
     * and mail forms).
     */
    public static int loginFormOptions = 0x00;



    /**
     * Replaces all option bits and always resets the style to login, so a registration setting
     * from an earlier call does not carry over.
     */
    public static void initLoginViewWithOptions(int option)
    {
        loginFormOptions = option;
        loginFormStyle =  CHAOLoginFormStyleLogin;
    }

    /**
     * The order matters: the delegated call resets the style to login, and this line then sets it
     * to registration.
     */
    public static void initRegistrationViewWithOptions(int option)
    {
        initLoginViewWithOptions(option);
        loginFormStyle =  CHAOLoginFormStyleRegistration;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを表示させないようにする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Every load method below inflates through inf, so it must be assigned before any of them
        // runs.
        inf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each loader adds its form with addContentView at MATCH_PARENT size, so the forms stack
        // over each other in this order. The picker, loaded last, starts on top. The loaders read
        // the static style and option fields, and the guest and authorize handlers later read
        // nicknameTextField, which only exists after loadNicknameFormView.
        loadLoginTelFormView();
        loadAuthorizeFormView();
        loadCreateUserFormView();
        loadLoginMailFormView();
        loadNicknameFormView();
        loadPasswordRecoveryFormView();
        loadSelectLoginStyleFormView();

        // Pool
        executionPool = new CHAOAPIClientExecutionPool();
        // The pool is tied to the same apiClient that every handler below uses. Request
        // identifiers returned by that client are added to it.
        executionPool.initWithAPIClient(ChaoSDK.sharedInstance(this).apiClient);

        // All forms are hidden first so that exactly one is shown at start, chosen by the branch
        // below.
        loginTelFormView.setVisibility(View.GONE);
        loginMailFormView.setVisibility(View.GONE);
        authorizeFormView.setVisibility(View.GONE);
        createUserFormView.setVisibility(View.GONE);
        nicknameFormView.setVisibility(View.GONE);
        passwordRecoveryFormView.setVisibility(View.GONE);
        selectLoginStyleFormView.setVisibility(View.GONE);
        // Starting form. The PreferMail option bit with the login style opens the mail form
        // directly. Any other login case opens the style picker, and the registration style opens
        // the nickname form.
        if ((loginFormOptions & ChaoSDK.CHAOSDKLoginFormOptionPreferMail) != 0 && loginFormStyle == CHAOLoginFormStyleLogin) {
            loginMailFormView.setVisibility(View.VISIBLE);
        }else if (loginFormStyle == CHAOLoginFormStyleLogin) {
            selectLoginStyleFormView.setVisibility(View.VISIBLE);
        }else {
            nicknameFormView.setVisibility(View.VISIBLE);
        }

        // Each form fills the window with black at 0.9 alpha, so the form in front covers whatever
        // lies under it.
        loginTelFormView.setBackgroundColor(Color.BLACK);
        loginMailFormView.setBackgroundColor(Color.BLACK);
        authorizeFormView.setBackgroundColor(Color.BLACK);
        createUserFormView.setBackgroundColor(Color.BLACK);
        nicknameFormView.setBackgroundColor(Color.BLACK);
        passwordRecoveryFormView.setBackgroundColor(Color.BLACK);
        selectLoginStyleFormView.setBackgroundColor(Color.BLACK);
        loginTelFormView.setAlpha(0.9f);
        loginMailFormView.setAlpha(0.9f);
        authorizeFormView.setAlpha(0.9f);
        createUserFormView.setAlpha(0.9f);
        nicknameFormView.setAlpha(0.9f);
        passwordRecoveryFormView.setAlpha(0.9f);
        selectLoginStyleFormView.setAlpha(0.9f);

        Log.d("GALA_TAG", "START!");
    }

    /**
     * Left empty and super is not called, so the back key neither finishes the Activity nor
     * changes the form. The screen closes only through a close button or a completed flow.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes ChaoSDK's chat input and input views when this screen goes away, using this
        // Activity as the context.
        ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);
        ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
    }

    /**
     * The null checks let this run even if some loaders have not assigned their form. Every
     * navigation handler calls it and then shows one form.
     */
    private void hideAllView() {

        if (loginTelFormView != null) {
            loginTelFormView.setVisibility(View.GONE);
        }
        if (loginMailFormView != null) {
            loginMailFormView.setVisibility(View.GONE);
        }
        if (authorizeFormView != null) {
            authorizeFormView.setVisibility(View.GONE);
        }
        if (createUserFormView != null) {
            createUserFormView.setVisibility(View.GONE);
        }
        if (nicknameFormView != null) {
            nicknameFormView.setVisibility(View.GONE);
        }
        if (passwordRecoveryFormView != null) {
            passwordRecoveryFormView.setVisibility(View.GONE);
        }
        if (selectLoginStyleFormView != null) {
            selectLoginStyleFormView.setVisibility(View.GONE);
        }
    }


    private CHAOAPIClientExecutionPool executionPool;

    //レイアウト読み込み用
    LayoutInflater inf;

    //各画面用viewを保持
    FrameLayout loginMailFormView;
    FrameLayout authorizeFormView;
    FrameLayout createUserFormView;
    FrameLayout loginTelFormView;
    FrameLayout nicknameFormView;
    FrameLayout passwordRecoveryFormView;
    FrameLayout selectLoginStyleFormView;

    //各labelを保持

    //メアド
    EditText mailTextField;

    //パスワード
    EditText passwordTextField;

    //ログインボタン
    Button loginWithMailButton;

    //認証番号ﾗﾍﾞﾙ
    TextView authKeyDescriptionLabel;

    //認証番号入力欄
    EditText authorizedKeyTextField;

    //認証ボタン
    Button authorizeButton;

    //ニックネーム画面の説明文
    TextView nicknameDescriptionLabel;

    //ニックネーム画面の入力欄
    EditText nicknameTextField;

    //ニックネーム画面の文字数表示
    TextView nicknameLengthLabel;

    //ログインボタン
    Button loadLoginFormButton;

    //新規ユーザー作成ボタン
    Button createUserButton;

    //アカウント登録画面のｱｲｺﾝ
    private ImageView thumbnailUpdateButton;

    //アカウント登録画面の入力欄
    private EditText createUserNicknameTextField;

    //アカウント登録画面の検索除外オプション
    CheckBox searchOptOutSwitch;

    //閉じるボタン
    ImageView loginTelFormCancelButton;

    //閉じるボタン
    ImageView loginMailFormCancelButton;

    //閉じるボタン
    ImageView selectLoginStyleFormCancelButton;

    //パスワード再発行画面の説明文
    TextView passwordRecoveryDescriptionLabel;

    //パスワード再発行画面のテキストフィールド
    EditText passwordRecoveryMailTextField;

    //パスワード再発行画面の戻るボタン
    Button loadMailFormViewButton;

    //パスワード再発行画面の送信ボタン
    Button submitPasswordRecoveryButton;

    //ヘルプボタン1
    TextView helpButton;

    //ヘルプボタン2
    TextView loginStyleHelpButton;

    //パスワードのリセットボタン
    TextView passwordRecoveryButton;

    //メール画面の戻るボタン
    Button mailFormBackButton;

    //認証画面の戻るボタン
    Button backToLoginFormButton;

    //スタイル選択画面のメアド登録
    Button mailLoginStyleButton;

    //スタイル選択画面の電話登録
    Button smsLoginStyleButton;

    //スタイル選択画面のゲストログイン
    Button guestLoginStyleButton;

    //電話番号画面の戻る
    Button telFormBackButton;

    //電話番号画面のログイン
    Button telLoginButton;

    //電話番号入力欄
    EditText telTextField;



    private void loadSelectLoginStyleFormView() {

        // Resource ids are looked up by name through ChaoSDK.getIdentifier, here a layout, later
        // ids and strings. The inflated root is cast to FrameLayout, so each layout's root must be
        // one.
        selectLoginStyleFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("select_login_style_form_view", "layout"), null);
        addContentView(selectLoginStyleFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mailLoginStyleButton = (Button) selectLoginStyleFormView.findViewById(ChaoSDK.getIdentifier("btn_select_login_style_form_view_mail", "id"));
        // Any other style keeps the button text from the layout.
        switch (loginFormStyle) {
            case CHAOLoginFormStyleLogin:
                mailLoginStyleButton.setText(ChaoSDK.getIdentifier("login_with_mail", "string"));
                break;
            case CHAOLoginFormStyleRegistration:
                mailLoginStyleButton.setText(ChaoSDK.getIdentifier("authentication_with_mail", "string"));
                break;
        }
        mailLoginStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailLoginStyleButtonDidPushed();
            }
        });

        smsLoginStyleButton = (Button) selectLoginStyleFormView.findViewById(ChaoSDK.getIdentifier("btn_select_login_style_form_view_sms", "id"));
        switch (loginFormStyle) {
            case CHAOLoginFormStyleLogin:
                smsLoginStyleButton.setText(ChaoSDK.getIdentifier("login_with_sms", "string"));
                break;
            case CHAOLoginFormStyleRegistration:
                smsLoginStyleButton.setText(ChaoSDK.getIdentifier("authentication_with_sms", "string"));
                break;
        }
        smsLoginStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsLoginStyleButtonDidPushed();
            }
        });
        // The guest button is only given a click handler in the registration branch below; in
        // login style it is hidden instead.
        guestLoginStyleButton = (Button) selectLoginStyleFormView.findViewById(ChaoSDK.getIdentifier("btn_select_login_style_form_view_trial", "id"));

        //閉じるボタン
        selectLoginStyleFormCancelButton = (ImageView) selectLoginStyleFormView.findViewById(ChaoSDK.getIdentifier("iv_select_login_style_form_view_close", "id"));

        // With the registration style the close icon is hidden, so the user can only go on (mail,
        // SMS or guest) and cannot cancel from this form. With the login style the guest button is
        // hidden and the close icon reports a cancel.
        if (loginFormStyle != CHAOLoginFormStyleLogin) {
            selectLoginStyleFormCancelButton.setVisibility(View.GONE);
            guestLoginStyleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("GALA_TAG", "CLICKED!");
                    guestLoginButtonDidPushed();
                }
            });
        }else{
            guestLoginStyleButton.setVisibility(View.GONE);
            selectLoginStyleFormCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formCancelButtonDidPushed();
                }
            });
        }

        loginStyleHelpButton = (TextView) selectLoginStyleFormView.findViewById(ChaoSDK.getIdentifier("tv_select_login_style_form_view_help", "id"));
        loginStyleHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpButtonDidPushed();
            }
        });
    }

    /**
     * Phone route: the phone form is made visible and raised above the stacked forms, which
     * bringToFront requires because all forms share one parent.
     */
    protected void smsLoginStyleButtonDidPushed() {
        hideAllView();
        loginTelFormView.setVisibility(View.VISIBLE);
        loginTelFormView.bringToFront();
    }

    /**
     * Mail route, same pattern as the phone route: hide everything, then show and raise one form.
     */
    protected void mailLoginStyleButtonDidPushed() {
        hideAllView();
        loginMailFormView.setVisibility(View.VISIBLE);
        loginMailFormView.bringToFront();
    }

    private void loadPasswordRecoveryFormView() {

        passwordRecoveryFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("password_recovery_form_view", "layout"), null);
        addContentView(passwordRecoveryFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        passwordRecoveryDescriptionLabel = (TextView) passwordRecoveryFormView.findViewById(ChaoSDK.getIdentifier("tv_password_recovery_form_view_caption", "id"));

        passwordRecoveryMailTextField = (EditText) passwordRecoveryFormView.findViewById(ChaoSDK.getIdentifier("et_password_recovery_form_view_mail", "id"));

        loadMailFormViewButton = (Button) passwordRecoveryFormView.findViewById(ChaoSDK.getIdentifier("btn_password_recovery_form_view_back", "id"));
        loadMailFormViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMailFormViewButtonDidPushed();
            }
        });

        submitPasswordRecoveryButton = (Button) passwordRecoveryFormView.findViewById(ChaoSDK.getIdentifier("btn_password_recovery_form_view_send", "id"));
        submitPasswordRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordRecoveryButtonDidPushed();
            }
        });

    }

    /**
     * Sends the typed address as "mail". Only a 202 is acted on: a success HUD is shown and the
     * mail form is raised over the recovery form, which is not hidden. Any other code leaves the
     * recovery form as it is.
     */
    protected void submitPasswordRecoveryButtonDidPushed() {

        Hashtable<String, String> passwordRecoveryParam = new Hashtable<>();
        passwordRecoveryParam.put("mail", passwordRecoveryMailTextField.getText().toString());

        ChaoSDK.sharedInstance(this).apiClient.api_password_recovery(passwordRecoveryParam, new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {


                switch (response.responseCode) {
                    case 202: {

                        CHAOProgressHUD.showSuccessWithStatus(CHAOLoginViewActivity.this, getResources().getString(ChaoSDK.getIdentifier("sent_a_mail_please_check", "string")));
                        loginMailFormView.bringToFront();
                        loginMailFormView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        });

        // The HUD is shown after the request call returns; the response listener above shows the
        // success status when a 202 arrives.
        CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);


    }

    protected void loadMailFormViewButtonDidPushed() {
        hideAllView();
        loginMailFormView.setVisibility(View.VISIBLE);
        loginMailFormView.bringToFront();
    }

    /**
     * The nickname form is the starting form for the registration style. Its text field is later
     * read by both the guest login and the code authorization handlers.
     */
    private void loadNicknameFormView() {

        nicknameFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("nickname_form_view", "layout"), null);
        addContentView(nicknameFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        nicknameDescriptionLabel = (TextView) nicknameFormView.findViewById(ChaoSDK.getIdentifier("tv_nickname_form_view_help", "id"));

        nicknameTextField = (EditText) nicknameFormView.findViewById(ChaoSDK.getIdentifier("et_nickname_form_view_nickname", "id"));

        nicknameLengthLabel = (TextView) nicknameFormView.findViewById(ChaoSDK.getIdentifier("tv_nickname_form_view_count", "id"));
        loadLoginFormButton = (Button) nicknameFormView.findViewById(ChaoSDK.getIdentifier("btn_nickname_form_view_login", "id"));
        // This button does not open a login form: it creates a guest user with the nickname typed
        // here.
        loadLoginFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestLoginButtonDidPushed();
            }
        });


    }

    /**
     * Builds the guest-creation request from the device UIID, adding "nickname" only when the
     * field is not empty. An empty field sends just "uiid".
     */
    protected void guestLoginButtonDidPushed() {


        Hashtable<String, String> guestCreateParam = new Hashtable<>();

        if (nicknameTextField.getText().length() > 0) {

            String normalizedNickname = nicknameTextField.getText().toString();
            guestCreateParam.put("uiid", CHAOKeychain.sharedKeychain().UIID());
            guestCreateParam.put("nickname", normalizedNickname);
            Log.d("GALA_TAG", "uiid:" + CHAOKeychain.sharedKeychain().UIID() + " nickname:" + normalizedNickname);
        }else{
            guestCreateParam.put("uiid", CHAOKeychain.sharedKeychain().UIID());
            Log.d("GALA_TAG", "else uiid:" + CHAOKeychain.sharedKeychain().UIID());
        }



        String executingAPIIdentifier = ChaoSDK.sharedInstance(this).apiClient.api_users_create(guestCreateParam, new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {

                Log.d("GALA_TAG", "response code:" + String.valueOf(response.responseCode));
                // Only 200 is handled. With a token, it is stored, ChaoSDK is told, and the
                // listener reports a finished login. Without a token, the default handler gets a
                // synthetic 500. In both cases the Activity finishes. Other codes leave the screen
                // open.
                if (response.responseCode == 200) {
                    String token = JSONParser.getJSONString(response.jsonObject , "token");
                    if (token != null)
                    {
                        CHAOKeychain.sharedKeychain().storeLoginToken(token);
                        ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).delegateDidUpdateLoginStatus();
                        if (listener != null) listener.loginViewControllerDidFinishLogin();
                    }else{

                        ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.defaultAPIResponseHandler.handleDefaultAPIResponseWithStatusCode(500, null, null);

                    }

                    finish();


                }

            }
        });

        // The identifier is registered after the call returns, and the HUD is shown only then.
        executionPool.addRequestIdentifier(executingAPIIdentifier);

        CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);

    }

    /**
     * The thumbnail ImageView doubles as the profile image source: createUserButtonDidPushed reads
     * the bitmap currently drawn in it.
     */
    private void loadCreateUserFormView() {

        createUserFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("create_user_form_view", "layout"), null);
        addContentView(createUserFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        createUserNicknameTextField = (EditText) createUserFormView.findViewById(ChaoSDK.getIdentifier("et_create_user_form_view_nickname", "id"));

        thumbnailUpdateButton = (ImageView) createUserFormView.findViewById(ChaoSDK.getIdentifier("iv_create_user_form_view_user", "id"));

        searchOptOutSwitch = (CheckBox) createUserFormView.findViewById(ChaoSDK.getIdentifier("cb_create_user_form_view_option", "id"));
        createUserButton = (Button) createUserFormView.findViewById(ChaoSDK.getIdentifier("btn_create_user_form_view_create", "id"));
        createUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUserButtonDidPushed();
            }
        });

    }

    /**
     * Runs two requests in a chain. First the thumbnail is uploaded, and only on its 200 is the
     * profile update sent, carrying nickname, search_opt_out and an empty bio. Only a 200 from the
     * profile update reports a finished login to the listener.
     */
    protected void createUserButtonDidPushed() {

        String normalizedNickname = createUserNicknameTextField.getText().toString();

        Hashtable<String, String> profileUpdateParam = new Hashtable<>();
        profileUpdateParam.put("nickname", normalizedNickname);
        // The checkbox is sent as a string: checked gives "1", unchecked gives "0".
        profileUpdateParam.put("search_opt_out", searchOptOutSwitch.isChecked() ? "1" : "0");
        profileUpdateParam.put("bio", "");

        //プロフイール情報更新のコールバック処理
        CHAOAPIClient.CHAOAPIClientListener profileUpdateCallback = new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {
                switch (response.responseCode) {
                    case 200:
                        if (listener != null) listener.loginViewControllerDidFinishLogin();
                        break;
                    default:
                        break;
                }
            }
        };

        //プロフイール画像更新のコールバック処理
        CHAOAPIClient.CHAOAPIClientListener profileThumbnailUpdateCallback =  new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {
                switch (response.responseCode) {
                    case 200:
                        // The second request is started from inside the first callback and is also
                        // registered with the pool. profileUpdateParam and profileUpdateCallback
                        // are captured from the enclosing method, so they must stay effectively
                        // final.
                        executionPool.addRequestIdentifier(ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.api_profile_update(profileUpdateParam, profileUpdateCallback));
                        break;
                    default:
                        break;
                }
            }
        };

        //プロフイール画像設定
        BitmapDrawable draw = (BitmapDrawable) thumbnailUpdateButton.getDrawable();
        Bitmap bitmap = draw.getBitmap();

        // When there is no bitmap, neither request is sent, the listener is never called, and the
        // Activity still finishes below.
        if (bitmap != null)
        {

            // The image is written as JPEG at quality 100 to save.jpg at the root of external
            // storage. If the file already exists, createNewFile returns false and
            // FileOutputStream overwrites it.
            File fileCacheItem = new File( Environment.getExternalStorageDirectory() + "/save.jpg");
            OutputStream out = null;

            try {
                fileCacheItem.createNewFile();
                out = new FileOutputStream(fileCacheItem);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
            executionPool.addRequestIdentifier(ChaoSDK.sharedInstance(this).apiClient.api_profile_thumbnail_update(fileCacheItem, profileThumbnailUpdateCallback));



        }

        // finish() runs without waiting for either response. The outcome reaches the caller only
        // through the static listener from profileUpdateCallback.
        finish();

    }

    private void loadAuthorizeFormView() {

        authorizeFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("authorize_form_view", "layout"), null);
        addContentView(authorizeFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        authKeyDescriptionLabel = (TextView) authorizeFormView.findViewById(ChaoSDK.getIdentifier("tv_authorize_form_view_help", "id"));

        authorizedKeyTextField = (EditText) authorizeFormView.findViewById(ChaoSDK.getIdentifier("et_authorize_form_view_receive", "id"));

        backToLoginFormButton = (Button) authorizeFormView.findViewById(ChaoSDK.getIdentifier("btn_authorize_form_view_back", "id"));
        backToLoginFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLoginButtonDidPushed();
            }
        });

        authorizeButton = (Button) authorizeFormView.findViewById(ChaoSDK.getIdentifier("btn_authorize_form_view_auth", "id"));
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorizedButtonDidPushed();
            }
        });

    }

    /**
     * Sends the device UIID and the code typed in the authorize form. The nickname typed earlier
     * on the nickname form is added as "preferred_nickname" only when that field is not empty.
     */
    protected void authorizedButtonDidPushed() {

        Hashtable<String, String> param = new Hashtable<>();

        if (nicknameTextField.getText().length() > 0) {

            String normalizedNickname = nicknameTextField.getText().toString();

            param.put("uiid", CHAOKeychain.sharedKeychain().UIID());
            param.put("auth_number", authorizedKeyTextField.getText().toString());
            param.put("preferred_nickname", normalizedNickname);
        }

        else {
            param.put("uiid", CHAOKeychain.sharedKeychain().UIID());
            param.put("auth_number", authorizedKeyTextField.getText().toString());
        }

        String executingAPIIdentifier = ChaoSDK.sharedInstance(this).apiClient.api_authorize_enter(param, new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {
                // A 200 logs in an existing user, tells the listener and closes the activity. A
                // 201 stores the token and then shows the create-user form instead of reporting
                // success; that form closes the activity. Other codes are not handled here.
                switch (response.responseCode) {
                    case 200: {
                        // Makes the hint label red with the not-reached text before reading the
                        // token. The Activity finishes a few lines later, so this is only visible
                        // briefly.
                        updateAuthorizeLabel();

                        String token;
                        try {
                            // get throws JSONException when "token" is absent, which the catch
                            // turns into null, sending the flow to the 500 branch.
                            token = (String)response.jsonObject.get("token");
                        } catch (JSONException e) {
                            token = null;
                            e.printStackTrace();
                        }

                        if (token != null)
                        {
                            CHAOKeychain.sharedKeychain().storeLoginToken(token);
                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).delegateDidUpdateLoginStatus();

                            if (listener != null) listener.loginViewControllerDidFinishLogin();

                        }else{

                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.defaultAPIResponseHandler.handleDefaultAPIResponseWithStatusCode(500, null, null);

                        }
                        // Finishes whether or not a token was found. A missing token has already
                        // been passed to the default handler as a 500.
                        finish();
                    }
                    break;

                    case 201: {
                        String token;
                        try {
                            token = (String)response.jsonObject.get("token");
                        } catch (JSONException e) {
                            token = null;
                            e.printStackTrace();
                        }

                        if (token != null)
                        {
                            CHAOKeychain.sharedKeychain().storeLoginToken(token);
                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).delegateDidUpdateLoginStatus();
                            // Show CreateUserForm View
                            createUserFormView.bringToFront();
                            createUserFormView.setVisibility(View.VISIBLE);
                        }else{

                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.defaultAPIResponseHandler.handleDefaultAPIResponseWithStatusCode(500, null, null);

                        }
                    }
                    break;
                }
            }
        });

        // Unlike the other submits, no HUD is shown for this request.
        executionPool.addRequestIdentifier(executingAPIIdentifier);

    }

    /**
     * Puts the label into its error state: red text, rgb 217,63,64, with the not-reached string.
     * Callers that need the normal state must set the text and color again afterwards.
     */
    private void updateAuthorizeLabel() {
        authKeyDescriptionLabel.setTextColor(Color.rgb(217, 63, 64));
        authKeyDescriptionLabel.setText(ChaoSDK.getIdentifier("authentication_number_do_not_reach_", "string"));
    }

    /**
     * Going back from the code form also turns the label red. If the user returns to the code form
     * without a new 202, they see the not-reached message.
     */
    protected void backToLoginButtonDidPushed() {
        updateAuthorizeLabel();
        hideAllView();
        loginTelFormView.setVisibility(View.VISIBLE);
        loginTelFormView.bringToFront();
    }

    /**
     * The phone form gives the help link a blue color and sets up its close icon according to the
     * CancelDisabled bit in loginFormOptions.
     */
    private void loadLoginTelFormView() {

        loginTelFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("login_tel_form_view", "layout"), null);
        addContentView(loginTelFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        telTextField = (EditText) loginTelFormView.findViewById(ChaoSDK.getIdentifier("et_login_tel_form_view_tel", "id"));

        telLoginButton = (Button) loginTelFormView.findViewById(ChaoSDK.getIdentifier("btn_login_tel_form_view_ok", "id"));
        telLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telLoginButtonDidPushed();
            }
        });

        telFormBackButton = (Button) loginTelFormView.findViewById(ChaoSDK.getIdentifier("btn_login_tel_form_view_back", "id"));
        telFormBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telFormBackButtonDidPushed();
            }
        });

        helpButton = (TextView) loginTelFormView.findViewById(ChaoSDK.getIdentifier("tv_login_tel_form_view_help", "id"));
        helpButton.setTextColor(Color.rgb(66, 57, 255));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpButtonDidPushed();
            }
        });

        //閉じるボタン (オプション1では非表示)
        if ((loginFormOptions & ChaoSDK.CHAOSDKLoginFormOptionCancelDisabled) == 0) {
            loginTelFormCancelButton = (ImageView) loginTelFormView.findViewById(ChaoSDK.getIdentifier("iv_login_tel_form_view_close", "id"));
            loginTelFormCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formCancelButtonDidPushed();
                }
            });
        }else{
            // With the CancelDisabled bit set, the icon is made INVISIBLE, keeping its space, and
            // gets no click handler, so this form offers no way to cancel.
            loginTelFormCancelButton = (ImageView) loginTelFormView.findViewById(ChaoSDK.getIdentifier("iv_login_tel_form_view_close", "id"));
            loginTelFormCancelButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The listener is told before finish(), so the caller receives the cancel while this Activity
     * is still finishing.
     */
    protected void formCancelButtonDidPushed() {
        if (listener != null) listener.loginViewControllerDidCancel();
        finish();
    }

    /**
     * Asks for confirmation first. Only the positive button opens the URL from the faqurl string
     * resource with an ACTION_VIEW intent; the negative button just dismisses.
     */
    protected void helpButtonDidPushed() {

        new AlertDialog.Builder(this)
                .setTitle(ChaoSDK.getIdentifier("do_you_open_the_qna", "string"))
                .setNegativeButton(ChaoSDK.getIdentifier("cancel", "string"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(ChaoSDK.getIdentifier("yes", "string"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri uri = Uri.parse(getResources().getString(ChaoSDK.getIdentifier("faqurl", "string")));
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                })
                .show();

    }

    /**
     * Back from the phone form always returns to the style picker, whichever form the flow started
     * from.
     */
    protected void telFormBackButtonDidPushed() {
        hideAllView();
        selectLoginStyleFormView.setVisibility(View.VISIBLE);
        selectLoginStyleFormView.bringToFront();
    }

    protected void loginWithMailButtonDidPushed() {

        String email = mailTextField.getText().toString();
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(email);
        boolean matchFound = m.matches();

        if (!matchFound) {
            new AlertDialog.Builder(this)
                    .setMessage(ChaoSDK.getIdentifier("enter_the_correct_mail_address", "string"))//メッセージ
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // An invalid address only shows the dialog; no request is sent and the mail form stays
            // open.
            return;
        }
        Hashtable<String, String> loginParam = new Hashtable<>();
        loginParam.put("mail", mailTextField.getText().toString());
        loginParam.put("password", passwordTextField.getText().toString());

        String executingAPIIdentifier = ChaoSDK.sharedInstance(this).apiClient.api_login(loginParam, new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {
                switch (response.responseCode) {
                    // 200 with a token stores it and reports a finished login. 200 without a token
                    // goes to the default handler as a 500. 400 reports a cancel to the listener.
                    // Other codes are ignored.
                    case 200: {
                        // Initialized here because the catch below does not assign it, so a
                        // missing key leaves it null.
                        String token = null;
                        try {
                            token = (String)response.jsonObject.get("token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (token != null)
                        {
                            CHAOKeychain.sharedKeychain().storeLoginToken(token);
                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).delegateDidUpdateLoginStatus();
                            if (listener != null) listener.loginViewControllerDidFinishLogin();
                        }

                        else{

                            ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.defaultAPIResponseHandler.handleDefaultAPIResponseWithStatusCode(500, null, null);

                        }
                    }
                    break;

                    case 400: {
                        if (listener != null){
                            listener.loginViewControllerDidCancel();
                        }
                    }
                    break;
                }
            }
        });
        executionPool.addRequestIdentifier(executingAPIIdentifier);
        CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
        // The Activity closes right after the request is queued, before any response. Results
        // reach the caller only through the keychain, ChaoSDK and the static listener.
        this.finish();
    }

    protected void passwordRecoveryButtonDidPushed() {
        // Copies the address from the mail form into the recovery form. Submit is enabled only
        // when the copy is not empty; otherwise its enabled state is left unchanged.
        passwordRecoveryMailTextField.setText(mailTextField.getText().toString());

        if (passwordRecoveryMailTextField.getText().length() > 0) {
            submitPasswordRecoveryButton.setEnabled(true);
        }
        hideAllView();
        passwordRecoveryFormView.setVisibility(View.VISIBLE);
        passwordRecoveryFormView.bringToFront();
    }

    /**
     * Back from the mail form returns to the style picker, including when the mail form was the
     * starting form because of the PreferMail option.
     */
    protected void mailFormBackButtonDidPushed() {
        hideAllView();
        selectLoginStyleFormView.setVisibility(View.VISIBLE);
        selectLoginStyleFormView.bringToFront();
    }

    protected void telLoginButtonDidPushed() {
        String tel = telTextField.getText().toString();
        // Accepts exactly eleven digits starting with 090, 080 or 070. For example "09012345678"
        // passes (3 + 8 digits), while "0901234567" (ten digits) and "090-1234-5678" fail.
        Pattern p = Pattern.compile("(090|080|070)\\d{8}");
        Matcher m = p.matcher(tel);
        boolean matchFound = m.matches();

        if (!matchFound) {

            new AlertDialog.Builder(this)
                    .setMessage(ChaoSDK.getIdentifier("enter_the_correct_phone_number", "string"))//メッセージ
                    .setNegativeButton(ChaoSDK.getIdentifier("ok", "string"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }
        else {

            // The number is formatted into the confirmation string. The request is only sent if
            // the user presses OK; Cancel just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(String.format(getResources().getString(ChaoSDK.getIdentifier("send_the_authorization_number", "string")), telTextField.getText().toString()))
                    .setNegativeButton(ChaoSDK.getIdentifier("cancel", "string"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Hashtable<String, String> loginParam = new Hashtable<>();
                            // The phone number is read again from the field when OK is pressed,
                            // not from the validated tel value, so it is the text at confirmation
                            // time.
                            loginParam.put("tel", telTextField.getText().toString());
                            loginParam.put("uiid", CHAOKeychain.sharedKeychain().UIID());

                            String executingAPIIdentifier = ChaoSDK.sharedInstance(CHAOLoginViewActivity.this).apiClient.api_authorize_tel(loginParam, new CHAOAPIClient.CHAOAPIClientListener() {
                                @Override
                                public void onComplete(CHAOAPIResponse response) {
                                    // 202 means a code was sent and moves to the code form. 403
                                    // shows a try-later error HUD and stays on the phone form.
                                    // Other codes are ignored.
                                    switch (response.responseCode) {
                                        case 202: {
                                            // Show AuthorizeForm View
                                            authorizeFormView.bringToFront();
                                            // The code form is raised over the phone form without
                                            // hiding it, so backToLoginButtonDidPushed can return
                                            // by hiding all forms and showing the phone form
                                            // again.
                                            authorizeFormView.setVisibility(View.VISIBLE);
                                            updateAuthorizeLabel();
                                            // This overrides both the text and the color that
                                            // updateAuthorizeLabel set just above, putting the
                                            // label into its normal black state.
                                            authKeyDescriptionLabel.setText(ChaoSDK.getIdentifier("sent_an_authorization_number_", "string"));
                                            authKeyDescriptionLabel.setTextColor(Color.BLACK);

                                        }
                                        break;

                                        case 403: {

                                            CHAOProgressHUD.showErrorWithStatus(CHAOLoginViewActivity.this, getResources().getString(ChaoSDK.getIdentifier("please_try_again_at_a_later_time", "string")));

                                        }
                                        break;
                                    }
                                }
                            });
                            executionPool.addRequestIdentifier(executingAPIIdentifier);
                            CHAOProgressHUD.showWithMaskType(CHAOLoginViewActivity.this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
                        }
                    })
                    .show();

        }
    }

    /**
     * The mail form is both a starting form (with the PreferMail option) and the target of the
     * recovery form's back and success paths.
     */
    private void loadLoginMailFormView() {

        loginMailFormView = (FrameLayout) inf.inflate(ChaoSDK.getIdentifier("login_mail_form", "layout"), null);
        addContentView(loginMailFormView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mailTextField = (EditText) loginMailFormView.findViewById(ChaoSDK.getIdentifier("et_login_mail_form_view_mail", "id"));
        passwordTextField = (EditText) loginMailFormView.findViewById(ChaoSDK.getIdentifier("et_login_mail_form_view_pw", "id"));
        // Combining the text class with the password variation makes the field mask its
        // characters.
        passwordTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordRecoveryButton = (TextView) loginMailFormView.findViewById(ChaoSDK.getIdentifier("tv_login_mail_form_view_help", "id"));
        passwordRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordRecoveryButtonDidPushed();
            }
        });

        mailFormBackButton = (Button) loginMailFormView.findViewById(ChaoSDK.getIdentifier("btn_login_mail_form_view_back", "id"));
        mailFormBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mailFormBackButtonDidPushed();
            }
        });

        loginWithMailButton = (Button) loginMailFormView.findViewById(ChaoSDK.getIdentifier("btn_login_mail_form_view_login", "id"));
        loginWithMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithMailButtonDidPushed();
            }
        });

        //閉じるボタン (オプション1では非表示)
        if ((loginFormOptions & ChaoSDK.CHAOSDKLoginFormOptionCancelDisabled) == 0) {
            loginMailFormCancelButton = (ImageView) loginMailFormView.findViewById(ChaoSDK.getIdentifier("iv_login_mail_form_view_close", "id"));
            loginMailFormCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formCancelButtonDidPushed();
                }
            });
        }else{
            // Same rule as the phone form: with CancelDisabled set, the close icon keeps its space
            // but is invisible and has no handler.
            loginMailFormCancelButton = (ImageView) loginMailFormView.findViewById(ChaoSDK.getIdentifier("iv_login_mail_form_view_close", "id"));
            loginMailFormCancelButton.setVisibility(View.INVISIBLE);
        }

    }




}
