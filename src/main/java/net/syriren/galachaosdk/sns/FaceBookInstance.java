/*
 * Wraps the legacy Facebook Android client. The constructor restores the token and expiry from the
 * CHAOFacebook preferences, login asks for publish permission, and saveTokeninfo keeps the current
 * token. The posting methods send Graph API POSTs through post, which returns the new object's id
 * or null on any failure.
 */
package net.syriren.galachaosdk.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.syriren.galachaosdk.ChaoSDK;
import net.syriren.galachaosdk.util.JSONParser;
import net.syriren.galachaosdk.util.Util;

import org.json.JSONObject;

/** Facebook sign-in, with its token kept in SharedPreferences, and posts to feeds. */
public class FaceBookInstance {
	private static final String[] PERMISSIONS = { "publish_actions" };
	private static final String PREFERENCES = "CHAOFacebook";

	private final Facebook facebook;
	private final SharedPreferences preferences;

	public FaceBookInstance(Activity activity) {
		// The app id is read from the shared ChaoSDK instance's modelContext.
		facebook = new Facebook(ChaoSDK.sharedInstance(activity).modelContext.facebookAppID);
		preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		facebook.setAccessToken(preferences.getString("access_token", null));
		// With no saved values the token is null, so isSessionValid is false and getAccessToken
		// returns null until login.
		facebook.setAccessExpires(preferences.getLong("access_expires", 0));
	}

	/** The stored token while it is valid, else null. */
	public String getAccessToken() {
		return facebook.isSessionValid() ? facebook.getAccessToken() : null;
	}

	public void login(Activity activity, Facebook.DialogListener listener) {
		facebook.authorize(activity, PERMISSIONS, listener);
	}

	public void saveTokeninfo() {
		preferences.edit().putString("access_token", facebook.getAccessToken()).putLong("access_expires", facebook.getAccessExpires()).commit();
	}

	/** Posts a link to the page's feed, off the main thread. */
	public void friendUpload(final String pageID, String message, String name, String link, String description, String picture) {
		final Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("name", name);
		params.putString("link", link);
		params.putString("description", description);
		params.putString("picture", picture);
		// facebook.request blocks on the network, so this post runs on a new thread. Its id is
		// discarded, and failures are only logged.
		new Thread(new Runnable() {
			public void run() {
				post(pageID + "/feed", params);
			}
		}).start();
	}

	/** Posts to the user's own feed; the new post's id, or null. */
	public String Upload(String message, String picture, String caption, String description, String link) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("picture", picture);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		// Runs on the calling thread and blocks until Facebook answers.
		return post("me/feed", params);
	}

	/** Posts a photo to the user's own feed (to empty) or to the page "to"; the new post's id, or null. */
	public String multipleUpload(String to, String message, File file) {
		try {
			// Reads the whole file into one array, looping because a single read may return fewer
			// bytes than asked.
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			for (int read = 0; read < data.length;)
				read += in.read(data, read, data.length - read);
			in.close();
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putByteArray("source", data);
			// An empty target posts to the user's own photos. A null "to" throws past the
			// IOException catch.
			return post((to.length() == 0 ? "me" : to) + "/photos", params);
		} catch (IOException e) {
			Util.logD("photo not posted: " + e);
			return null;
		}
	}

	private String post(String graphPath, Bundle params) {
		try {
			// The answer text is parsed as JSON and its id returned. A parse error or network
			// failure is logged and gives null.
			return JSONParser.getJSONString(new JSONObject(facebook.request(graphPath, params, "POST")), "id");
		} catch (Exception e) {
			Util.logD("Facebook post failed: " + e);
			return null;
		}
	}
}
