/*
 * Fixed strings for the Twitter sign-in flow: the address the sign-in page returns to, and the
 * consumer key and secret pair.
 */
package net.syriren.galachaosdk.constant;

public class Constant {
	/** Where Twitter's authorization page sends the user back; WebViewActivity catches it. */
	public static final String CALLBACK_URL = "chaosdk://twitter-callback";

	/** Placeholders: the game's own Twitter application key and secret go here. */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}
