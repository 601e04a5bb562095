/*
 * Tests the Storekit plugin, controlled through IabHelper's static reset, addProduct and markPaid.
 * The plugin's messages are recorded in UnityPlayer.messages as strings such as
 * StoreKit.BuyFailed(coins100). The plugin's work posted to the main looper runs only when idle()
 * drains it, so each step is followed by idle before its result is checked. Receipts are read back
 * from the activity's shared preferences, one key per SKU.
 */
package com.telvero.plugin.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.telvero.dandglow.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest {
	Storekit store = new Storekit();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a SKU's stored receipts from the preferences named after the package, or an empty
	 * string when none were stored.
	 */
	String receipt(String sku) {
		return UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName(), Context.MODE_PRIVATE)
				.getString("StoreKitReceipts-" + sku, "");
	}

	@Before
	public void install() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
		IabHelper.reset();
		store._StoreKitInstall();
		// Setup finishes only when the looper is idled: the store is unavailable right after
		// install and available after the idle below.
		assertFalse(store._StoreKitIsAvailable());
		idle();
	}

	@After
	public void dispose() {
		Storekit.Dispose();
	}

	@Test
	public void setsUpAndIsAvailable() {
		assertTrue(store._StoreKitIsAvailable());
	}

	@Test
	public void requestsTheProductsTheStoreSells() throws Exception {
		IabHelper.addProduct("coins100", "100 coins", "$0.99");
		IabHelper.addProduct("coins500", "500 coins", "$3.99");
		// SKUs are separated by slashes. One the store doesn't sell is left out of the answer, and
		// the found ones are joined by bars as sku:title:price:price.
		store._StoreKitRequestProduct("coins100/unknown/coins500");
		idle();
		assertEquals(Arrays.asList("StoreKit.RequestProductFinished(coins100:100 coins:$0.99:$0.99|coins500:500 coins:$3.99:$3.99)"),
				UnityPlayer.messages);
	}

	@Test
	public void anUnpaidPurchaseFailsWithItsSku() {
		store._StoreKitBuy("coins100");
		// A purchase counts as processing from the call until its answer is handled on the looper.
		assertTrue(store._StoreKitIsProcessing());
		idle();
		assertEquals(Arrays.asList("StoreKit.BuyFailed(coins100)"), UnityPlayer.messages);
		assertFalse(store._StoreKitIsProcessing());
		assertEquals("", receipt("coins100"));
	}

	@Test
	public void aPaidPurchaseIsConsumedAndItsReceiptsStored() {
		IabHelper.markPaid("coins100");
		store._StoreKitBuy("coins100");
		idle();
		assertFalse(store._StoreKitIsProcessing());
		assertEquals(Arrays.asList("StoreKit.BuyFinished(coins100)"), UnityPlayer.messages);
		String first = receipt("coins100");
		// A receipt is a JSON object naming the product, followed by eight slashes.
		assertTrue(first, first.matches("\\{.*\"productId\":\"coins100\".*\\}////////"));

		IabHelper.markPaid("coins100");
		store._StoreKitBuy("coins100");
		idle();
		// The second purchase puts its receipt before the first, joined by two bars, so splitting
		// on them gives both.
		assertTrue(receipt("coins100").endsWith("////////||" + first));
		assertEquals(2, receipt("coins100").split("\\|\\|").length);
	}

	@Test
	public void theStoresAnswerArrivesAsAnActivityResult() {
		IabHelper.markPaid("coins100");
		store._StoreKitBuy("coins100");
		// Only the plugin's own request code is handled; any other code returns false and is left
		// to the activity.
		assertFalse(Storekit.handleActivityResult(1, Activity.RESULT_OK, null));
		assertTrue(Storekit.handleActivityResult(Storekit.RC_REQUEST, Activity.RESULT_OK, null));
		idle();
		assertEquals(Arrays.asList("StoreKit.BuyFinished(coins100)"), UnityPlayer.messages);
	}
}
