/* Part of the Google Play billing stand-in (see IabHelper): the products and purchases a query found. */
package com.telvero.dandglow.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
