/*
 * Shows the users that the model context returns for relationship 2 in one titled section of a
 * pinned-header list, with a message line when there are none. getAllData rebuilds the section
 * data. It runs in onCreate and again in every onResume, and onResume is also called after a
 * tapped user's profile view is dismissed. The inner adapter turns the sections into one flat
 * range of positions: getItem, getSectionForPosition and getPositionForSection each walk the
 * sections and add up their sizes. Each user row carries its CHAOUser as the view tag, and
 * onItemClick uses that tag to open the profile.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.ui.list.AmazingAdapter;
import net.syriren.galachaosdk.ui.list.AmazingListView;
import net.syriren.galachaosdk.ui.list.Composer;
import net.syriren.galachaosdk.util.Util;

public class CHAOMenuBlockListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	AmazingListView lsComposer;
	TextView textView;
	ArrayList<CHAOUser> blockUsers;
	/**
	 * Created once in onCreate. onResume replaces its section list instead of building a new
	 * adapter.
	 */
	SectionComposerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(ChaoSDK.getIdentifier("chao_menu_block_list_activity", "layout"));

	    findViewById( ChaoSDK.getIdentifier("right_bar_btn_item", "id") ).setOnClickListener(this);

	    // Must be looked up before getAllData runs below, because getAllData writes the empty-list
	    // message into this view.
	    textView = (TextView) findViewById(ChaoSDK.getIdentifier("textViewDesc", "id"));

		lsComposer = (AmazingListView) findViewById(ChaoSDK.getIdentifier("lsComposer", "id"));
		// Inflated with lsComposer as parent only for layout params. configurePinnedHeader later
		// casts this view straight to TextView, so the root of item_composer_header must be a
		// TextView.
		lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(ChaoSDK.getIdentifier("item_composer_header", "layout"), lsComposer, false));
		List<Pair<String, List<Composer>>> data = getAllData();
	    adapter = new SectionComposerAdapter(data);
	    lsComposer.setAdapter(adapter);
	    lsComposer.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // re-set data
	    adapter.all = getAllData();
	    adapter.notifyDataSetChanged();
	    lsComposer.invalidateViews();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    //If the chat room is open, the chat room should be hidden.
	    ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);

	    //If ChatMenuView is open, it should be hidden.
	    ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this,true);
	}

	
	// 섹션 데이터
	public List<Pair<String, List<Composer>>> getAllData() {
		List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();
	    // Also stored on the activity. A null result and an empty one take the same branch below.
	    blockUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(2);
	    
	    ArrayList<Composer> list = new ArrayList<Composer>();
	    if(blockUsers == null || blockUsers.size() <= 0) {
	    	String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_blocked_users", "string"));
	    	textView.setText(message);

	        // A placeholder row with no user keeps the section at one entry, so its header still
	        // shows. getAmazingView hides the image for it, and the row gets no tag, so tapping it
	        // does nothing.
	        list.add(new Composer(""));
	    }
	    else {
	        textView.setText("");
	        for (int i = 0; i < blockUsers.size(); i++) {
	            list.add(new Composer(blockUsers.get(i)));
	        }
	    }
	    // A single section is returned, titled with the blocking_users string, so getSections has
	    // length 1 for this activity.
	    res.add(new Pair<String, List<Composer>>(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("blocking_users", "string")), list));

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
		
		// User rows carry their CHAOUser as the tag. The placeholder row has none, so the cast
		// gives null and the tap is ignored.
		CHAOUser cu = (CHAOUser)view.getTag();
	    if (cu != null) {
	    	ChaoSDK.sharedInstance(this).presentProfileView(cu, new DialogInterface.OnDismissListener() {
	            @Override
	      public void onDismiss(DialogInterface dialog) {
	              // Rebuilds the list from the model context once the profile view closes.
	              CHAOMenuBlockListActivity.this.onResume();
	            }
	          });
	    }
	}
	
	
	/**
	 * section Adapter
	 */
	class SectionComposerAdapter extends AmazingAdapter {
	    /**
	     * Sections as (title, rows) pairs. getCount treats null as zero rows, but the other
	     * methods read it without a null check.
	     */
	    List<Pair<String, List<Composer>>> all = null;

	    public SectionComposerAdapter(List<Pair<String, List<Composer>>> data) {
	        super();
	        all = data;
	    }

	    @Override
	    public int getCount() {
	        if (all == null)
	            return 0;

	        // Total rows across all sections; for example, one section holding 3 users gives 3.
	        int res = 0;
	        for (int i = 0; i < all.size(); i++) {
	            res += all.get(i).second.size();
	        }
	        return res;
	    }

	    @Override
	    public Composer getItem(int position) {
	        // c holds the first flat position of the current section. With sections of sizes 3 and
	        // 2, position 4 skips the first section (c becomes 3) and returns index 1 of the
	        // second. A position past the end returns null.
	        int c = 0;
	        for (int i = 0; i < all.size(); i++) {
	            if (position >= c && position < c + all.get(i).second.size()) {
	                return all.get(i).second.get(position - c);
	            }
	            c += all.get(i).second.size();
	        }
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    protected void onNextPageRequested(int page) {
	    }

	    @Override
	    protected void bindSectionHeader(View _view, int position, boolean displaySectionHeader) {
	    	// The header view is shown only on rows where the base adapter asks for it, titled
	    	// with the section that contains the position. On other rows it is set to GONE, so it
	    	// takes no space.
	    	if (displaySectionHeader) {
		        _view.findViewById(ChaoSDK.getIdentifier("header", "id")).setVisibility(View.VISIBLE);
		        TextView lSectionTitle = ((TextView) _view.findViewById(ChaoSDK.getIdentifier("header", "id")));
		        lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
		      } else {
		        _view.findViewById(ChaoSDK.getIdentifier("header", "id")).setVisibility(View.GONE);
		      }
	    }

	    @Override
	    public View getAmazingView(int position, View convertView, ViewGroup parent) {
	        // A new row is inflated on every call and convertView is never reused, so the tag and
	        // visibility changes below do not carry over between rows.
	        View res = getLayoutInflater().inflate(ChaoSDK.getIdentifier("item_composer", "layout"), null);
	        final ImageView imageView = (ImageView) res.findViewById(ChaoSDK.getIdentifier("bodyImage", "id"));
	        TextView bodyText = (TextView) res.findViewById(ChaoSDK.getIdentifier("bodyText", "id"));
	        Composer composer = getItem(position);
	        if(composer.user != null)
	        {
		        bodyText.setText(composer.user.nickname);
		        
		        res.setTag(composer.user);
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

					// Whatever getImage returns is shown at once. The listener set on imageInfo
					// can put a bitmap on the same imageView later through onSuccess.
					Bitmap bmpImage = RemoteImageCache.sharedInstance(getApplicationContext()).getImage(imageInfo);
		            imageView.setImageBitmap(bmpImage);
				}
	        }
	        else
	        {
	        	// 이미지 없음 설정
	        	imageView.setVisibility(View.GONE);
	        	
	        	// Placeholder rows use text size 15. When the row has no label, the text view is
	        	// hidden as well, leaving a blank row.
	        	bodyText.setTextSize(15);
	        	if(composer.textLabel != null && composer.textLabel.length() > 0)
	        	{
	        		bodyText.setText(composer.textLabel);
	        	}else {
	        		bodyText.setVisibility(View.GONE);
				}
	        }

		    return res;
	    }

	    @Override
	    public void configurePinnedHeader(View header, int position, int alpha) {
	        TextView lSectionHeader = (TextView) header;
	        lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
	    }

	    @Override
	    public int getPositionForSection(int section) {
	        // Clamps section into range. With one section, both -1 and 5 become 0, and flat
	        // position 0 is returned.
	        if (section < 0)
	            section = 0;
	        if (section >= all.size())
	            section = all.size() - 1;
	        int c = 0;
	        for (int i = 0; i < all.size(); i++) {
	            if (section == i) {
	                return c;
	            }
	            c += all.get(i).second.size();
	        }
	        return 0;
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	        // Uses the same offset walk as getItem but returns the section index. It returns -1
	        // for a position outside every section.
	        int c = 0;
	        for (int i = 0; i < all.size(); i++) {
	            if (position >= c && position < c + all.get(i).second.size()) {
	                return i;
	            }
	            c += all.get(i).second.size();
	        }
	        return -1;
	    }

	    @Override
	    public String[] getSections() {
	        // Titles are returned in section order, so the indices from getSectionForPosition
	        // select the right title.
	        String[] res = new String[all.size()];
	        for (int i = 0; i < all.size(); i++) {
	            res[i] = all.get(i).first;
	        }
	        return res;
	    }
	}
}
