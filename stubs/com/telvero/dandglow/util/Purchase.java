/* Part of the Google Play billing stand-in (see IabHelper): a paid purchase. The stand-in holds no signing key, so its signature is empty. */
package com.telvero.dandglow.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;

	Purchase(String sku, String orderId, String packageName, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		JSONObject o = new JSONObject();
		try {
			o.put("orderId", orderId);
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("developerPayload", developerPayload);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mOriginalJson = o.toString();
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return "";
	}
}
