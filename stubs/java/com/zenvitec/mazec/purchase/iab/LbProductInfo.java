/*
 * Stand-in for the billing service (see LbIabHelper): a product's details as the store lists them.
 */
package com.zenvitec.mazec.purchase.iab;

public class LbProductInfo {
	String mSku;
	String mTitle;
	String mPrice;

	public LbProductInfo(String sku, String title, String price) {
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
