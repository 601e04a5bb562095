/*
 * Lists the model context's pending friend requests in a plain ListView, one row per requesting
 * user, with a message line when there are none. getAllData turns the requests into Composer rows,
 * or returns null when there are none, and the inner adapter treats null as zero rows. onResume
 * reloads that list each time the screen returns and after a tapped user's profile view closes.
 * Each row keeps its user as the view tag so that onItemClick can open the profile.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.ui.list.Composer;
import net.syriren.galachaosdk.util.Util;

public class CHAOMenuFriendAcceptListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	ListView lsComposer;
	TextView textView;
	/**
	 * Points at the list held by the model context. It is only read here.
	 */
	ArrayList<CHAOUser> pendingUsers;
	SectionComposerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(ChaoSDK.getIdentifier("chao_menu_friend_accept_list_activity", "layout"));

	    findViewById( ChaoSDK.getIdentifier("right_bar_btn_item", "id") ).setOnClickListener(this);
	    // Must be set before getAllData below, which writes the status message into it.
	    textView = (TextView) findViewById(ChaoSDK.getIdentifier("textViewDesc", "id"));


		lsComposer = (ListView) findViewById(ChaoSDK.getIdentifier("lsComposer", "id"));

		List<Composer> data = getAllData();
	    // The item_composer2 layout id is stored in the adapter and inflated once for every row.
	    adapter = new SectionComposerAdapter(this, ChaoSDK.getIdentifier("item_composer2", "layout"), data);
	    lsComposer.setAdapter(adapter);
	    lsComposer.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // re-set data
	    adapter.items = getAllData();
	    adapter.notifyDataSetChanged();
	    lsComposer.invalidateViews();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    //If the chat room is open, the chat room should be hidden.
	    ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);

	    //If ChatMenuView is open, it should be hidden.
	    ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
	}

	public List<Composer> getAllData() {
		pendingUsers = ChaoSDK.sharedInstance(this).modelContext.pendingFriendRequests;
		
		List<Composer> res = null;
	    
	    if(pendingUsers == null || pendingUsers.size() <= 0) {
	    	String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_friend_requests", "string"));
	    	textView.setText(message);
	    	// Returns null rather than an empty list, and adds no placeholder row. getCount and
	    	// getItem both treat null as no rows.
	    	return res;
	    }
	    else {
	    	textView.setText("");
	    	ArrayList<Composer> list = new ArrayList<Composer>();
	        for (int i = 0; i < pendingUsers.size(); i++) {
	            list.add(new Composer(pendingUsers.get(i)));
	        }
	        
	        res = list;
	    }
	    return res;
	}

	@Override
	public void onClick(View view) {
	    if (view.getId() == ChaoSDK.getIdentifier("right_bar_btn_item", "id")) {
	        finish();
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Util.logD("js", "position : "+ position + " id : " + id + "  view:"+view.getId() + "  " +view.getTag());
		
		CHAOUser cu = (CHAOUser)view.getTag();
	    if (cu != null) {
	    	ChaoSDK.sharedInstance(this).presentProfileView(cu, new DialogInterface.OnDismissListener() {
	            @Override
	      public void onDismiss(DialogInterface dialog) {
	              // Resolves to the activity's onResume because the anonymous listener has no such
	              // method. It reloads the pending requests after the profile view closes.
	              onResume();
	            }
	          });
	    }
	}
	
	/**
	 * section Adapter
	 */
	class SectionComposerAdapter extends BaseAdapter {

		private List<Composer> items;
		private LayoutInflater inflater;
		private Context context;
		private int layoutId;

		public SectionComposerAdapter(Context context, int layoutId, List<Composer> list) {
			this.context = context;
			this.layoutId = layoutId;
			this.items = list;
			
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// For example, 2 pending requests give 2 rows, and a null list gives 0.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. onItemClick only logs the id and takes the user from the
			// row's tag.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			// Inflated against parent without attaching, so the row gets the list's layout params.
			// convertView is ignored, so every call builds a fresh row.
			view = this.inflater.inflate(this.layoutId, parent, false);

			final ImageView imageView = (ImageView) view.findViewById(ChaoSDK.getIdentifier("bodyImage", "id"));
			TextView bodyText = (TextView) view.findViewById(ChaoSDK.getIdentifier("bodyText", "id"));
			Composer composer = (Composer) getItem(position);
	        if(composer.user != null)
	        {
	        	bodyText.setText(composer.user.nickname);
		        
		        view.setTag(composer.user);
		        
		        if(composer.user.thumbnailURL != null)
				{
					ImageInfo imageInfo = new ImageInfo(composer.user.sequenceID, composer.user.thumbnailURL);
					
					ImageCacheListener imageCacheListener = new ImageCacheListener() {
                        @Override
                        public void onSuccess(ImageInfo imageInfo, final Bitmap bitmap) {
                        	imageView.setImageBitmap(bitmap);
                        }
                    };
                        
                    imageInfo.listener = imageCacheListener;

					// The returned bitmap is shown at once. The listener on imageInfo can set a
					// bitmap on the same imageView later.
					Bitmap bmpImage = RemoteImageCache.sharedInstance(getApplicationContext()).getImage(imageInfo);
		            imageView.setImageBitmap(bmpImage);
				}
	        }
	        else
	        {
	        	// 이미지 없음 설정
	        	imageView.setVisibility(View.GONE);
	        	
	        	// A Composer without a user gets no image, text size 15, and text only when its
	        	// label is non-empty.
	        	bodyText.setTextSize(15);
	        	if(composer.textLabel != null && composer.textLabel.length() > 0)
	        	{
	        		bodyText.setText(composer.textLabel);
	        	}else {
					bodyText.setVisibility(View.GONE);
				}
	        }

			return view;

		}

	}
}
