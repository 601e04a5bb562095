/*
 * Shows Twitter's authorization page in a WebView for TwitterInstance.requestToken, which must be
 * set before the activity starts. Other URLs load normally. The callback URL is intercepted, its
 * oauth_verifier is exchanged on a background thread, and the activity finishes on the UI thread
 * either way.
 */
package net.syriren.galachaosdk.sns;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.syriren.galachaosdk.constant.Constant;
import net.syriren.galachaosdk.util.Util;

import twitter4j.TwitterException;

/**
 * Twitter's authorization page for the stored request token. When it sends the user back to
 * Constant.CALLBACK_URL, the verifier is exchanged for the access token, which is kept; without
 * one (declined), the page just closes.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TwitterInstance twitter = new TwitterInstance(this);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the page itself.
				if (!url.startsWith(Constant.CALLBACK_URL))
					return false;
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					// Declined: the page sends no verifier, so nothing is stored.
					finish();
					return true;
				}
				// The token exchange is a network call, so it runs off the UI thread. A failure is
				// only logged and nothing is stored.
				new Thread(new Runnable() {
					public void run() {
						try {
							twitter.storeAccessToken(twitter.getInstance().getOAuthAccessToken(TwitterInstance.requestToken, verifier));
						} catch (TwitterException e) {
							Util.logD("Twitter authorization failed: " + e);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				}).start();
				return true;
			}
		});
		webView.loadUrl(TwitterInstance.requestToken.getAuthorizationURL());
	}
}
