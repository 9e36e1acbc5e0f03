/*
 * Drives the add-on store activity under Robolectric, launched with the flags the input method's
 * menu uses, and checks its language rows, a purchase attempt, a restore and closing. Every test
 * builds a new activity through startStore, and all views and strings are looked up by resource
 * name through RHelper. The helpers read a row's TextViews by id name and click a view, then idle
 * the main looper so that any dialog the click brings up is showing before the test asserts. In
 * every test, nothing ends up purchased.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** The add-on store as the input method's menu starts it, on the billing stand-in (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreActivityTest {

	/** The intent MenuPopupWindow builds for the buy-language button. */
	static AddonStoreActivity startStore() {
		// The default locale is fixed before the activity inflates, so that the English titles
		// asserted below, such as "French", hold on any host locale.
		Locale.setDefault(Locale.US);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), MazecConfig.ADDON_STORE_ACTIVITY_CLASS_NAME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// setup() takes the activity through create, start and resume, so its rows are built
		// before a test reads them.
		return Robolectric.buildActivity(AddonStoreActivity.class, intent).setup().get();
	}

	static View row(AddonStoreActivity store, String layoutName) {
		// The name of a row's layout is also its view id, for example "layout_mazec_fr".
		return store.findViewById(RHelper.getResource("id." + layoutName));
	}

	static String text(View row, String idName) {
		return ((TextView)row.findViewById(RHelper.getResource("id." + idName))).getText().toString();
	}

	static void click(View view) {
		view.performClick();
		// Idling runs what the click posted to the main thread, such as showing a result dialog,
		// before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no AlertDialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void showsARowPerLanguageWithItsTitleAndPrice() {
		AddonStoreActivity store = startStore();
		LinearLayout list1 = store.findViewById(RHelper.getResource("id.langpack_list_1"));
		LinearLayout list2 = store.findViewById(RHelper.getResource("id.langpack_list_2"));
		// Each list holds six rows; the first row of list1 is French and the last row of list2 is
		// the all-languages pack.
		assertEquals(6, list1.getChildCount());
		assertEquals(6, list2.getChildCount());
		assertEquals("French", text(list1.getChildAt(0), "subtitle_comment"));
		assertEquals("All languages", text(list2.getChildAt(5), "subtitle_comment"));
		for (LinearLayout list : new LinearLayout[] { list1, list2 }) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				assertFalse(text(row, "subtitle_comment").isEmpty());
				assertFalse(text(row, "text_price").isEmpty());
				// A price that isn't the "purchased" label means the row is offered as unpaid.
				assertNotEquals(store.getString(RHelper.getResource("string.purchase_purchased")), text(row, "text_price"));
				assertEquals(View.VISIBLE, row.findViewById(RHelper.getResource("id.button_purchase")).getVisibility());
				assertEquals(View.VISIBLE, row.findViewById(RHelper.getResource("id.icon_pink_cart")).getVisibility());
			}
		}
	}

	@Test
	public void buyingEndsUnpaidWithThePurchaseFailedMessage() {
		AddonStoreActivity store = startStore();
		View french = row(store, "layout_mazec_fr");
		String price = text(french, "text_price");
		click(french.findViewById(RHelper.getResource("id.button_purchase")));

		// A failed purchase leaves everything as it was: the product and any-product checks stay
		// false, and the row keeps its price and buy button.
		assertEquals(store.getString(RHelper.getResource("string.purchase_dialog_msg_purchase_failed")), latestDialogMessage());
		assertFalse(LbInAppPurchaseUtils.isPurchaseProduct(store, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR));
		assertFalse(LbInAppPurchaseUtils.isPurchasedAnyMazec(store));
		assertEquals(price, text(french, "text_price"));
		assertEquals(View.VISIBLE, french.findViewById(RHelper.getResource("id.button_purchase")).getVisibility());
	}

	@Test
	public void restoreFindsNoPurchasesAndSaysSo() {
		AddonStoreActivity store = startStore();
		click(store.findViewById(RHelper.getResource("id.button_restore")));

		// With nothing bought, restore ends with the no-restore message and still nothing
		// purchased.
		assertEquals(store.getString(RHelper.getResource("string.purchase_dialog_msg_no_restore")), latestDialogMessage());
		assertFalse(LbInAppPurchaseUtils.isPurchasedAnyMazec(store));
	}

	@Test
	public void closeClosesTheStore() {
		AddonStoreActivity store = startStore();
		click(store.findViewById(RHelper.getResource("id.button_close")));
		// isFinishing is true once the close button has called finish().
		assertTrue(store.isFinishing());
	}
}
