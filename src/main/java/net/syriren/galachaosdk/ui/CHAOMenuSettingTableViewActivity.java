/*
 * A settings screen that lists three fixed rows: edit profile, blocking users list and log out.
 * Each row is a string map drawn by the inner adapter. Taps are handled by row position, so the
 * order rows are added in onCreate must match both onItemClick and the privilege check in getView.
 * Logging out asks for confirmation first and then calls ChaoSDK.forceLogout. The back key and the
 * left bar button reopen the menu table activity, while the right bar button only closes this
 * screen.
 */
package net.syriren.galachaosdk.ui;

import static net.syriren.galachaosdk.ChaoSDK.getIdentifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.syriren.galachaosdk.ChaoSDK;

public class CHAOMenuSettingTableViewActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These are the keys of each row map built by createItem.
     */
    public static final String ITEM_TITLE    = "title";
    public static final String ITEM_TYPE     = "type";
    public static final String ITEM_CAPTION  = "caption";

    /**
     * These are the values for ITEM_TYPE. List rows show an arrow and hide the checkbox, while
     * Button rows hide the arrow.
     */
    public static final String ITEM_TYPE_BUTTON    = "Button";
    public static final String ITEM_TYPE_LIST      = "List";

    private SettingListAdapter adapter;
    public ArrayList<Map<String, String>> menu;

    /**
     * Builds one row map from the three values. Every row added here has an empty caption.
     */
    public Map<String, String> createItem(String type, String title, String caption) {

        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TYPE, type);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);

        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIdentifier("chao_menu_setting_table_view_activity", "layout"));
        findViewById(getIdentifier("chao_menu_setting_view_right_bar_btn_item", "id")).setOnClickListener(this);
        findViewById(getIdentifier("chao_menu_setting_view_left_bar_btn_item", "id")).setOnClickListener(this);

        this.menu = new ArrayList<Map<String, String>>();
        // The positions are fixed by this order: 0 is edit profile, 1 is the block list and 2 is
        // log out. onItemClick and getView depend on those indices.
        menu.add(createItem(ITEM_TYPE_LIST, getApplicationContext().getResources().getString(getIdentifier("edit_profile", "string")), ""));
        menu.add(createItem(ITEM_TYPE_LIST, getApplicationContext().getResources().getString(getIdentifier("blocking_users_list", "string")), ""));
        menu.add(createItem(ITEM_TYPE_BUTTON, getApplicationContext().getResources().getString(getIdentifier("logout", "string")), ""));

        this.adapter = new SettingListAdapter(this, getIdentifier("list_complex_2", "layout"), menu);
        ListView list = (ListView)findViewById(getIdentifier("listView1", "id"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed finishes this screen by default, and then a new menu table activity
        // is started to take its place.
        Intent intent = new Intent(this, CHAOMenuTableViewActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // As on the other screens, any SDK input views shown for this activity are dismissed when
        // it is destroyed.
        ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);
        ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == getIdentifier("chao_menu_setting_view_right_bar_btn_item", "id")){
            finish();
        } else if (v.getId() == getIdentifier("chao_menu_setting_view_left_bar_btn_item", "id")) {
            finish();
            Intent intent = new Intent(this, CHAOMenuTableViewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent settingMenuProfileIntent = new Intent(this, CHAOMenuProfileEditingTableViewActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP means that if a profile-editing activity is already in the
            // task, the activities above it are cleared and it is brought forward.
            settingMenuProfileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingMenuProfileIntent);
        } else if(position == 1) {
            // When userPrivilege is 1, the block list row does nothing on tap; getView greys it
            // out under the same condition.
            if(ChaoSDK.sharedInstance(this).modelContext.loginUser.userPrivilege != 1) {
                finish();
                Intent blockListIntent = new Intent(this, CHAOMenuBlockListActivity.class);
                startActivity(blockListIntent);
            }
        } else if(position == 2) {

            // The title and button labels are passed as string resource ids, which
            // AlertDialog.Builder resolves.
            new AlertDialog.Builder(this)
                    .setTitle(getIdentifier("do_you_want_to_log_out", "string"))
                    .setNegativeButton(getIdentifier("cancel", "string"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            dialog.dismiss();
                        }
                    })
                            //CHAOSDK_Description: Set a button to execuate here.
                    .setPositiveButton(getIdentifier("logout", "string"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            Log.d("GALA_TAG", "CHAOMenuSettingTableViewActivity");
                            // forceLogout runs first, and only after it are the dialog dismissed
                            // and this screen finished.
                            ChaoSDK.forceLogout(CHAOMenuSettingTableViewActivity.this);
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    class SettingListAdapter extends BaseAdapter {

        private Context             context;
        private LayoutInflater      inflater;
        private int                 layoutId;
        private ArrayList<Map<String, String>> items;

        public SettingListAdapter(Context context, int layoutId, ArrayList<Map<String, String>> list) {

            this.context  = context;
            this.layoutId = layoutId;
            this.items    = list;
            this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick relies on position, not on this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call, and convertView is left unused.
            View view = inflater.inflate(this.layoutId, parent, false);
            TextView textTitle  = (TextView)view.findViewById(getIdentifier("list_complex_title", "id"));
            textTitle.setText(this.items.get(position).get(ITEM_TITLE));

            TextView textDesc = (TextView)view.findViewById(getIdentifier("list_complex_caption", "id"));
            textDesc.setText(this.items.get(position).get(ITEM_CAPTION));

            ImageView imageArrow  = (ImageView)view.findViewById(getIdentifier("imageViewArrow", "id"));
            CheckBox checkSearch = (CheckBox)view.findViewById(getIdentifier("checkBoxSearch", "id"));
            // The row type decides which accessory is shown. List rows show the arrow and hide the
            // checkbox.
            if (this.items.get(position).get(ITEM_TYPE).equals(ITEM_TYPE_LIST)) {
                imageArrow.setVisibility(View.VISIBLE);
                checkSearch.setVisibility(View.GONE);

                // This matches the privilege check in onItemClick: row 1 loses its arrow and gets
                // grey text, so the user can see it is inactive.
                if(position == 1 && ChaoSDK.sharedInstance(CHAOMenuSettingTableViewActivity.this).modelContext.loginUser.userPrivilege == 1) {
                    imageArrow.setVisibility(View.GONE);
                    textTitle.setTextColor(Color.GRAY);
                }
            } else if (this.items.get(position).get(ITEM_TYPE).equals(ITEM_TYPE_BUTTON)) {
                // Button rows only hide the arrow, so the checkbox keeps whatever visibility the
                // layout gives it.
                imageArrow.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
