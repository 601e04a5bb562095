/*
 * Reads a membership change: the session id (null when absent) and the users listed under joined
 * and left, both parsed by CHAOModelContext.users from the same JSON object.
 */
package net.syriren.galachaosdk.network;

import java.util.ArrayList;

import net.syriren.galachaosdk.model.CHAOModelContext;
import net.syriren.galachaosdk.model.CHAOUser;

import org.json.JSONObject;

/** {"type": 2, "session_id": id, "joined": users, "left": users} */
public class CHAOStreamEventSessionUpdate extends CHAOStreamEvent {
	public String sessionID;
	public ArrayList<CHAOUser> joinedUsers;
	public ArrayList<CHAOUser> leftUsers;

	CHAOStreamEventSessionUpdate(JSONObject json) {
		sessionID = json.optString("session_id", null);
		joinedUsers = CHAOModelContext.users(json, "joined");
		leftUsers = CHAOModelContext.users(json, "left");
	}
}
