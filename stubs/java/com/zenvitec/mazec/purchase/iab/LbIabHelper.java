/*
 * Stand-in for the billing service: the in-app billing helper, whose real counterpart binds the
 * store's billing service, which this build can't have. It answers unpaid: setup succeeds, the
 * inventory lists each asked-for product with a title and a price and no purchase, a purchase
 * flow ends with "billing unavailable" (3) and no purchase, and consume and restore find nothing.
 * The key is not used.
 */
package com.zenvitec.mazec.purchase.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class LbIabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The price the stand-in's store lists for every product. */
	static final String PRICE = "$2.99";

	boolean mSetupDone = false;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(LbIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(LbIabResult result, LbInventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results);
	}

	public LbIabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mSetupDone = true;
		if (listener != null) {
			listener.onIabSetupFinished(new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/** 0 not set up, 2 done; setup finishes at once, so 1 (in progress) never shows. */
	public int getSetupStatus() {
		return mSetupDone ? 2 : 0;
	}

	public void dispose() {
		mSetupDone = false;
	}

	void checkSetupDone(String operation) {
		if (!isSetupDone()) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		LbInventory inventory = new LbInventory();
		if (querySkuDetails && skus != null) {
			for (String sku : skus) {
				inventory.addProductInfo(new LbProductInfo(sku, sku, PRICE));
			}
		}
		listener.onQueryInventoryFinished(new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** No billing service: the flow ends at once, unpaid. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		if (listener != null) {
			listener.onIabPurchaseFinished(new LbIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"No billing service for " + sku + "."), null);
		}
	}

	/** The flow never starts an activity, so there is no result to handle. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean hasIncompletePurchases() {
		return false;
	}

	public void clearIncompletePurchases() {
	}

	public void consumeAsync(LbPurchaseInfo purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		if (listener != null) {
			listener.onConsumeFinished(purchase, new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		}
	}

	public void consumeAsync(List<LbPurchaseInfo> purchases, OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		List<LbIabResult> results = new ArrayList<LbIabResult>();
		for (int i = 0; i < purchases.size(); i++) {
			results.add(new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		}
		if (listener != null) {
			listener.onConsumeMultiFinished(purchases, results);
		}
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case 0: return "0:OK";
			case 1: return "1:User Canceled";
			case 3: return "3:Billing Unavailable";
			case 6: return "6:Error";
			case 7: return "7:Item Already Owned";
			case 8: return "8:Item not owned";
			case -1005: return "-1005:User cancelled";
			default: return code + ":Unknown";
		}
	}
}
