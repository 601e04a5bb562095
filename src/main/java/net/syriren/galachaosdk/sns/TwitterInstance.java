/*
 * Keeps the Twitter access token and secret in the CHAOTwitter preferences and builds twitter4j
 * clients from them. During authorization the request token is held in the static requestToken
 * through setRqToken. WebViewActivity then exchanges it and calls storeAccessToken. The posting
 * methods build a fresh client on each call, block on the network, and either return true or throw
 * TwitterException.
 */
package net.syriren.galachaosdk.sns;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.syriren.galachaosdk.constant.Constant;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Twitter through twitter4j, with the access token kept in SharedPreferences. */
public class TwitterInstance {
	private static final String PREFERENCES = "CHAOTwitter";

	/** The request token of the authorization in progress, for WebViewActivity. */
	static RequestToken requestToken;

	private final SharedPreferences preferences;

	public TwitterInstance(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public boolean getToken() {
		// Only the token's presence is checked, not whether Twitter still accepts it.
		return preferences.getString("token", null) != null;
	}

	/** A Twitter client with the application's key, and the stored access token if there is one. */
	public Twitter getInstance() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(Constant.TWITTER_CONSUMER_KEY, Constant.TWITTER_CONSUMER_SECRET);
		if (getToken())
			twitter.setOAuthAccessToken(new AccessToken(preferences.getString("token", null), preferences.getString("token_secret", null)));
		return twitter;
	}

	public void setRqToken(RequestToken token) {
		requestToken = token;
	}

	void storeAccessToken(AccessToken token) {
		preferences.edit().putString("token", token.getToken()).putString("token_secret", token.getTokenSecret()).commit();
	}

	public void twLogout() {
		// Clearing the whole preferences file removes both token and secret, so getToken returns
		// false afterwards.
		preferences.edit().clear().commit();
	}

	public boolean writePicTwitter(String text, File image) throws TwitterException {
		StatusUpdate update = new StatusUpdate(text);
		update.setMedia(image);
		getInstance().updateStatus(update);
		return true;
	}

	public boolean writeTwitter(String text) throws TwitterException {
		getInstance().updateStatus(text);
		return true;
	}
}
