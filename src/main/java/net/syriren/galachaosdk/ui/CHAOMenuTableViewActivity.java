/*
 * Shows a four-row menu list and opens a different activity for each row. The rows are maps built
 * by createItem and kept in one ArrayList, which the adapter also holds. onCreate builds the rows
 * and the adapter. Each onResume asks the API for pending friend requests and, when the user's
 * privilege is not 1, writes the friend count into the first row's caption. Both onItemClick and
 * getView rely on the fixed row positions 0 to 3; for privilege 1, rows 0 to 2 are greyed out and
 * do nothing when tapped.
 */
package net.syriren.galachaosdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.network.CHAOAPIClient;
import net.syriren.galachaosdk.network.CHAOAPIResponse;

public class CHAOMenuTableViewActivity  extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Row order is significant: position 0 is friends, 1 is friend requests, 2 is find a friend
	 * and 3 is settings, matching the indexes tested in onItemClick and getView.
	 */
	public ArrayList<Map<String, String>> menu;

	public static final String ITEM_TYPE_LIST = "List";
	public static final String ITEM_TYPE_BUTTON = "Button";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";

	/**
	 * Each row is a map with three string keys; an empty caption gives a row with a blank second
	 * line.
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
		
		// Layouts, ids and strings are looked up by name at runtime through ChaoSDK.getIdentifier,
		// so the resources must exist under exactly these names.
		this.setContentView(ChaoSDK.getIdentifier("chao_menu_table_view_activity", "layout"));

		this.findViewById(ChaoSDK.getIdentifier("chao_menu_table_view_right_bar_btn_item", "id")).setOnClickListener(this);

		menu = new ArrayList<Map<String, String>>();
		// Reordering these adds would send taps to the wrong activities, since the click handler
		// dispatches on position.
		menu.add(createItem(ITEM_TYPE_LIST, this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("friends", "string")), ""));
		menu.add(createItem(ITEM_TYPE_LIST, this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("authorization_friends_request", "string")), ""));
		menu.add(createItem(ITEM_TYPE_LIST, this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("find_a_friend", "string")), ""));
		menu.add(createItem(ITEM_TYPE_LIST, this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("Settings", "string")), ""));

		// The adapter keeps a reference to this same list rather than its own rows.
		this.adapter = new MenuListAdapter(this, ChaoSDK.getIdentifier("list_complex_2", "layout"), menu);

		ListView list = (ListView)this.findViewById(ChaoSDK.getIdentifier("listView1", "id"));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The result only updates the model on HTTP 200; every other code is dropped, and the list
		// itself is not redrawn from this callback.
		ChaoSDK.sharedInstance(this).apiClient.api_friends_pending(null, new CHAOAPIClient.CHAOAPIClientListener() {
			public void onComplete(CHAOAPIResponse response) {
				switch (response.responseCode) {
				case HttpURLConnection.HTTP_OK:
					ChaoSDK.sharedInstance(CHAOMenuTableViewActivity.this).modelContext.updatePendingFriendRequestsWithResponseObject(response.jsonObject);
					break;
				default:
					break;
				}
			};
		});

		// The count comes from the model as already loaded, not from the request just started. For
		// example, 3 friends gives the "_user" pattern formatted with 3 as the caption of row 0.
		if (ChaoSDK.sharedInstance(this).modelContext.loginUser.userPrivilege != 1) {
			int count = ChaoSDK.sharedInstance(this).modelContext.friendUsers.size();
			String users = this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("_user", "string"));
			users = String.format(users, count);
			// The adapter holds this same list object, so replacing row 0 and telling the adapter
			// changes what the list shows.
			menu.set(0, createItem(ITEM_TYPE_LIST, this.getApplicationContext().getResources().getString(ChaoSDK.getIdentifier("friends", "string")), users));
			adapter.notifyDataSetChanged();
			this.findViewById(ChaoSDK.getIdentifier("chao_menu_table_view_tv", "id")).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both input views are dismissed as this screen goes away, so neither is left attached to
		// a destroyed activity.
		ChaoSDK.sharedInstance(this).dismissCHAOChatInputViewAnimated(this, true);
		ChaoSDK.sharedInstance(this).dismissCHAOInputViewAnimated(this, true);
	}

	// View.OnClickListener
	@Override
	public void onClick(View v) {
		if (v.getId() == ChaoSDK.getIdentifier("chao_menu_table_view_right_bar_btn_item", "id")) {
			finish();
		}
	}

	// AdapterView.OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 to 2 ignore taps for privilege 1, matching the greyed rows drawn in getView.
		if (position == 0) {
			if (ChaoSDK.sharedInstance(this).modelContext.loginUser.userPrivilege != 1) {
				startActivity(new Intent(this.getApplicationContext(), CHAOMenuFriendListActivity.class));
			}
		} else if (position == 1) {
			if (ChaoSDK.sharedInstance(this).modelContext.loginUser.userPrivilege != 1) {
				startActivity(new Intent(this.getApplicationContext(), CHAOMenuFriendAcceptListActivity.class));
			}
		} else if (position == 2) {
			if (ChaoSDK.sharedInstance(this).modelContext.loginUser.userPrivilege != 1) {
				startActivity(new Intent(this.getApplicationContext(), CHAOMenuFriendSearchListActivity.class));
			}
		} else if (position == 3) {
			// Settings is reached from every privilege level, and this menu is finished as it
			// opens, so it is not kept underneath.
			finish();
			startActivity(new Intent(this.getApplicationContext(), CHAOMenuSettingTableViewActivity.class));
		}
	}

	// ListAdapter
	class MenuListAdapter extends BaseAdapter {

		private Context context;
		private int layoutId;
		private ArrayList<Map<String, String>> items;
		private LayoutInflater inflater;

		public MenuListAdapter(Context context, int layoutId, ArrayList<Map<String, String>> list) {
			this.context = context;
			this.layoutId = layoutId;
			this.items = list;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; clicks are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, so nothing set on a recycled view, such as
			// grey text, carries over to another row.
			View view = inflater.inflate(layoutId, parent, false);

			TextView textTitle = (TextView)view.findViewById(ChaoSDK.getIdentifier("list_complex_title", "id"));
			textTitle.setText(items.get(position).get(ITEM_TITLE));
			TextView textDesc = (TextView)view.findViewById(ChaoSDK.getIdentifier("list_complex_caption", "id"));
			textDesc.setText(items.get(position).get(ITEM_CAPTION));
			ImageView imageArrow = (ImageView)view.findViewById(ChaoSDK.getIdentifier("imageViewArrow", "id"));
			CheckBox checkSearch = (CheckBox)view.findViewById(ChaoSDK.getIdentifier("checkBoxSearch", "id"));

			if (items.get(position).get(ITEM_TYPE).equals(ITEM_TYPE_LIST)) {
				imageArrow.setVisibility(View.VISIBLE);
				checkSearch.setVisibility(View.GONE);

				// CHAOSettingセルだけは顔パスでも押せるようにする
				if (position != 3 && ChaoSDK.sharedInstance(CHAOMenuTableViewActivity.this).modelContext.loginUser.userPrivilege == 1) {
					imageArrow.setVisibility(View.GONE);
					textTitle.setTextColor(Color.GRAY);
				}
			} else if (items.get(position).get(ITEM_TYPE).equals(ITEM_TYPE_BUTTON)) {
			}

			return view;
		}
	}

	/**
	 * Set in onCreate before onResume can run, so onResume can call notifyDataSetChanged on it.
	 */
	private MenuListAdapter adapter;
}
