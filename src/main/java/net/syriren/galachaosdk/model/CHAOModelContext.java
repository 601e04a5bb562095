/*
 * Keeps the signed-in user's social state in memory and answers questions about it. Server answers
 * arrive as JSON through the update...WithResponseObject methods, which replace whole lists;
 * stream events and user actions then edit those lists in place. Friends and tentative entries
 * share friendUsers and are told apart by tentativeIDs, while blocked users sit in their own list
 * and filter the relationship queries. handleLogout resets everything tied to the account.
 */
package net.syriren.galachaosdk.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

import net.syriren.galachaosdk.network.CHAOStreamEventCHAO;
import net.syriren.galachaosdk.network.CHAOStreamEventFriendOnline;
import net.syriren.galachaosdk.network.CHAOStreamEventSessionUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's model: the login user, friends and people played with recently, blocked users,
 * pending friend requests, the current session, template texts and Facebook settings.
 * Relationship codes: 1 the login user, 2 blocked, 3 anyone in friendUsers, 4 played with
 * recently, 5 friend, 6 none.
 */
public class CHAOModelContext {
	public interface UpdateUsersInCurrentSessionListener {
		void onComplete(ArrayList<CHAOUser> joinedUsers, ArrayList<CHAOUser> leftUsers);
	}

	public interface UpdateFriendUsersListener {
		void onComplete(CHAOUser friendUser);
	}

	public CHAOUser loginUser;
	/** Friends and people played with recently, as the server's friend list gives them. */
	public ArrayList<CHAOUser> friendUsers;
	/**
	 * Null until their first server answer and again after logout; find treats a null list as
	 * empty.
	 */
	public ArrayList<CHAOUser> pendingFriendRequests;
	public ArrayList<CHAOUser> usersInCurrentSession;
	public String currentSessionID;
	public ArrayList<String> defaultMessageTexts;
	public ArrayList<ArrayList<String>> customMessageTextLists;
	public CHAOMessageTemplate defaultShareMessageTemplate;
	public String facebookAppID;
	public String facebookPageID;
	public String facebookPageName;

	/**
	 * Sequence ids of the tentative entries in friendUsers. An entry counts as played with
	 * recently (4) when its id is here, and as a friend (5) otherwise.
	 */
	private final HashSet<String> tentativeIDs = new HashSet<String>();
	/**
	 * Replaced by each friend list answer rather than cleared; never null, since logout also sets
	 * an empty list.
	 */
	private ArrayList<CHAOUser> blockedUsers = new ArrayList<CHAOUser>();
	/**
	 * Message texts, latest first, without repeats; kept across logout.
	 */
	private final ArrayList<String> history = new ArrayList<String>();

	public CHAOModelContext(Context context) {
		// Also supplies the context CHAOKeychain needs, so a model must exist before the keychain
		// is first used.
		CHAOKeychain.context = context.getApplicationContext();
	}

	/** The valid user objects of the array under the key; empty when there is none. */
	public static ArrayList<CHAOUser> users(JSONObject json, String key) {
		ArrayList<CHAOUser> users = new ArrayList<CHAOUser>();
		// A null object, a missing key or a value that is not an array all give an empty list, so
		// callers never get null.
		JSONArray array = json == null ? null : json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			// Entries that are not objects, or that have no seq_id, come back null from
			// initWithObject and are skipped.
			CHAOUser user = new CHAOUser().initWithObject(array.optJSONObject(i));
			if (user != null)
				users.add(user);
		}
		return users;
	}

	/** The profile object, or the answer of a user creation. */
	public void updateLoginUserWithResponseObject(JSONObject json) {
		CHAOUser user = new CHAOUser().initWithObject(json);
		// An answer with no seq_id leaves the current login user in place.
		if (user != null)
			loginUser = user;
	}

	/** The friend list: {"friends": [...], "tentative": [...], "blocked": [...]}. */
	public void updateFriendUsersWithResponseObject(JSONObject json) {
		ArrayList<CHAOUser> tentative = users(json, "tentative");
		// Tentative users are appended after friends: friends [A] and tentative [B] give
		// friendUsers [A, B] and tentativeIDs {B}.
		friendUsers = users(json, "friends");
		friendUsers.addAll(tentative);
		tentativeIDs.clear();
		for (CHAOUser user : tentative)
			tentativeIDs.add(user.sequenceID);
		blockedUsers = users(json, "blocked");
	}

	/** {"requests": [...]} */
	public void updatePendingFriendRequestsWithResponseObject(JSONObject json) {
		pendingFriendRequests = users(json, "requests");
	}

	/** {"users": [...]} */
	public void updateUsersInCurrentSessionWithResponseObject(JSONObject json) {
		usersInCurrentSession = users(json, "users");
	}

	/**
	 * Builds a new list on each call. Code 1 gives the login user and 2 the blocked list; 3 to 5
	 * walk friendUsers, skipping anyone blocked, where 3 keeps all, 4 only tentative ids and 5
	 * only the rest. With friendUsers [A, B], tentative {B} and A blocked, 3 gives [B], 4 gives
	 * [B] and 5 gives []. Code 6 or any other gives an empty list.
	 */
	public ArrayList<CHAOUser> usersWithRelationship(int relationship) {
		ArrayList<CHAOUser> users = new ArrayList<CHAOUser>();
		if (relationship == 1 && loginUser != null)
			users.add(loginUser);
		else if (relationship == 2)
			users.addAll(blockedUsers);
		else if (friendUsers != null && relationship >= 3 && relationship <= 5)
			for (CHAOUser user : friendUsers)
				if (find(blockedUsers, user.sequenceID) == null
						&& (relationship == 3 || (relationship == 4) == tentativeIDs.contains(user.sequenceID)))
					users.add(user);
		return users;
	}

	public ArrayList<CHAOUser> usersWithRelationship(int relationship, boolean online) {
		ArrayList<CHAOUser> users = new ArrayList<CHAOUser>();
		for (CHAOUser user : usersWithRelationship(relationship))
			if (user.isOnline == online)
				users.add(user);
		return users;
	}

	/**
	 * Checks in a fixed order: login user, then blocked, then the friend list. A blocked friend
	 * therefore reports 2, not 4 or 5, and a null user or one found nowhere gives 6.
	 */
	public int relationshipBetweenUser(CHAOUser user) {
		if (user == null)
			return 6;
		if (loginUser != null && user.sequenceID.equals(loginUser.sequenceID))
			return 1;
		if (find(blockedUsers, user.sequenceID) != null)
			return 2;
		if (find(friendUsers, user.sequenceID) != null)
			return tentativeIDs.contains(user.sequenceID) ? 4 : 5;
		return 6;
	}

	/**
	 * Linear search by sequence id; a null list gives null.
	 */
	private static CHAOUser find(ArrayList<CHAOUser> users, String sequenceID) {
		for (int i = 0; users != null && i < users.size(); i++)
			if (users.get(i).sequenceID.equals(sequenceID))
				return users.get(i);
		return null;
	}

	/**
	 * Looks in the login user, friends, pending requests, session users and blocked users, in that
	 * order, and returns the first object found. Each list holds its own object, so which instance
	 * comes back depends on this order.
	 */
	public CHAOUser userForSequenceID(String sequenceID) {
		if (loginUser != null && loginUser.sequenceID.equals(sequenceID))
			return loginUser;
		CHAOUser user = find(friendUsers, sequenceID);
		if (user == null)
			user = find(pendingFriendRequests, sequenceID);
		if (user == null)
			user = find(usersInCurrentSession, sequenceID);
		if (user == null)
			user = find(blockedUsers, sequenceID);
		return user;
	}

	public boolean isPendingFriendRequestUser(CHAOUser user) {
		return user != null && find(pendingFriendRequests, user.sequenceID) != null;
	}

	/** Puts the user's new state in every list, and moves it in or out of the blocked users. */
	public void updateAllUsersWithUser(CHAOUser user) {
		// Copies the new values into the stored object of every list that knows the user, so each
		// list keeps its own instance; lists() may contain null lists, which find skips.
		for (ArrayList<CHAOUser> users : lists()) {
			CHAOUser known = find(users, user.sequenceID);
			if (known != null)
				known.setValuesWithUser(user);
		}
		CHAOUser blocked = find(blockedUsers, user.sequenceID);
		// When newly blocked, the passed object itself joins blockedUsers, not a copy; when
		// unblocked, the stored entry is removed. A user already in the right state is left as is.
		if (user.isBlocked && blocked == null)
			blockedUsers.add(user);
		else if (!user.isBlocked && blocked != null)
			blockedUsers.remove(blocked);
	}

	private ArrayList<ArrayList<CHAOUser>> lists() {
		ArrayList<ArrayList<CHAOUser>> lists = new ArrayList<ArrayList<CHAOUser>>();
		lists.add(friendUsers);
		lists.add(pendingFriendRequests);
		lists.add(usersInCurrentSession);
		lists.add(blockedUsers);
		return lists;
	}

	/** The request leaves the pending ones; an accepted one makes a friend. */
	public void respondToFriendRequestOfUser(CHAOUser user, boolean accepted) {
		CHAOUser pending = find(pendingFriendRequests, user.sequenceID);
		if (pending != null)
			pendingFriendRequests.remove(pending);
		// Accepting replaces any earlier entry with the passed object and clears its tentative
		// mark, so it now counts as a friend (5). If no friend list has been loaded, nothing is
		// added.
		if (accepted && friendUsers != null) {
			CHAOUser known = find(friendUsers, user.sequenceID);
			if (known != null)
				friendUsers.remove(known);
			friendUsers.add(user);
			tentativeIDs.remove(user.sequenceID);
		}
	}

	public void updateLoginUserWithUser(CHAOUser user) {
		// Creates the login user on demand; otherwise its fields are overwritten in place, so
		// existing references see the change.
		if (loginUser == null)
			loginUser = new CHAOUser();
		loginUser.setValuesWithUser(user);
	}

	/** Texts of the template messages sent, the latest first, each once. */
	public ArrayList<String> historyMessageTexts() {
		return new ArrayList<String>(history);
	}

	public void addMessageToHistory(CHAOMessage message) {
		if (message.text == null || message.text.length() == 0)
			return;
		// Moving an existing text to the front keeps each text once: history [b, a] plus a gives
		// [a, b]. Messages with a null or empty text are not recorded.
		history.remove(message.text);
		history.add(0, message.text);
	}

	/** A CHAO from the stream, from its sender as this model knows them. */
	public CHAOMessage messageWithEvent(CHAOStreamEventCHAO event) {
		// Prefers the model's own copy of the sender and falls back to the event's user when the
		// sender is unknown. The login user, when known, is the only receiver.
		CHAOUser sender = userForSequenceID(event.sender.sequenceID);
		ArrayList<CHAOUser> receivers = new ArrayList<CHAOUser>();
		if (loginUser != null)
			receivers.add(loginUser);
		return new CHAOMessage().initWithSender(sender != null ? sender : event.sender, receivers, event.destination, event.text);
	}

	public void updateUsersInCurrentSessionWithEvent(CHAOStreamEventSessionUpdate event, UpdateUsersInCurrentSessionListener listener) {
		ArrayList<CHAOUser> joined = new ArrayList<CHAOUser>();
		ArrayList<CHAOUser> left = new ArrayList<CHAOUser>();
		// An event for any session other than the current one changes nothing, but the listener is
		// still called with two empty lists.
		if (currentSessionID != null && currentSessionID.equals(event.sessionID)) {
			if (usersInCurrentSession == null)
				usersInCurrentSession = new ArrayList<CHAOUser>();
			for (CHAOUser user : event.joinedUsers)
				if (find(usersInCurrentSession, user.sequenceID) == null && usersInCurrentSession.add(user))
					joined.add(user);
			for (CHAOUser user : event.leftUsers) {
				CHAOUser member = find(usersInCurrentSession, user.sequenceID);
				if (member != null && usersInCurrentSession.remove(member))
					left.add(member);
			}
		}
		listener.onComplete(joined, left);
	}

	public void updateFriendUsersWithEvent(CHAOStreamEventFriendOnline event, UpdateFriendUsersListener listener) {
		// Only friendUsers is searched; the listener gets null when the user is not there.
		CHAOUser friend = find(friendUsers, event.user.sequenceID);
		if (friend != null)
			friend.isOnline = event.user.isOnline;
		listener.onComplete(friend);
	}

	/**
	 * Clears the account's lists and session; history, template texts and the Facebook settings
	 * are kept.
	 */
	public void handleLogout() {
		loginUser = null;
		friendUsers = null;
		pendingFriendRequests = null;
		usersInCurrentSession = null;
		currentSessionID = null;
		tentativeIDs.clear();
		blockedUsers = new ArrayList<CHAOUser>();
	}
}
