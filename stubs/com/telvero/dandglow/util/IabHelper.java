/*
 * Stand-in for the Google Play billing service and its in-app billing helper (billing service,
 * not rebuilt). It answers asynchronously on the main thread, as the store does, and answers
 * unpaid: it knows no product and no purchase unless a test's own call adds one
 * (addProduct, markPaid).
 */
package com.telvero.dandglow.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
	private static final Set<String> sPaid = new HashSet<String>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static int sOrders = 0;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	private int mRequestCode = -1;
	private Runnable mPendingPurchase;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	/** A test's own call: the store sells this product. */
	public static void addProduct(String sku, String title, String price) {
		sProducts.put(sku, new SkuDetails(sku, title, price));
	}

	/** A test's own call: the next purchase of this product is paid. */
	public static void markPaid(String sku) {
		sPaid.add(sku);
	}

	/** A test's own call: the store forgets every product, payment and purchase. */
	public static void reset() {
		sProducts.clear();
		sPaid.clear();
		sOwned.clear();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		answer(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		mRequestCode = requestCode;
		mPendingPurchase = answer(new Runnable() {
			public void run() {
				mRequestCode = -1;
				mPendingPurchase = null;
				if (!sPaid.remove(sku)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
					return;
				}
				Purchase purchase = new Purchase(sku, "order." + (++sOrders), mContext.getPackageName(), extraData);
				sOwned.put(sku, purchase);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		answer(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				for (Purchase p : sOwned.values())
					inventory.addPurchase(p);
				if (moreSkus != null)
					for (String sku : moreSkus)
						if (sProducts.containsKey(sku))
							inventory.addSkuDetails(sProducts.get(sku));
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		answer(new Runnable() {
			public void run() {
				if (sOwned.remove(purchase.getSku()) == null)
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
				else
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** The store's answer comes back as the purchase screen's result: this one finishes the pending purchase. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPendingPurchase == null)
			return false;
		mHandler.removeCallbacks(mPendingPurchase);
		mPendingPurchase.run();
		return true;
	}

	public void dispose() {
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	private Runnable answer(final Runnable r) {
		if (mDebugLog)
			Log.d("IabHelper", "store answers later");
		Runnable later = new Runnable() {
			public void run() {
				if (!mDisposed)
					r.run();
			}
		};
		mHandler.post(later);
		return later;
	}
}
