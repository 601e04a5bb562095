/*
 * Lets the user search for players by nickname or by sequence ID and shows the matches as a single
 * pinned-header section, where tapping a match opens that profile. Radio buttons choose the query
 * key. The search button sends the typed keyword through the SDK API client, registers the
 * returned request identifier with an execution pool and shows a progress HUD. On a 200 response
 * the people array is parsed into users, the adapter's data is replaced by getSearchData and the
 * list is redrawn. onDestroy cancels the requests registered with the pool. Before any search,
 * getAllData supplies one section holding a single blank row.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.cache.ImageCacheListener;
import net.syriren.galachaosdk.cache.ImageInfo;
import net.syriren.galachaosdk.cache.RemoteImageCache;
import net.syriren.galachaosdk.model.CHAOUser;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIClientExecutionPool;
import net.syriren.galachaosdk.network.CHAOAPIResponse;
import net.syriren.galachaosdk.ui.list.AmazingAdapter;
import net.syriren.galachaosdk.ui.list.AmazingListView;
import net.syriren.galachaosdk.ui.list.Composer;
import net.syriren.galachaosdk.util.JSONParser;
import net.syriren.galachaosdk.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity handles its own button clicks and list taps: close, search, the two radio buttons,
 * and rows.
 */
public class CHAOMenuFriendSearchListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    /**
     * Set to true only in the success branch of the search callback.
     */
    private boolean isSearchFinished ;
    private SectionComposerAdapter adapter;
    private ArrayList<CHAOUser> tentativeUsers;
    /**
     * Starts empty. The search callback sets it to null, then replaces it if the response has a
     * people array.
     */
    private ArrayList<CHAOUser> searchResults;
    /**
     * Collects the identifier of each search request so onDestroy can cancel them together.
     */
    private CHAOAPIClientExecutionPool executionPool;
    private AmazingListView lsComposer;
    /**
     * The query key sent with the keyword: q_nickname by default and after the name button is
     * tapped, q_seq_id after the ID button.
     */
    private String searchOption;
    private EditText editTextSearch;
    private RadioButton buttonName;
    private RadioButton buttonID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ChaoSDK.getIdentifier("chao_menu_friend_search_list_activity", "layout"));

        View oKBtnItem = findViewById(ChaoSDK.getIdentifier("right_bar_btn_item", "id"));
        oKBtnItem.setOnClickListener(this);

        View buttonSearch = findViewById(ChaoSDK.getIdentifier("buttonSearch", "id"));
        buttonSearch.setOnClickListener(this);

        editTextSearch = (EditText)findViewById(ChaoSDK.getIdentifier("editTextSearch", "id"));
        buttonName = (RadioButton) findViewById(ChaoSDK.getIdentifier("buttonName", "id"));
        buttonID = (RadioButton)findViewById(ChaoSDK.getIdentifier("buttonID", "id"));

        buttonName.setOnClickListener(this);
        buttonID.setOnClickListener(this);

        searchOption = "q_nickname";
        isSearchFinished = false;
        // relationship code 4 = tentative
        tentativeUsers = ChaoSDK.sharedInstance(this).modelContext.usersWithRelationship(4);
        searchResults = new ArrayList<CHAOUser>();
        // The pool wraps the same shared API client that searchBarSearchButtonClicked sends
        // requests through.
        executionPool = new CHAOAPIClientExecutionPool().initWithAPIClient(ChaoSDK.sharedInstance(this).apiClient);

        lsComposer = (AmazingListView) findViewById(ChaoSDK.getIdentifier("lsComposer", "id"));
        lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(ChaoSDK.getIdentifier("item_composer_header", "layout"), lsComposer, false));

        // searchResults is still empty here, so the list starts with the single blank row from
        // getAllData.
        List<Pair<String, List<Composer>>> data = getAllData();
        adapter = new SectionComposerAdapter(data);
        lsComposer.setAdapter(adapter);
        lsComposer.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Search requests still registered with the pool are cancelled before the pool reference
        // is dropped.
        executionPool.cancelAllRequest();
        executionPool = null;
        ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this,true);
        ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this,true);
    }

    /**
     * Builds the start-up section. With no results it holds one row whose label is an empty
     * string; getAmazingView hides both the avatar and the text of that row, so it shows blank
     * under the section title.
     */
    public List<Pair<String, List<Composer>>> getAllData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        ArrayList<Composer> list2 = new ArrayList<Composer>();
        if (searchResults != null && searchResults.size() > 0 )
        {
            for(int i = 0 ; i < searchResults.size(); i++)
            {
                list2.add (new Composer(searchResults.get(i)));
            }
        }
        else
        {
            list2.add (new Composer(""));
        }
        res.add(new Pair(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("people_who_played_together_recently", "string")),list2));

        return res;
    }

    /**
     * Builds the result section titled by the search_result string, one row per user; for example,
     * 3 matches give 3 rows. A null or empty result gives one row with the no-match message
     * instead.
     */
    public List<Pair<String, List<Composer>>> getSearchData()
    {
        List<Pair<String, List<Composer>>> res = new ArrayList<Pair<String, List<Composer>>>();

        ArrayList<Composer> list2 = new ArrayList<Composer>();
        if (searchResults != null && searchResults.size() > 0 )
        {
            for(int i = 0 ; i < searchResults.size(); i++)
            {
                list2.add (new Composer(searchResults.get(i)));
            }
        }
        else
        {
            String message = getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("there_are_no_users_was_matched", "string"));
            list2.add (new Composer(message));
        }
        res.add(new Pair(getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("search_result", "string")),list2));

        return res;
    }

    @Override
    public void onClick(View v) {
        // The radio buttons only change searchOption; nothing is sent until the search button is
        // pressed.
        if ( v.getId() == ChaoSDK.getIdentifier("right_bar_btn_item", "id") )
        {
            finish();
        }
        else if ( v.getId() == ChaoSDK.getIdentifier("buttonSearch", "id") )
        {
            searchBarSearchButtonClicked();
        }
        else if ( v.getId() == ChaoSDK.getIdentifier("buttonName", "id") )
        {
            searchOption = "q_nickname";
        }
        else if ( v.getId() == ChaoSDK.getIdentifier("buttonID", "id") )
        {
            searchOption = "q_seq_id";
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Util.logD("js", "position : " + position + " id : " + id + "  view:"+view.getId()+"  "+view.getTag());

        // Only user rows carry a tag, so taps on the blank or message row leave user null and do
        // nothing.
        CHAOUser user = (CHAOUser)view.getTag();
        if ( user != null)
        {
            // No dismiss listener is passed here, so the list is not rebuilt after the profile
            // closes.
            ChaoSDK.sharedInstance(CHAOMenuFriendSearchListActivity.this).presentProfileView(user);
        }
    }

    /**
     * Sends a one-entry parameter table keyed by the current option, for example q_nickname mapped
     * to the typed text; an empty field sends an empty keyword.
     */
    private void searchBarSearchButtonClicked() {

        String keyword = editTextSearch.getText().toString();
        Hashtable<String,String> param = new Hashtable<String,String>();
        param.put(searchOption,keyword);

        String requestIdentifier = ChaoSDK.sharedInstance(this).apiClient.api_people_search(param,new CHAOAPIClient.CHAOAPIClientListener() {
            @Override
            public void onComplete(CHAOAPIResponse response) {
                // A null response or any code other than 200 leaves the list as it was.
                if ( response != null && response.responseCode == 200)
                {
                    JSONObject json = response.jsonObject;

                    isSearchFinished = true;
                    // Cleared first, so a response without a people array ends up showing the
                    // no-match message.
                    searchResults = null;

                    JSONArray people = JSONParser.getJSONArray(json,"people");
                    if ( people != null)
                    {
                        ArrayList<CHAOUser> bufsearchResults = new ArrayList<CHAOUser>();
                        for(int i = 0; i < people.length();i++)
                        {
                            JSONObject dic = JSONParser.getJSONObject(people,i);
                            // Entries that initWithObject turns into null are skipped; for
                            // example, 5 entries with one bad entry give 4 rows.
                            CHAOUser user = new CHAOUser().initWithObject(dic);
                            if ( user != null)
                            {
                                bufsearchResults.add(user);
                            }
                        }
                        searchResults = bufsearchResults;
                    }

                    // The adapter's data is swapped for the search section, the list is told and
                    // the visible rows are redrawn.
                    adapter.all = getSearchData();
                    adapter.notifyDataSetChanged();
                    lsComposer.invalidateViews();
                }
            }
        });
        // The identifier returned by api_people_search is recorded so this request can be
        // cancelled from onDestroy.
        executionPool.addRequestIdentifier(requestIdentifier);

        // A progress HUD with a gradient mask is shown over this activity after the request has
        // been handed to the client.
        CHAOProgressHUD.showWithMaskType(this, CHAOProgressHUD.CHAOProgressHUDMaskTypeGradient);
    }

    class SectionComposerAdapter extends AmazingAdapter {

        /**
         * Holds one section at a time: the start-up section, then the result section after each
         * successful search.
         */
        List<Pair<String, List<Composer>>> all = null;

        public SectionComposerAdapter(List<Pair<String, List<Composer>>> all) {
            this.all = all;
        }

        @Override
        public int getCount() {
            // Adds up the section sizes; with one section of 3 matches this returns 3, and with no
            // results it returns 1 for the blank or message row.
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
            // c is the first flat position of each section; with one section it is 0, so position
            // 2 maps to row 2. A position past the end returns null.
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
            // otherwise GONE removes it from the layout.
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
            // A new row is inflated on every call, so tags and hidden views never carry over from
            // another row.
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
                    // The image is keyed by the user's sequence ID and URL. The listener updates
                    // this row's imageView when the bitmap arrives, and any bitmap getImage
                    // returns at once is shown right away.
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
                // Text-only rows hide the avatar and use 15 as the text size; the empty label from
                // getAllData also hides the text.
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
            // The header inflated in onCreate must have a TextView as its root for this cast to
            // work.
            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
        }

        @Override
        public int getPositionForSection(int section) {
            // The section is clamped into range; with a single section any value becomes 0, which
            // returns position 0.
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
            // With a single section, every position below the row count returns 0; anything past
            // the end returns -1.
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
            // Titles are kept in section order, so the index from getSectionForPosition selects
            // the title shown in the headers.
            String[] res = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                res[i] = all.get(i).first;
            }
            return res;
        }
    }
}
