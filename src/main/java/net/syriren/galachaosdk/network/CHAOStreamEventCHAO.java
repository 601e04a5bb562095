/*
 * Reads a message event's sender, text and destination. The sender falls back to an empty CHAOUser
 * when initWithObject gives null, missing text becomes an empty string, and a missing destination
 * becomes 2.
 */
package net.syriren.galachaosdk.network;

import net.syriren.galachaosdk.model.CHAOUser;

import org.json.JSONObject;

/** {"type": 1, "sender": user, "msg": text, "destination": 2, 3 or 4} */
public class CHAOStreamEventCHAO extends CHAOStreamEvent {
	public CHAOUser sender;
	public String text;
	public int destination;

	CHAOStreamEventCHAO(JSONObject json) {
		sender = new CHAOUser().initWithObject(json.optJSONObject("sender"));
		if (sender == null)
			sender = new CHAOUser();
		text = json.optString("msg", "");
		destination = json.optInt("destination", 2);
	}
}
