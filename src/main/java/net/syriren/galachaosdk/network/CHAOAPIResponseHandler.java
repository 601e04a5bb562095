/*
 * Receives a finished API answer, either whole or as its status code, title and message.
 */
package net.syriren.galachaosdk.network;

public interface CHAOAPIResponseHandler {
	void handleDefaultAPIResponse(CHAOAPIResponse response);

	void handleDefaultAPIResponseWithStatusCode(int statusCode, String title, String message);
}
