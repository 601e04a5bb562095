/*
 * Shows one message as a short-lived overlay: the constructor plays a sound, inflates a layout
 * holding the message text and the sender's thumbnail, then posts a task that picks an animation
 * by direction and starts it with this view as listener. When the animation ends, onAnimationEnd
 * posts a second task that removes the view from its parent. An unknown direction skips the
 * animation and removes the view at once. The posted tasks call getParent(), so the view must be
 * added to a parent that is a ViewManager before the looper runs them.
 */
package net.syriren.galachaosdk.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOMessage;

public class CHAOMessageView extends FrameLayout implements Animation.AnimationListener {
	
	/**
	 * Values for the direction field; initView animates only for the two sideways values, and any
	 * other value, including 0, removes the view without animating.
	 */
	public static final int CHAOShoutAnimationDirectionUnknown		= 0;
	public static final int CHAOShoutAnimationDirectionLeftToRight	= 1;
	public static final int CHAOShoutAnimationDirectionRightToLeft 	= 2;
	
	private int messageDestination;
	
	public int getMessageDestination() {
		return messageDestination;
	}

	public void setMessageDestination(int messageDestination) {
		this.messageDestination = messageDestination;
	}
		
	CHAOMessage msg;
	TextView msgView;
	ImageView thumbnailView;
	
	// Context
	private Context mContext;
	
	private View inputView = null;
	
	private CHAOMessage message;

	/**
	 * Read by the posted task in initView to choose the animation family.
	 */
	int direction;
	
	public CHAOMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext =  context;
		initView();
	}

	public CHAOMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext =  context;
		initView();
	}
	
	/*
	 * CHAOMSG PASSED --------------------------------------------------------------------------------------------------
	 */
	
	public CHAOMessageView(Context context, CHAOMessage msg, int direction) {
		super(context);
		this.message = msg;
		this.direction = direction;
		mContext =  context;
		initView();
	}
	
	/**
	 * Shared by every constructor, so each instance plays the shout sound as soon as it is built,
	 * even one inflated from a layout.
	 */
	private void initView() {
		ChaoSDK.playSound(ChaoSDK.CHAOSDKSoundShout);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // With attachToRoot set to true, inflate adds the layout's children to this FrameLayout
        // and returns this view, so inputView and this are the same view.
        inputView = inflater.inflate(ChaoSDK.getIdentifier("chao_message_view", "layout"), this, true);
        
		msgView = (TextView) inputView.findViewById(ChaoSDK.getIdentifier("chao_message_view_content", "id"));
		// A view inflated from a layout has no message: it shows no text and no thumbnail.
		msgView.setText(message == null ? null : message.text);

		msgView.setTextColor(Color.WHITE);
		msgView.setShadowLayer(1, 0, -1, Color.BLACK);
        
        thumbnailView = (ImageView) inputView.findViewById(ChaoSDK.getIdentifier("chao_message_view_thumbnail", "id"));
        
        // The ImageInfo carries the sender's sequence ID and URL, and the listener lets the cache
        // deliver a bitmap later through onSuccess, which sets it on the same ImageView.
        if (message != null && message.sender.thumbnailURL != null) {
        	ImageInfo imageInfo = new ImageInfo(message.sender.sequenceID, message.sender.thumbnailURL);
        	imageInfo.listener = new ImageCacheListener() {
				
				@Override
				public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
 					thumbnailView.setImageBitmap(bitmap);				
				}
			};
        	
        	// Whatever getImage returns right now is shown at once; the listener above can replace
        	// it later.
        	Bitmap bmpImage = RemoteImageCache.sharedInstance(mContext).getImage(imageInfo);
        	thumbnailView.setImageBitmap(bmpImage);
        	
        }
        

		// Animation managing
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				Animation ani;
				switch (direction) {
				
					case CHAOShoutAnimationDirectionLeftToRight:
						// Math.random() is in [0, 1), so ran is 0, 1 or 2; for example 0.7 * 3 =
						// 2.1 truncates to 2 and picks the straight left-to-right animation.
						int ran = (int)(Math.random()*3);
						switch (ran) {
							case 0: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_left_top_to_right_bottom", "anim"));
								break;
							}
							case 1: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_left_bottom_to_right_top", "anim"));
								break;
							}
							case 2: 
							default: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_left_to_right", "anim"));
								break;
							}
						}
						break;
				
					case CHAOShoutAnimationDirectionRightToLeft: {
						int ran2 = (int)(Math.random()*3);
						switch (ran2) {
							case 0: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_right_top_to_left_bottom", "anim"));
								break;
							}
							case 1: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_right_bottom_to_left_top", "anim"));
								break;
							}
							case 2: 
							default: {
								ani = AnimationUtils.loadAnimation(mContext, ChaoSDK.getIdentifier("anim_right_to_left", "anim"));
								break;
							}
						}
						break;
					}
						
					case CHAOShoutAnimationDirectionUnknown: 
					default: {
						// Removal is posted again rather than run here, so it runs after the
						// current task, when the parent exists.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							public void run() {
								// Remove this view
								((ViewManager) getParent()).removeView(CHAOMessageView.this);
								try {
									CHAOMessageView.this.finalize();
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						});
						return;
					}
				}
				ani.setAnimationListener(CHAOMessageView.this);
				// A repeat count of 1 plays the animation twice before onAnimationEnd fires.
				ani.setRepeatCount(1);
				startAnimation(ani);
			}
		});

	}

	/*
	 * ANIMATION EVENT --------------------------------------------------------------------------------------------------
	 */
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Animation managing
		Handler handler = new Handler();
		// Posting defers removal until after the animation callback returns, so the parent's child
		// list is not changed while the callback is still running.
		handler.post(new Runnable() {
			public void run() {
				// Remove this view
				((ViewManager) getParent()).removeView(CHAOMessageView.this);
				try {
					CHAOMessageView.this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});	
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
}
