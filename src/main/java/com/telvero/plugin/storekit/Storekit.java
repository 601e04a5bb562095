/*
 * Connects Unity to in-app billing through a static IabHelper. _StoreKitInstall must run first
 * because setup finishes asynchronously and sets the availability flag. A buy launches the
 * purchase flow on the UI thread, and the activity must pass its results to handleActivityResult.
 * A successful purchase is then consumed, its receipt is stored in SharedPreferences, and
 * BuyFinished is sent to the "StoreKit" game object. Product requests report back through
 * RequestProductFinished.
 */
package com.telvero.plugin.storekit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.telvero.dandglow.util.IabHelper;
import com.telvero.dandglow.util.IabResult;
import com.telvero.dandglow.util.Inventory;
import com.telvero.dandglow.util.Purchase;
import com.telvero.dandglow.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;

public class Storekit {
	private static IabHelper mHelper;
	/**
	 * Stays false until the asynchronous setup callback reports success.
	 */
	private boolean isStoreKitIsAvailable = false;
	/**
	 * Set at the start of a buy and cleared when the purchase fails or consumption ends, so Unity
	 * can poll it.
	 */
	private boolean isStoreKitProcessing = false;
	private String sCurrSKU = "";
	/**
	 * Limits random payload lengths to 0 through 14 characters.
	 */
	private final int MAX_LENGTH = 15;
	/**
	 * Request code passed to the purchase flow, and the helper uses it to recognise its own result
	 * in handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	public Storekit() {
	}

	public void _StoreKitInstall() {

		// In-app Billing
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(UnityPlayer.currentActivity,base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					isStoreKitIsAvailable = false;
				} else {
					isStoreKitIsAvailable = true;
				}

			}
		});
		
	}

	public boolean _StoreKitIsAvailable() {
		return isStoreKitIsAvailable;
	}

	public void _StoreKitBuy(final String productName) {
		isStoreKitProcessing = true;
		final String payload = random();
		// The billing helper's purchase flow runs on the UI thread, so the call is posted there
		// from the Unity caller's thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productName, RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}});
		// Kept so BuyFailed can still name the product when the callback gets no Purchase.
		sCurrSKU = productName;
	}

	public boolean _StoreKitIsProcessing() {
		return isStoreKitProcessing;
	}
	
	public void _StoreKitRequestProduct(String productIdentifiers) throws RemoteException, JSONException {
		
		ArrayList<String> itemList = new ArrayList<String>();
		
		// Takes product ids separated by "/", so "a/b" queries "a" and "b".
		String[] item = productIdentifiers.split("/");
		for(int i = 0; i < item.length; i++)
		{
			itemList.add(item[i]);
		}
		
		final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (result.isFailure()) {
					// handle error here
				} else {
					String buffer = "";
					for(int i = 0; i < itemList.size(); i++)
					{
						Purchase purchase = inventory.getPurchase(item[i]);
						if(purchase != null)
						{
							// Owned items are consumed through the shared consume listener, which
							// also stores a receipt and sends BuyFinished for each of them.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
						if(inventory.getSkuDetails(item[i]) != null){
							SkuDetails product = inventory.getSkuDetails(item[i]);
							if(buffer.length() > 0)
							{
								buffer += "|";
							}
							Log.d("GALA_TAG","String:"+product.getSku());
							String priceString = product.getPrice();
							// Each found product adds "id:title:price:price", for example
							// "a:Gems:0.99:0.99", and entries are joined with "|".
							buffer += item[i] + ":" + product.getTitle() + ":" + priceString + ":" + priceString;
							Log.d("GALA_TAG","String:"+buffer);
						}
					}

					UnityPlayer.UnitySendMessage("StoreKit",
							"RequestProductFinished", buffer);
				}
			}
		};
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(true, itemList,
						mQueryFinishedListener);
				}});
	}
	
	public static void Dispose()
	{
		if (mHelper != null) mHelper.dispose();
	    // After this call, _StoreKitInstall must run again before any buy or query.
	    mHelper = null;
	}

	public static boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returns false when no helper exists.
		return mHelper != null ? mHelper.handleActivityResult(requestCode,
				resultCode, data) : false;
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * 
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// A failure sends only sCurrSKU when the Purchase is null, and otherwise sends the
			// purchase's SKU and response code joined by ":".
			if (result.isFailure()) {
				isStoreKitProcessing = false;
				UnityPlayer.UnitySendMessage("StoreKit",
						"BuyFailed",
						purchase==null?sCurrSKU:purchase.getSku()+":"+result.getResponse());
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				return;
			} else {
				// Consuming the purchase makes it buyable again, and the result arrives in
				// mConsumeFinishedListener.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				return;
			}

		}
	};
	
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			isStoreKitProcessing = false;
			storeTransaction(purchase);
			UnityPlayer.UnitySendMessage("StoreKit",
					"BuyFinished", purchase.getSku());
		}
	};

	void storeTransaction(Purchase purchase) {
		String transactionReceiptBase64String = purchase.getOriginalJson();
		String kind = purchase.getSignature();
		UnityPlayer.currentActivity.getApplicationContext();
		// Receipts are kept in a preferences file named after the package, with one key per SKU.
		SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName(), Context.MODE_WORLD_READABLE);
		String key = "StoreKitReceipts-" + purchase.getSku();

		String previousValue = prefs.getString(key, "");
		if (previousValue.length() > 0) {
			SharedPreferences.Editor ed = prefs.edit();
			// The newest receipt goes first, so a second purchase gives
			// "json2////////sig2||json1////////sig1".
			ed.putString(key, transactionReceiptBase64String + "////////" + kind + "||" + previousValue);
			ed.commit();
		} else {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(key, transactionReceiptBase64String + "////////" + kind);
			ed.commit();
		}
	}
	
	public String random() {

		Random generator = new SecureRandom();

		StringBuilder randomStringBuilder = new StringBuilder();

		// The length ranges from 0 to MAX_LENGTH - 1, so the payload can be empty.
		int randomLength = generator.nextInt(MAX_LENGTH);

		char tempChar;

		for (int i = 0; i < randomLength; i++){

		// Produces characters with codes 32 through 127.
		tempChar = (char) (generator.nextInt(96) + 32);

		randomStringBuilder.append(tempChar);

		}

		return randomStringBuilder.toString();

		}
	
	
}
