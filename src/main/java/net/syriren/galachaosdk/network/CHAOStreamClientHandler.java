/*
 * Receives, on the main thread, the stream's opening, each batch of parsed events, and its end
 * with an error text.
 */
package net.syriren.galachaosdk.network;

import java.util.ArrayList;

public interface CHAOStreamClientHandler {
	void CHAOStreamclientDidEstablishConnection(CHAOStreamClient client);

	void CHAOStreamdidReceiveNewEvents(CHAOStreamClient client, ArrayList<CHAOStreamEvent> events);

	void CHAOStreamdidDisconnectWithError(CHAOStreamClient client, String error);
}
