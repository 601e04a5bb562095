/*
 * Shows a sectioned list with pinned headers: the signed-in user, then friends online, friends
 * offline and people played with recently, where tapping a person opens their profile. getAllData
 * reads relationship lists from the SDK's shared model context and builds (title, rows) pairs in a
 * fixed order. onCreate gives these pairs to the inner adapter, and onResume rebuilds them in
 * place. The adapter treats all sections as one flat run of positions and walks section sizes in
 * order to map a position to a section and row. Rows that show a user are tagged with that user,
 * which is how item clicks find who was tapped.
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

/**
 * The activity is its own click and item-click listener, so the close button and the list rows
 * both come back to onClick and onItemClick.
 */
public class CHAOMenuFriendListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    /**
     * Kept as a field so onResume can swap its section data in place instead of building a new
     * adapter.
     */
    SectionComposerAdapter adapter;
    /**
     * Reassigned on every getAllData call; the online and offline lists both hold friends and
     * differ only by the boolean passed to usersWithRelationship.
     */
    ArrayList<CHAOUser> onlineUsers;
    ArrayList<CHAOUser> offlineUsers;
    ArrayList<CHAOUser> tentativeUsers;
    ArrayList<CHAOUser> blockUsers;
    AmazingListView lsComposer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ChaoSDK.getIdentifier("chao_menu_friend_list_activity", "layout"));

        View oKBtnItem = findViewById(ChaoSDK.getIdentifier("right_bar_btn_item", "id"));
        oKBtnItem.setOnClickListener(this);

        lsComposer = (AmazingListView) findViewById(ChaoSDK.getIdentifier("lsComposer", "id"));
        // The pinned header is inflated with the list as parent but not attached, so it gets list
        // layout params while the list draws it; configurePinnedHeader later casts it to a
        // TextView.
        lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(ChaoSDK.getIdentifier("item_composer_header", "layout"), lsComposer, false));

        // The first onResume after onCreate calls getAllData again, so the sections are built
        // twice on start-up.
        List<Pair<String, List<Composer>>> data = getAllData();
        adapter = new SectionComposerAdapter(data);
        lsComposer.setAdapter(adapter);
        lsComposer.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up relationship changes made while another screen was
        // in front; notifyDataSetChanged makes the list re-read its counts, and invalidateViews
        // rebuilds the visible rows through getAmazingView.
        adapter.all = getAllData();
        adapter.notifyDataSetChanged();
        lsComposer.invalidateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any SDK chat or text input overlays shown over this activity are dismissed, animated, as
        // it is destroyed.
        ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this,true);
        ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this,true);
    }

    /**
     * Returns four sections in fixed order: You, Online, Offline, recent. An empty list gets one
     * text-only row, so every section has at least one row; for example, 2 online, 0 offline and 3
     * recent give sizes 1, 2, 1, 3, or 7 positions.
     */
    public List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        // relationship codes: 5 = friend, 4 = tentative, 2 = blocked
        onlineUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(5,true);
        offlineUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(5,false);
        tentativeUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(4);
        blockUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(2);

        //You
        ArrayList<Composer> list1 = new ArrayList<Composer>();
        list1.add(new Composer(ChaoSDK.sharedInstance(this).modelContext.loginUser));
        // Only this title is a literal; the other section titles come from string resources.
        res.add(new Pair("You",list1));

        //Online
        ArrayList<Composer> list2 = new ArrayList<Composer>();
        // A null list and an empty list both fall to the message row, which has no user and so is
        // not clickable.
        if ( onlineUsers != null && onlineUsers.size() > 0)
        {
            for(int i = 0 ; i < onlineUsers.size(); i++)
            {
                list2.add (new Composer(onlineUsers.get(i)));
            }
        }
        else
        {
            String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_friends_online", "string"));
            list2.add (new Composer(message));
        }
        res.add(new Pair(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("online", "string")),list2));



        //Offline
        ArrayList<Composer> list3 = new ArrayList<Composer>();
        if ( offlineUsers != null && offlineUsers.size() > 0 )
        {
            for(int i = 0 ; i < offlineUsers.size(); i++)
            {
                list3.add (new Composer(offlineUsers.get(i)));
            }
        }
        else
        {
            String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_friends_offline", "string"));
            list3.add (new Composer(message));
        }
        res.add(new Pair(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("offline", "string")),list3));

        //People who played together recently
        ArrayList<Composer> list4 = new ArrayList<Composer>();
        if (tentativeUsers != null && tentativeUsers.size() > 0 )
        {
            for(int i = 0 ; i < tentativeUsers.size(); i++)
            {
                list4.add (new Composer(tentativeUsers.get(i)));
            }
        }
        else
        {
            String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_people_who_played_together_recently", "string"));
            list4.add (new Composer(message));
        }
        res.add(new Pair(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("people_who_played_together_recently", "string")),list4));

        return res;
    }

    @Override
    public void onClick(View v) {
        if ( v.getId() == ChaoSDK.getIdentifier("right_bar_btn_item", "id") )
        {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Util.logD("js", "position : " + position + " id : " + id + "  view:"+view.getId()+"  "+view.getTag());

        // getAmazingView tags only user rows, and each row view is newly inflated, so message rows
        // return a null tag and the tap is ignored.
        final CHAOUser user = (CHAOUser)view.getTag();
        if ( user != null)
        {
            // The dismiss listener calls onResume directly to rerun the same refresh, so the
            // sections are rebuilt once the profile view closes.
            ChaoSDK.sharedInstance(CHAOMenuFriendListActivity.this).presentProfileView(user, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CHAOMenuFriendListActivity.this.onResume();
                }
            });
        }
    }

    class SectionComposerAdapter extends AmazingAdapter {

        /**
         * Replaced wholesale by onResume. getCount copes with null, but getItem and the section
         * lookups use it directly.
         */
        List<Pair<String, List<Composer>>> all = null;

        public SectionComposerAdapter(List<Pair<String, List<Composer>>> all) {
            this.all = all;
        }

        @Override
        public int getCount() {
            // Sums the row counts of all sections; with sizes 1, 2, 1, 3 this returns 7.
            int res = 0;
            if ( all == null )
            {
                res = 0;
            }
            else
            {
                for (int i = 0; i < all.size(); i++) {
                    res += all.get(i).second.size();
                }
            }
            return res;
        }

        @Override
        public Composer getItem(int position) {
            Composer res = null;
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    res = all.get(i).second.get(position - c);
                    break;
                }
                c += all.get(i).second.size();
            }
            return res;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // Shows the row's own header, titled with the section that contains the position;
            // otherwise GONE removes the header from the layout.
            if (displaySectionHeader) {
                view.findViewById(ChaoSDK.getIdentifier("header", "id")).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view.findViewById(ChaoSDK.getIdentifier("header", "id"));
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(ChaoSDK.getIdentifier("header", "id")).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row, so the tag and the GONE visibilities set below never
            // carry over from a different row.
            View res = getLayoutInflater().inflate(ChaoSDK.getIdentifier("item_composer", "layout"), null);

            final ImageView imageView = (ImageView) res.findViewById(ChaoSDK.getIdentifier("bodyImage", "id"));
            TextView bodyText = (TextView) res.findViewById(ChaoSDK.getIdentifier("bodyText", "id"));

            Composer composer = getItem(position);

            if ( composer.user != null)
            {
                bodyText.setText(composer.user.nickname);
                res.setTag(composer.user);

                if ( composer.user.thumbnailURL != null )
                {
                    // The listener captures this row's imageView, so a bitmap delivered later
                    // through onSuccess lands in the same row; whatever getImage returns at once
                    // is set immediately.
                    ImageInfo imageInfo = new ImageInfo(composer.user.sequenceID,composer.user.thumbnailURL);
                    imageInfo.listener = new ImageCacheListener() {
                        @Override
                        public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    };

                    Bitmap bmpImage = RemoteImageCache.sharedInstance(getApplicationContext()).getImage(imageInfo);
                    imageView.setImageBitmap(bmpImage);
                }
            }
            else
            {
                // Message rows hide the avatar and use 15 as the text size; an empty label hides
                // the text too.
                imageView.setVisibility(View.GONE);
                bodyText.setTextSize(15);

                if (composer.textLabel != null && composer.textLabel.length() > 0)
                {
                    bodyText.setText(composer.textLabel);
                }
                else
                {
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
            // Out-of-range sections are clamped: -1 becomes 0, and 9 becomes 3 when there are four
            // sections. With sizes 1, 2, 1, 3, section 2 returns 3.
            if (section < 0) section = 0;
            if (section >= all.size()) section = all.size() - 1;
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
            String[] res = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                res[i] = all.get(i).first;
            }
            return res;
        }
    }
}
