/*
 * Declares the callbacks the game implements to hear results: login form dismissal; creating,
 * joining, updating and leaving a session; OAuth authentication; photo upload; initialization; and
 * changes of network or login status. Failures carry an error string, and successes carry a
 * session id, URL, status code and body, or nothing.
 */
package net.syriren.galachaosdk.network;

/** The game's delegate: every callback ChaoSDK makes. */
public interface CHAOSDKHandler {
	void CHAOSDKDidDismissLoginFormWithResult(int result, String error);

	void CHAOSDKDidFailCreatingSessionWithError(String error);

	void CHAOSDKDidFinishCreatingSession(String sessionID);

	void CHAOSDKDidFailJoiningSession(String sessionID, String error);

	void CHAOSDKDidFinishJoiningSession(String sessionID);

	void CHAOSDKDidUpdateCurrentSession(String sessionID);

	void CHAOSDKDidFailLeavingSessionWithError(String error);

	void CHAOSDKDidFinishLeavingSession();

	void CHAOSDKDidFailOAuthAuthenticationWithError(String error);

	void CHAOSDKDidFinishOAuthAuthenticationWithHTTPResponse(int statusCode, String body);

	void CHAOSDKDidFinishPhotoUploadWithURL(String url);

	void CHAOSDKDidFailPhotoUploadWithError(String error);

	void CHAOSDKDidFinishInitializeWithNetworkStatus(int networkStatus);

	void CHAOSDKDidUpdateLoginStatus(int loginStatus, String sequenceID);

	void CHAOSDKDidUpdateNetworkStatus(int networkStatus);

	void CHAOSDKDidUpdateUserProfile();
}
