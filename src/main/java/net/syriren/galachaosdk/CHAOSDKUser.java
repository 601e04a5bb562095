/*
 * Copies the four fields a game sees from a model user; initWithCHAOUser returns this, so creating
 * and filling one fits in a single expression.
 */
package net.syriren.galachaosdk;

import net.syriren.galachaosdk.model.CHAOUser;

/** A friend as the game sees them. */
public class CHAOSDKUser {
	public String sequenceID;
	public String nickname;
	public String thumbnailURL;
	public boolean isOnline;

	public CHAOSDKUser initWithCHAOUser(CHAOUser user) {
		sequenceID = user.sequenceID;
		nickname = user.nickname;
		thumbnailURL = user.thumbnailURL;
		isOnline = user.isOnline;
		return this;
	}
}
