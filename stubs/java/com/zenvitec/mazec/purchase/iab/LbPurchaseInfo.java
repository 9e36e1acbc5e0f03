/*
 * Stand-in for the billing service (see LbIabHelper): one purchase, as the store reports it in
 * JSON ({"orderId", "packageName", "productId", "purchaseTime", "purchaseToken"}) with its
 * signature. The stand-in's store never reports one.
 */
package com.zenvitec.mazec.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class LbPurchaseInfo {
	String mOriginalJson;
	String mSignature;
	String mSku;

	public LbPurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getSignature() {
		return mSignature;
	}

	/** The receipt posted to the store server: the purchase JSON as the store gave it. */
	public String toReceiptString() {
		return mOriginalJson;
	}
}
