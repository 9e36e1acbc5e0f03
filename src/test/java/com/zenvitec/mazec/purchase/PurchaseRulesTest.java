/*
 * Checks how purchases are recorded per product id in the default shared preferences, and how
 * PurchaseManager derives the purchased languages and restores from a store inventory. The first
 * test takes the recorded state from empty to one language pack and then to the all-languages
 * product, and finally clears the preferences. The second records fr and de, then restores from an
 * inventory that holds ja and fr.
 */
package com.zenvitec.mazec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The purchase state the store and the dictionary download rest on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

	@Test
	public void purchaseStateIsKeptPerProductWhereTheCodeReadsIt() {
		Context context = RuntimeEnvironment.getApplication();
		String fr = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
		// Robolectric gives each test a fresh application, so nothing is recorded yet.
		assertFalse(LbInAppPurchaseUtils.isPurchasedAnyMazec(context));

		LbInAppPurchaseUtils.purchasedProduct(context, fr);
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(context, fr));
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE));
		assertTrue(LbInAppPurchaseUtils.isPurchasedAnyMazec(context));
		// PurchaseManager, NtDownloadManagerForMazecDic and MazecView read the same preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PurchaseProduct:" + fr, false));
		// With one product recorded, the id string is just that id.
		assertEquals(fr, PurchaseManager.purchasedProductIdsString(context));
		// The fr product maps to the fr_FR language.
		assertEquals(Arrays.asList("fr_FR"), PurchaseManager.getInstance().getPurchasedLanguages(context));

		LbInAppPurchaseUtils.purchasedProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);
		// The all-languages product makes every supported language count as purchased.
		assertEquals(PurchaseManager.getInstance().getSupportedLanguages(context),
				PurchaseManager.getInstance().getPurchasedLanguages(context));

		// A product id of no language pack is not a Mazec purchase.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		// After the clear, only an id that is no language pack is recorded, and
		// isPurchasedAnyMazec does not count it.
		LbInAppPurchaseUtils.purchasedProduct(context, "other_product");
		assertFalse(LbInAppPurchaseUtils.isPurchasedAnyMazec(context));
	}

	@Test
	public void restoreRecordsOwnedProductsAndDropsCanceledOnes() {
		Context context = RuntimeEnvironment.getApplication();
		final String ja = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA;
		final String fr = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
		String de = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE;
		LbInAppPurchaseUtils.purchasedProduct(context, fr);
		LbInAppPurchaseUtils.purchasedProduct(context, de);
		// The store still owns ja (not yet recorded here) and fr; de was canceled.
		LbInventory owned = new PaidPurchaseTest.PaidInventory(new LbInventory(),
				Arrays.asList(PaidPurchaseTest.purchase(ja), PaidPurchaseTest.purchase(fr)));
		PurchaseManager manager = PurchaseManager.getInstance();
		manager.init(context, null, true, false);

		final List<String> restored = new ArrayList<String>();
		manager.restoreProducts(context, owned, new PurchaseManager.OnRestoredListener() {
			@Override
			public void onRestoreFinished(List<LbPurchaseInfo> purchases) {
				for (LbPurchaseInfo purchase : purchases) {
					restored.add(purchase.getSku());
				}
			}
		});

		// The listener receives only the newly recorded ja, not fr, which was already recorded.
		assertEquals(Arrays.asList(ja), restored);
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(context, ja));
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(context, fr));
		// de was recorded before but is missing from the inventory, so it is dropped from both the
		// per-product flag and the id string.
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(context, de));
		assertFalse(PurchaseManager.purchasedProductIdsString(context).contains(de));
	}
}
