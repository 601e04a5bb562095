/*
 * Stand-in for Facebook's sign-in dialog and Graph API (a sign-in service, not rebuilt): authorize
 * signs in at once with a new token, and request keeps each post in memory (posts) and answers
 * with its id, as long as the session is valid.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Each post made, as its graph path with its parameters (under "graph_path"). */
	public static final List<Bundle> posts = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				accessToken = "fb-" + appId + "-" + UUID.randomUUID();
				accessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", String.valueOf((accessExpires - System.currentTimeMillis()) / 1000));
				listener.onComplete(values);
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid())
			return "{\"error\":{\"message\":\"An active access token must be used.\"}}";
		Bundle post = new Bundle(parameters);
		post.putString("graph_path", graphPath);
		synchronized (posts) {
			posts.add(post);
			return "{\"id\":\"" + posts.size() + "\"}";
		}
	}
}
