/*
 * Represents one CHAO user, filled from the server's JSON object by initWithObject or copied from
 * another user by setValuesWithUser. As a Parcelable it writes the six strings as one array and
 * the privilege and three flags as one int array. CREATOR reads both back by index in that same
 * order.
 */
package net.syriren.galachaosdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A CHAO user. The server's user object has the keys seq_id, nickname, thumbnail_url,
 * privilege, bio, online, blocked, tel, mail and search_opt_out.
 */
public class CHAOUser implements Parcelable {
	public String sequenceID;
	public String nickname;
	public String thumbnailURL;
	/** 1 guest, 2 regular (mail registered), 3 authorized (phone verified). */
	public int userPrivilege;
	public String bio = "";
	public boolean isBlocked;
	public boolean isOnline;
	public String telephoneNumber;
	public String mailAddress;
	public boolean searchOptOut;

	public CHAOUser() {
	}

	/** Fills this user from the server's user object; null when it names no user. */
	public CHAOUser initWithObject(JSONObject json) {
		// Returns null, and leaves this object unfilled, when the object is null or seq_id is
		// missing or empty; callers must use the return value, not the object they called it on.
		if (json == null || json.optString("seq_id", "").length() == 0)
			return null;
		sequenceID = json.optString("seq_id");
		nickname = string(json, "nickname");
		thumbnailURL = string(json, "thumbnail_url");
		// A missing privilege defaults to 1 (guest), and a missing bio defaults to the empty
		// string.
		userPrivilege = json.optInt("privilege", 1);
		bio = json.optString("bio", "");
		isOnline = json.optBoolean("online");
		isBlocked = json.optBoolean("blocked");
		telephoneNumber = string(json, "tel");
		mailAddress = string(json, "mail");
		searchOptOut = json.optBoolean("search_opt_out");
		return this;
	}

	/**
	 * Android's org.json optString turns a JSON null into the text "null", so isNull is checked
	 * first; a null value and a missing key both give Java null.
	 */
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	public void setValuesWithUser(CHAOUser user) {
		// Copies every field including sequenceID, so the target also takes on the source's
		// identity.
		sequenceID = user.sequenceID;
		nickname = user.nickname;
		thumbnailURL = user.thumbnailURL;
		userPrivilege = user.userPrivilege;
		bio = user.bio;
		isBlocked = user.isBlocked;
		isOnline = user.isOnline;
		telephoneNumber = user.telephoneNumber;
		mailAddress = user.mailAddress;
		searchOptOut = user.searchOptOut;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { sequenceID, nickname, thumbnailURL, bio, telephoneNumber, mailAddress });
		// Booleans travel as 0 or 1, and any non-zero value reads back as true.
		out.writeIntArray(new int[] { userPrivilege, isBlocked ? 1 : 0, isOnline ? 1 : 0, searchOptOut ? 1 : 0 });
	}

	public static final Parcelable.Creator<CHAOUser> CREATOR = new Parcelable.Creator<CHAOUser>() {
		public CHAOUser createFromParcel(Parcel in) {
			CHAOUser user = new CHAOUser();
			String[] s = in.createStringArray();
			int[] i = in.createIntArray();
			user.sequenceID = s[0];
			user.nickname = s[1];
			user.thumbnailURL = s[2];
			user.bio = s[3];
			user.telephoneNumber = s[4];
			user.mailAddress = s[5];
			user.userPrivilege = i[0];
			user.isBlocked = i[1] != 0;
			user.isOnline = i[2] != 0;
			user.searchOptOut = i[3] != 0;
			return user;
		}

		public CHAOUser[] newArray(int size) {
			return new CHAOUser[size];
		}
	};
}
