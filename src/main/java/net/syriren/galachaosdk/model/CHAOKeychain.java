/*
 * Stores the login token and a lazily created installation id in one private SharedPreferences
 * file, behind one shared instance. That instance reads the static context when it is first built,
 * so the context must be set before then. releaseSharedKeychain drops the instance so the next
 * call builds a new one, and every write commits at once.
 */
package net.syriren.galachaosdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The login token and a stable installation id (UIID), kept in SharedPreferences. Its Context
 * comes from CHAOModelContext's constructor.
 */
public class CHAOKeychain {
	private static final String PREFERENCES = "CHAOKeychain";
	private static final String KEY_TOKEN = "login_token";
	private static final String KEY_UIID = "uiid";

	/**
	 * Null until a CHAOModelContext is constructed; building the keychain before that fails in
	 * getSharedPreferences.
	 */
	static Context context;
	private static CHAOKeychain sharedKeychain;

	private final SharedPreferences preferences;

	private CHAOKeychain() {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static synchronized CHAOKeychain sharedKeychain() {
		if (sharedKeychain == null)
			sharedKeychain = new CHAOKeychain();
		return sharedKeychain;
	}

	public static synchronized void releaseSharedKeychain() {
		sharedKeychain = null;
	}

	public boolean hasLoginToken() {
		String token = loginToken();
		// An empty stored token counts as no token.
		return token != null && token.length() > 0;
	}

	public String loginToken() {
		return preferences.getString(KEY_TOKEN, null);
	}

	public void storeLoginToken(String token) {
		preferences.edit().putString(KEY_TOKEN, token).commit();
	}

	public void removeLoginToken() {
		preferences.edit().remove(KEY_TOKEN).commit();
	}

	/**
	 * Generated on first request and returned unchanged after that, until removeAll clears it and
	 * the next call makes a new one.
	 */
	public String UIID() {
		String uiid = preferences.getString(KEY_UIID, null);
		if (uiid == null) {
			uiid = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_UIID, uiid).commit();
		}
		return uiid;
	}

	public void removeAll() {
		preferences.edit().clear().commit();
	}
}
