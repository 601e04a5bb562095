/*
 * Shows a centred Android Toast whose view is inflated from SDK layout resources, either as a
 * progress indicator or as a status row with an image and a text. Every static method goes through
 * one lazily created shared instance. dismiss cancels that instance's toast and drops it, so the
 * next call inflates new views and builds a new Toast. The status methods call dismiss first, so a
 * status message replaces whatever toast the old instance was showing.
 */
package net.syriren.galachaosdk.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.syriren.galachaosdk.ChaoSDK;

//
// A toast to give information to the user
//
public class CHAOProgressHUD {
    public static final int CHAOProgressHUDMaskTypeNone     = 1;
    public static final int CHAOProgressHUDMaskTypeClear    = 2;
    public static final int CHAOProgressHUDMaskTypeBlack    = 3;
    public static final int CHAOProgressHUDMaskTypeGradient = 4;
    
    /**
     * One shared instance, built with the application context of the first caller, so that it
     * holds no activity, and reused until dismiss clears it.
     */
    private static CHAOProgressHUD sharedView;
    
    private Context mContext;
    
    private Toast tot;
    
    private LinearLayout toastView;
    private FrameLayout progressBarView;
    private TextView stringLabel;
    private ImageView imageView;
    
    private int maskType;
    
    /**
     * Resolves the layout and the four child view ids by name through ChaoSDK.getIdentifier. It
     * then builds a short, empty-text Toast centred on screen and swaps in the inflated root, so
     * later calls only toggle visibility and fill the text and image.
     */
    public CHAOProgressHUD(Context context) {
        mContext = context;
        LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inf.inflate(ChaoSDK.getIdentifier("progress_toast_view", "layout"), null);
        toastView = (LinearLayout)rootView.findViewById(ChaoSDK.getIdentifier("toastView", "id"));
        progressBarView = (FrameLayout)rootView.findViewById(ChaoSDK.getIdentifier("progressBarView", "id"));
        stringLabel = (TextView)rootView.findViewById(ChaoSDK.getIdentifier("tv_toast_title", "id"));
        imageView = (ImageView)rootView.findViewById(ChaoSDK.getIdentifier("iv_toast_image", "id"));
        
        tot = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        tot.setGravity(Gravity.CENTER, 0, 0);
        tot.setView(rootView);
    }
    
    /**
     * Only the first caller's context matters: it is reduced to its application context, and later
     * contexts are ignored until dismiss clears the instance.
     */
    public static CHAOProgressHUD sharedView(Context context) {
        if (sharedView == null) {
            sharedView = new CHAOProgressHUD(context.getApplicationContext());
        }
        
        return sharedView;
    }
    
    /**
     * If no instance exists, sharedView builds one here just so it can be cancelled and discarded
     * straight away.
     */
    public static void dismiss(Context context) {
        CHAOProgressHUD chaoProgressHUD = CHAOProgressHUD.sharedView(context);
        chaoProgressHUD.tot.cancel();
        CHAOProgressHUD.sharedView = null;
    }
    
    /**
     * Hides the status row and shows the progress frame. The toast is LENGTH_SHORT, so the
     * indicator goes away on its own unless dismiss or a status call replaces it first.
     */
    public static void showWithMaskType(Context context, int maskType) {
        CHAOProgressHUD chaoProgressHUD = CHAOProgressHUD.sharedView(context);
        chaoProgressHUD.toastView.setVisibility(View.GONE);
        chaoProgressHUD.progressBarView.setVisibility(View.VISIBLE);
        chaoProgressHUD.tot.show();
    }
    
    /**
     * Dismissing first means the error is shown on a newly built instance, so a spinner still
     * showing from showWithMaskType is cancelled rather than left behind.
     */
    public static void showErrorWithStatus(Context context, String status) {
        CHAOProgressHUD.dismiss(context);
        CHAOProgressHUD chaoProgressHUD = CHAOProgressHUD.sharedView(context);
        chaoProgressHUD.toastView.setVisibility(View.VISIBLE);
        chaoProgressHUD.progressBarView.setVisibility(View.GONE);
        chaoProgressHUD.imageView.setBackgroundResource(ChaoSDK.getIdentifier("hud_error", "drawable"));
        chaoProgressHUD.stringLabel.setText(status);
        chaoProgressHUD.tot.show();
    }
    
    /**
     * Same sequence as the error case, but with the success drawable.
     */
    public static void showSuccessWithStatus(Context context, String status) {
        CHAOProgressHUD.dismiss(context);
        CHAOProgressHUD chaoProgressHUD = CHAOProgressHUD.sharedView(context);
        chaoProgressHUD.toastView.setVisibility(View.VISIBLE);
        chaoProgressHUD.progressBarView.setVisibility(View.GONE);
        chaoProgressHUD.imageView.setBackgroundResource(ChaoSDK.getIdentifier("hud_success", "drawable"));
        chaoProgressHUD.stringLabel.setText(status);
        chaoProgressHUD.tot.show();
    }
}
