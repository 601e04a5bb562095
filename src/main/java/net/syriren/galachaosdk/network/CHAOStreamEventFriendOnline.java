/*
 * Reads the user of a friend-online event, using an empty CHAOUser when initWithObject gives null.
 */
package net.syriren.galachaosdk.network;

import net.syriren.galachaosdk.model.CHAOUser;

import org.json.JSONObject;

/** {"type": 3, "user": user} */
public class CHAOStreamEventFriendOnline extends CHAOStreamEvent {
	public CHAOUser user;

	CHAOStreamEventFriendOnline(JSONObject json) {
		user = new CHAOUser().initWithObject(json.optJSONObject("user"));
		if (user == null)
			user = new CHAOUser();
	}
}
