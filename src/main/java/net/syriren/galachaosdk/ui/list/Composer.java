/*
 * Holds one list row, either a user or a text label; each constructor sets only its own field.
 */
package net.syriren.galachaosdk.ui.list;

import net.syriren.galachaosdk.model.CHAOUser;

/** A list row: a user, or a line of text. */
public class Composer {
	public CHAOUser user;
	public String textLabel;

	public Composer(CHAOUser user) {
		this.user = user;
	}

	public Composer(String textLabel) {
		this.textLabel = textLabel;
	}
}
