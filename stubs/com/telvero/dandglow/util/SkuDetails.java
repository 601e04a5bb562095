/* Part of the Google Play billing stand-in (see IabHelper): a product the store sells. */
package com.telvero.dandglow.util;

public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String sku, String title, String price) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
