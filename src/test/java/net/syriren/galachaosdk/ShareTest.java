/*
 * Exercises sharing: the share screen filled by presentShareViewControllerWithCHAOMessage, Twitter
 * sign-in through the OAuth web view against a local Twitter server, and posts to the Facebook
 * feed and page. It also covers sharing bitmaps and screenshots as files, photo upload, starting
 * OAuth and opening the Facebook page. clearPosts starts every test with no tweets, no Facebook
 * posts, no Twitter token, and a Facebook setup that has page "page1" named "Our Page". Posting
 * finishes asynchronously, so each send waits for the HUD toast's title before the recorded posts
 * are read. Rgb565Bitmap adds RGB_565 buffer copies to Robolectric's bitmaps for the bitmap test.
 */
package net.syriren.galachaosdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.syriren.galachaosdk.constant.Constant;
import net.syriren.galachaosdk.sns.TwitterInstance;
import net.syriren.galachaosdk.sns.WebViewActivity;
import net.syriren.galachaosdk.ui.CHAOShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sns.server.TwitterServer;

/** The share screen, Twitter and Facebook posts, photo upload, OAuth start, the Facebook page. */
public class ShareTest extends CHAOTestCase {
	@Before
	public void clearPosts() throws Exception {
		// The lists are cleared under the same locks the readers take.
		synchronized (twitterServer) {
			twitterServer.tweets.clear();
		}
		synchronized (Facebook.posts) {
			Facebook.posts.clear();
		}
		// Logging out means the Twitter button starts without a token and goes to authorization.
		new TwitterInstance(game).twLogout();
		ChaoSDK.setFacebook(game, "app1", "page1", "Our Page");
	}

	CHAOShareActivity shareScreen() {
		return started(game, CHAOShareActivity.class);
	}

	View view(CHAOShareActivity screen) {
		return screen.getWindow().getDecorView();
	}

	/**
	 * Waits until the latest toast's title equals status, then resets the toasts so the next wait
	 * cannot match the same toast again.
	 */
	void waitForHud(final String status) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Until a toast exists there is no title to compare.
				View hud = ShadowToast.getLatestToast() == null ? null
						: ShadowToast.getLatestToast().getView().findViewById(ChaoSDK.getIdentifier("tv_toast_title", "id"));
				return hud != null && ((android.widget.TextView) hud).getText().toString().equals(status);
			}
		});
		ShadowToast.reset();
	}

	/** The share screen's Twitter button without a token opens the authorization page. */
	WebViewActivity openTwitterAuthorization(CHAOShareActivity screen) throws Exception {
		// Without a token the Twitter button shows an alert about the device's Twitter account;
		// its negative button goes on to web authorization.
		find(view(screen), "ib_tw").performClick();
		assertEquals(game.getString(ChaoSDK.getIdentifier("please_check_the_twitter_account_of_android_is_set", "string")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		// Waits for the activity start, since it does not happen before the click returns.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game.getApplication()).peekNextStartedActivity() != null;
			}
		});
		return started(screen, WebViewActivity.class);
	}

	static WebView page(WebViewActivity web) {
		// The WebViewActivity's web view is the first child of its content view.
		return (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Signs in to Twitter through the share screen: the authorization page, approved, sends the web view back. */
	void signInToTwitter(CHAOShareActivity screen) throws Exception {
		WebView page = page(openTwitterAuthorization(screen));
		// Fetches the approval page without following redirects, so the 302's Location, the
		// callback URL, can be handed to the web view client by hand as the web view would.
		HttpURLConnection approval = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		approval.setInstanceFollowRedirects(false);
		assertEquals(302, approval.getResponseCode());
		// The client handles the callback itself and returns true; the token exchange finishes
		// later, so getToken is polled.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, approval.getHeaderField("Location")));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new TwitterInstance(game).getToken();
			}
		});
	}

	List<String> tweets() {
		List<String> tweets = new ArrayList<String>();
		synchronized (twitterServer) {
			for (TwitterServer.Tweet tweet : twitterServer.tweets)
				tweets.add((tweet.withPicture ? "picture: " : "") + tweet.text);
		}
		return tweets;
	}

	List<String> facebookPosts() {
		List<String> posts = new ArrayList<String>();
		synchronized (Facebook.posts) {
			for (Bundle post : Facebook.posts)
				posts.add(post.getString("graph_path") + " " + post.getString("message") + (post.containsKey("source") ? " +photo" : "")
						+ (post.containsKey("caption") ? " caption " + post.getString("caption") : ""));
		}
		return posts;
	}

	File image(String name) throws Exception {
		File file = new File(game.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// The file only needs to exist with some content for the share and upload paths.
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return file;
	}

	@Test
	public void twitterSignsInThroughTheWebFlowThenTweetsTextAndPictures() throws Exception {
		loginAsGuest();
		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "I scored 100", "#game", "http://127.0.0.1/scores", 0);
		CHAOShareActivity screen = shareScreen();
		// Text and hashtag are joined by a newline, and SNSTextView shows only the host of the
		// link.
		assertEquals("I scored 100\n#game", text(view(screen), "et_share_text"));
		assertEquals("127.0.0.1", text(view(screen), "SNSTextView"));
		WebViewActivity declined = openTwitterAuthorization(screen);
		// The request token is read from the oauth_token parameter of the page loaded; a denied
		// callback finishes the web view and leaves no token.
		String requestToken = Uri.parse(shadowOf(page(declined)).getLastLoadedUrl()).getQueryParameter("oauth_token");
		assertTrue(shadowOf(page(declined)).getWebViewClient().shouldOverrideUrlLoading(page(declined), Constant.CALLBACK_URL + "?denied=" + requestToken));
		assertTrue(declined.isFinishing());
		assertFalse(new TwitterInstance(game).getToken());
		signInToTwitter(screen);
		// With a token, the click tweets straight away: the text, then a space, then the link.
		find(view(screen), "ib_tw").performClick();
		waitForHud("OK");
		assertEquals(asList("I scored 100\n#game http://127.0.0.1/scores"), tweets());

		File picture = image("shot.png");
		// The third argument is appended after a space as the link was above, and the picture path
		// makes the tweet carry a picture.
		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "Look", "#game", "suffix", null, picture.getPath(), 0);
		screen = shareScreen();
		find(view(screen), "ib_tw").performClick();
		waitForHud("OK");
		assertEquals("picture: Look\n#game suffix", tweets().get(1));

		// With access revoked the post fails and no tweet is added, leaving the two from before.
		twitterServer.revokeAccess();
		find(view(screen), "ib_tw").performClick();
		waitForHud("Failed to post");
		assertEquals(2, tweets().size());
	}

	@Test
	public void facebookSignsInThenPostsToTheFeedAndThePage() throws Exception {
		loginAsGuest();
		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "Cleared", "#game", "http://127.0.0.1/a", 0);
		CHAOShareActivity screen = shareScreen();
		find(view(screen), "ib_fb").performClick();
		// The first click brings up a dialog; after it is answered, the second click posts to the
		// feed with the link's host as caption.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		find(view(screen), "ib_fb").performClick();
		waitForHud("OK");
		assertEquals(asList("me/feed Cleared\n#game caption 127.0.0.1"), facebookPosts());

		File picture = image("shot.png");
		// With a picture the post goes to me/photos with the link in the message, the photo
		// attached and no caption.
		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "Photo", "#game", null, "http://127.0.0.1/b", picture.getPath(), 0);
		screen = shareScreen();
		find(view(screen), "ib_fb").performClick();
		waitForHud("OK");
		// The page button asks first, in a dialog titled with the page name; the second click
		// posts to page1/photos again without asking.
		find(view(screen), "ib_fbs").performClick();
		assertEquals("Our Page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Post to Our Page? Your post is seen on the page of Our Page.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		waitForHud("OK");
		find(view(screen), "ib_fbs").performClick();
		waitForHud("OK");
		// Posts 1 to 3 are the feed photo and the two page photos; post 0 is the feed post from
		// the first share.
		assertEquals(asList("me/photos Photo\n#game http://127.0.0.1/b +photo", "page1/photos Photo\n#game http://127.0.0.1/b +photo",
				"page1/photos Photo\n#game http://127.0.0.1/b +photo"), facebookPosts().subList(1, 4));

		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "No file", "#game", null, 0);
		screen = shareScreen();
		// Without a picture file the page post fails and the count stays at 4.
		find(view(screen), "ib_fbs").performClick();
		waitForHud("Failed to post");
		assertEquals(4, facebookPosts().size());
	}

	@Test
	public void theHostLabelPrefersTheLinkThenTheImageUrl() throws Exception {
		loginAsGuest();
		// The label takes the link's host first, then the image URL's host; a link that isn't a
		// URL with no image gives an empty label.
		String[][] cases = { { "http://127.0.0.2/link", "http://127.0.0.3/image.png", "127.0.0.2" }, { null, "http://127.0.0.3/image.png", "127.0.0.3" },
				{ "not a url", null, "" } };
		for (String[] shared : cases) {
			ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "t", "s", null, shared[0], shared[1], 0);
			assertEquals(shared[2], text(view(shareScreen()), "SNSTextView"));
		}
	}

	/** Robolectric's bitmaps copy pixels to and from buffers at 4 bytes a pixel only: this adds RGB_565, as a device has it. */
	@Implements(Bitmap.class)
	public static class Rgb565Bitmap extends ShadowLegacyBitmap {
		/**
		 * The Bitmap this shadow is attached to, read for its config and pixels.
		 */
		@RealObject
		Bitmap bitmap;

		@Implementation
		protected void copyPixelsToBuffer(Buffer buffer) {
			// Configurations other than RGB_565 go to the parent shadow's 4-bytes-a-pixel copy.
			if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsToBuffer(buffer);
				return;
			}
			// Packs each ARGB pixel into 16 bits: red's top 5 bits to bits 15 to 11, green's top 6
			// to bits 10 to 5, blue's top 5 to bits 4 to 0; for example 0xFFFF0000 becomes 0xF800.
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			// For RGB_565 the buffer must be a ShortBuffer; each put advances it by one pixel.
			for (int pixel : pixels)
				((ShortBuffer) buffer).put((short) (((pixel >> 8) & 0xf800) | ((pixel >> 5) & 0x7e0) | ((pixel >> 3) & 0x1f)));
		}

		@Implementation
		protected void copyPixelsFromBuffer(Buffer buffer) {
			if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsFromBuffer(buffer);
				return;
			}
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			for (int i = 0; i < pixels.length; i++) {
				// Masking with 0xffff undoes the sign extension of the short.
				int v = ((ShortBuffer) buffer).get() & 0xffff;
				// Spreads the fields back and sets alpha opaque; the low bits dropped when packing
				// come back as zero, so 0xF800 becomes 0xFFF80000.
				pixels[i] = 0xff000000 | ((v & 0xf800) << 8) | ((v & 0x7e0) << 5) | ((v & 0x1f) << 3);
			}
			bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	@Test
	@Config(shadows = Rgb565Bitmap.class)
	public void aBitmapAndAScreenshotAreSharedAsFiles() throws Exception {
		loginAsGuest();
		// The ARGB_8888 bitmap is written to a non-empty LastSharedImage.png whose path travels in
		// the message's imageURL.
		ChaoSDK.presentShareViewControllerWithCHAOMessage(game, "t", "s", null, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0);
		Intent shared = shadowOf(game).peekNextStartedActivity();
		String bitmapPath = ((net.syriren.galachaosdk.model.CHAOMessage) shared.getParcelableExtra("message")).imageURL;
		assertTrue(bitmapPath.endsWith("LastSharedImage.png") && new File(bitmapPath).length() > 0);
		shareScreen();

		// A screenshot is saved the same way, as LastScreenShot.png.
		ChaoSDK.presentShareViewControllerAfterTakingScreenShotWithCHAOMessage(game, "shot", "s", "http://127.0.0.1/", 0);
		shared = shadowOf(game).peekNextStartedActivity();
		String shotPath = ((net.syriren.galachaosdk.model.CHAOMessage) shared.getParcelableExtra("message")).imageURL;
		assertTrue(shotPath.endsWith("LastScreenShot.png") && new File(shotPath).length() > 0);
		shareScreen();

		// The default template is what the input view's tab 5 shares: clicking it opens the share
		// screen with that text and closes the input view.
		ChaoSDK.setDefaultShareMessageTemplateWithText(game, "From the panel", "#game", null, "http://127.0.0.1/", null);
		ChaoSDK.sharedInstance(game).presentCHAOInputViewForUsers(null, 1);
		((android.widget.TabHost) find(game.findViewById(android.R.id.content), "tab_host")).getTabWidget().getChildAt(5).performClick();
		CHAOShareActivity screen = shareScreen();
		assertEquals("From the panel\n#game", text(view(screen), "et_share_text"));
		assertFalse(ChaoSDK.isCHAOInputViewBeingPresented(game));
	}

	@Test
	public void photosAreUploadedForTheGame() throws Exception {
		loginAsGuest();
		ChaoSDK.photoUpload(game, image("photo.png").getPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A successful upload is heard as FinishPhotoUpload with an image URL under the
				// server's /images/ path.
				return !heard.isEmpty() && heard.get(heard.size() - 1).startsWith("FinishPhotoUpload(" + server.url() + "/images/");
			}
		});
		// The server's next /photo/upload answer is a 500 with a message, and the failure callback
		// carries that message.
		server.answerNext("/photo/upload", 500, null, "The disk is full.");
		ChaoSDK.photoUpload(game, image("photo.png").getPath());
		waitToHear("FailPhotoUpload(The disk is full.)");
	}

	@Test
	public void oauthStartsOnceWithAnAccessKey() throws Exception {
		loginAsGuest();
		heard.clear();
		// An empty access key fails synchronously with a null reason.
		ChaoSDK.startOAuthAuthenticationWithAccessKey(game, "");
		assertEquals(asList("FailOAuth(null)"), heard);
		ChaoSDK.startOAuthAuthenticationWithAccessKey(game, "secret");
		ChaoSDK.startOAuthAuthenticationWithAccessKey(game, "secret");
		waitToHear("FinishOAuth(200)");
		// Two calls with a key make one /oauth/start request and one FinishOAuth; idling the
		// looper lets any second callback show up before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("FailOAuth(null)", "FinishOAuth(200)"), heard);
		assertEquals(1, java.util.Collections.frequency(server.requests, "/oauth/start"));
	}

	@Test
	public void theFacebookPageOpensOnlyWithAPageId() throws Exception {
		ChaoSDK.setFacebook(game, "app1", "", "Our Page");
		// With an empty page ID nothing is started.
		ChaoSDK.openFacebookPage(game);
		assertNull(shadowOf(game).getNextStartedActivity());
		ChaoSDK.setFacebook(game, "app1", "page1", "Our Page");
		ChaoSDK.openFacebookPage(game);
		// With a page ID an ACTION_VIEW intent opens the page's mobile URL, filtered as shown.
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://m.facebook.com/page1?filter=2", page.getDataString());
	}
}
