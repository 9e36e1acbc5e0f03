/*
 * Runs a purchase and a restore through AddonStoreActivity with a billing helper subclass. The
 * helper records each purchase flow it launches as bought and answers inventory queries with those
 * purchases. A local LangDataServer, whose address is set in a system property, receives the
 * purchase's receipt, and the test checks that the product is not recorded afterwards. Restoring
 * then records the bought language. The helper goes into the PurchaseManager singleton before the
 * store activity is built, and tearDown clears the property and stops the server.
 */
package com.zenvitec.mazec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenvitec.mazec.AddonStoreActivity;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbIabHelper;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbProductInfo;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.stub.LangDataServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The store with the billing stand-in made paid by test code alone: this helper's store reports
 * every flow it starts as bought, and its inventory holds those purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

	/**
	 * Takes product details from the listed inventory but purchases only from its own list, so a
	 * query reports what the helper bought whatever the listed inventory holds.
	 */
	static class PaidInventory extends LbInventory {
		final LbInventory mListed;
		final List<LbPurchaseInfo> mBought;

		PaidInventory(LbInventory listed, List<LbPurchaseInfo> bought) {
			mListed = listed;
			// The list is copied, so purchases the helper adds after this query do not appear in
			// this inventory.
			mBought = new ArrayList<LbPurchaseInfo>(bought);
		}

		@Override
		public LbProductInfo getProductInfo(String sku) {
			return mListed.getProductInfo(sku);
		}

		@Override
		public LbPurchaseInfo getPurchase(String sku) {
			for (LbPurchaseInfo purchase : mBought) {
				// Linear search by SKU: the first matching purchase is returned, and an unknown
				// SKU gives null.
				if (purchase.getSku().equals(sku)) {
					return purchase;
				}
			}
			return null;
		}

		@Override
		public boolean hasPurchase(String sku) {
			return getPurchase(sku) != null;
		}

		@Override
		public List<LbPurchaseInfo> getAllPurchases() {
			// Returns a new list on each call, so callers cannot change the held purchases.
			return new ArrayList<LbPurchaseInfo>(mBought);
		}
	}

	/**
	 * Billing helper whose purchase flow finishes at once, with no UI, by recording the purchase.
	 */
	static class PaidHelper extends LbIabHelper {
		final List<LbPurchaseInfo> mBought = new ArrayList<LbPurchaseInfo>();

		PaidHelper(Context context) {
			super(context, null);
			// Setup starts in the constructor with no listener, before the helper is handed to
			// PurchaseManager.
			startSetup(null);
		}

		@Override
		public void queryInventoryAsync(boolean details, List<String> skus, final QueryInventoryFinishedListener listener) {
			// The parent's query runs as usual; only its inventory is wrapped, so details come
			// from that inventory and purchases from mBought.
			super.queryInventoryAsync(details, skus, new QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(LbIabResult result, LbInventory inventory) {
					listener.onQueryInventoryFinished(result, new PaidInventory(inventory, mBought));
				}
			});
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
			LbPurchaseInfo purchase = purchase(sku);
			mBought.add(purchase);
			// The purchase is reported to the listener at once, with code 0 and the message
			// "Success", inside the click that launched it.
			listener.onIabPurchaseFinished(new LbIabResult(0, "Success"), purchase);
		}
	}

	static LbPurchaseInfo purchase(String sku) {
		try {
			// Builds the purchase JSON with the SKU as productId and fixed order, time and token
			// fields; a JSONException becomes a test failure.
			return new LbPurchaseInfo("{\"orderId\":\"1\",\"packageName\":\"com.zenvitec.mazecen\",\"productId\":\""
					+ sku + "\",\"purchaseTime\":1,\"purchaseToken\":\"token\"}", "signature");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	LangDataServer mServer;

	@After
	public void tearDown() {
		System.clearProperty(LbInAppPurchaseUtils.PROPERTY_STORE_SERVER);
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void aBoughtLanguageIsRecordedAndTheReceiptRefusalKeepsItLocked() throws Exception {
		// The replacement store server refuses every receipt, as a licence server stand-in must.
		mServer = new LangDataServer(Files.createTempDirectory("store").toFile(), 0);
		mServer.start();
		// The system property gives the purchase code the local server's address; tearDown clears
		// it so later tests are unaffected.
		System.setProperty(LbInAppPurchaseUtils.PROPERTY_STORE_SERVER, mServer.getBaseUrl());

		Context context = RuntimeEnvironment.getApplication();
		PaidHelper billing = new PaidHelper(context);
		// The helper is placed in the singleton's field before the store opens, so the store uses
		// it for queries and purchase flows.
		PurchaseManager.getInstance().m_Helper = billing;
		Locale.setDefault(Locale.US);
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), MazecConfig.ADDON_STORE_ACTIVITY_CLASS_NAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		AddonStoreActivity store = Robolectric.buildActivity(AddonStoreActivity.class, intent).setup().get();

		String fr = LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR;
		View french = store.findViewById(RHelper.getResource("id.layout_mazec_fr"));
		french.findViewById(RHelper.getResource("id.button_purchase")).performClick();
		// Idling lets the work posted during the click run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// The store has it as bought, so its receipt went to the store server, whose refusal ends
		// the purchase without unlocking (with no answer the code would unlock it): no flag, no
		// thank-you, the row unchanged.
		assertEquals(fr, billing.mBought.get(0).getSku());
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(store, fr));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, french.findViewById(RHelper.getResource("id.button_purchase")).getVisibility());

		// Restoring records what the store holds as bought (restore posts no receipt).
		store.findViewById(RHelper.getResource("id.button_restore")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LbInAppPurchaseUtils.isPurchaseProduct(store, fr));
		// Only what the helper bought is recorded; de was never bought.
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(store, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The restore ends with the dialog showing the restored message.
		assertEquals(store.getString(RHelper.getResource("string.purchase_dialog_msg_restored")), shadowOf(dialog).getMessage().toString());
	}
}
