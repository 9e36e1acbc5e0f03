/*
 * Stand-in for the billing service (see LbIabHelper): the products the store lists and the
 * purchases it reports. The stand-in's store lists products and reports no purchase.
 */
package com.zenvitec.mazec.purchase.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LbInventory {
	Map<String, LbProductInfo> mProducts = new LinkedHashMap<String, LbProductInfo>();

	void addProductInfo(LbProductInfo product) {
		mProducts.put(product.getSku(), product);
	}

	public LbProductInfo getProductInfo(String sku) {
		return mProducts.get(sku);
	}

	/** Nothing is bought here. */
	public boolean hasPurchase(String sku) {
		return false;
	}

	public LbPurchaseInfo getPurchase(String sku) {
		return null;
	}

	public List<LbPurchaseInfo> getAllPurchases() {
		return new ArrayList<LbPurchaseInfo>();
	}
}
