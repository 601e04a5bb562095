/*
 * Collects the identifiers of requests given to one CHAOAPIClient so they can all be cancelled in
 * one call. initWithAPIClient must come first, because cancelAllRequest asks that client to cancel
 * each stored identifier and then empties the list.
 */
package net.syriren.galachaosdk.network;

import java.util.ArrayList;

/** The requests one screen started, to cancel them together. */
public class CHAOAPIClientExecutionPool {
	private CHAOAPIClient client;
	private final ArrayList<String> requestIdentifiers = new ArrayList<String>();

	public CHAOAPIClientExecutionPool initWithAPIClient(CHAOAPIClient client) {
		this.client = client;
		return this;
	}

	public void addRequestIdentifier(String requestIdentifier) {
		if (requestIdentifier != null)
			requestIdentifiers.add(requestIdentifier);
	}

	public void cancelAllRequest() {
		for (String requestIdentifier : requestIdentifiers)
			client.cancelRequest(requestIdentifier);
		requestIdentifiers.clear();
	}
}
