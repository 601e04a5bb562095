/*
 * Builds the subclass that matches the JSON's type field, or a plain event for any other value,
 * then stores that type on the result. A missing type reads as 0 and so gives a plain event.
 */
package net.syriren.galachaosdk.network;

import org.json.JSONObject;

/**
 * An event of the stream, one JSON object a line: type 1 a CHAO message, 2 a change of the
 * session's members, 3 a friend coming online; other types are passed on as they are.
 */
public class CHAOStreamEvent {
	public int type;

	public static CHAOStreamEvent eventWithObject(JSONObject json) {
		CHAOStreamEvent event;
		switch (json.optInt("type")) {
		case 1:
			event = new CHAOStreamEventCHAO(json);
			break;
		case 2:
			event = new CHAOStreamEventSessionUpdate(json);
			break;
		case 3:
			event = new CHAOStreamEventFriendOnline(json);
			break;
		default:
			event = new CHAOStreamEvent();
		}
		event.type = json.optInt("type");
		return event;
	}
}
