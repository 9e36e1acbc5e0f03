/*
 * Keeps add-on purchase state as boolean flags in the default shared preferences, one per product
 * id under the "PurchaseProduct:" prefix. purchasedProduct sets a flag, isPurchaseProduct and
 * isPurchasedAnyMazec read flags, and removeCanceledProducts drops the flags the store no longer
 * reports. samePurchaseInfo compares two inventories by their sets of SKUs, while storeURL and
 * postParameter build the address and the client details sent to the store server. Each dialog
 * helper ends in showDialog, which wraps an AlertDialog.Builder in AlertDialogFragment and shows
 * it with the message text as its fragment tag; showMessage turns resource ids into text first.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.AddonStoreUtil;
import com.zenvitec.mazec.purchase.util.NtLocaleUtils;
import com.zenvitec.mazec.purchase.util.UiAlertDialog;
import com.zenvitec.mazec.util.JSONUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入関連のユーティリティ。
 * Purchase flags ("PurchaseProduct:" + product id), network state, the store server's URL and
 * parameters, and the store's message dialogs, shown through UiAlertDialog.
 */
public class LbInAppPurchaseUtils {

	/** System property naming the store server (ending in "/"); BuildConfig.STORE_SERVER_HOST when unset. */
	public static final String PROPERTY_STORE_SERVER = "mazec.store.server";

	/**
	 * removeCanceledProducts recognises flags by this prefix alone, so any other preference whose
	 * key starts with it would be treated as a purchase flag and removed when unowned.
	 */
	private static final String KEY_PURCHASE_PRODUCT = "PurchaseProduct:";

	/**
	 * Thirteen ids: the all-languages pack plus twelve single-language packs. Arrays.asList gives
	 * a fixed-size list, and contains compares with equals, so an unknown or null id simply yields
	 * false.
	 */
	private static final List<String> MAZEC_PRODUCT_IDS = Arrays.asList(
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU,
			LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH);

	/** Amazon の端末向けビルドか */
	public static boolean isKindle() {
		// Compares the build-time vendor with the enum constant by identity, which is exact for
		// enum values.
		return BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.AMAZON;
	}

	/** 言語アドオンの商品IDか */
	public static boolean isMazecProduct(String productId) {
		return MAZEC_PRODUCT_IDS.contains(productId);
	}

	public static boolean isNetworkAvailable(Context context) {
		// getSystemService can return null; a missing service, no active network, and a network
		// that exists but is not yet connected all count as offline.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * The purchase and update-check state lives in the default preferences, where MazecView also
	 * reads and clears last_update_query_date and UpdateCheckedDate.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isPurchaseProduct(Context context, String productId) {
		// A missing key defaults to false, so a product never bought and one whose flag
		// removeCanceledProducts dropped read the same. For example "mazec_addon_ja" looks up
		// "PurchaseProduct:mazec_addon_ja".
		return getSharedPreferences(context).getBoolean(KEY_PURCHASE_PRODUCT + productId, false);
	}

	public static boolean isPurchasedAnyMazec(Context context) {
		// Returns at the first flag that is set. The all-languages id is only one entry, so owning
		// just mazec_addon_fr also gives true.
		for (String productId : MAZEC_PRODUCT_IDS) {
			if (isPurchaseProduct(context, productId)) {
				return true;
			}
		}
		return false;
	}

	/** 設定ファイル上の購入済みフラグを立てる */
	public static void purchasedProduct(Context context, String productId) {
		// commit writes synchronously, so a following isPurchaseProduct in this process already
		// sees the flag.
		getSharedPreferences(context).edit().putBoolean(KEY_PURCHASE_PRODUCT + productId, true).commit();
	}

	/**
	 * Removes the purchase flag of every product that is not among the purchases the store still
	 * reports (canceled or refunded ones).
	 */
	public static void removeCanceledProducts(Context context, List<LbPurchaseInfo> ownedPurchases) {
		// SKUs go into a set so each key test below is a hash lookup and duplicate purchases
		// collapse.
		Set<String> owned = new HashSet<String>();
		for (LbPurchaseInfo purchase : ownedPurchases) {
			owned.add(purchase.getSku());
		}
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// The product id is whatever follows the prefix. With owned {mazec_addon_en},
		// "PurchaseProduct:mazec_addon_en" stays and "PurchaseProduct:mazec_addon_ja" is removed;
		// an empty ownedPurchases list removes every purchase flag.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(KEY_PURCHASE_PRODUCT) && !owned.contains(key.substring(KEY_PURCHASE_PRODUCT.length()))) {
				edit.remove(key);
			}
		}
		// All removals are written in one synchronous commit.
		edit.commit();
	}

	/** 二つの在庫情報で購入済み商品が同じか（前回の情報がなければ false） */
	public static boolean samePurchaseInfo(LbInventory oldInventory, LbInventory newInventory) {
		// A null new inventory also counts as a change, so callers treat an inventory that is
		// missing on either side as different.
		if (oldInventory == null || newInventory == null) {
			return false;
		}
		// Only the sets of SKUs are compared, so order, duplicates and all other purchase details
		// are ignored.
		return purchasedIds(oldInventory).equals(purchasedIds(newInventory));
	}

	private static Set<String> purchasedIds(LbInventory inventory) {
		Set<String> ids = new HashSet<String>();
		for (LbPurchaseInfo purchase : inventory.getAllPurchases()) {
			ids.add(purchase.getSku());
		}
		return ids;
	}

	/**
	 * Hands the key part on as it is. The billing service of this build is a stand-in that needs
	 * no key, so the parts are not decoded.
	 */
	public static String decodeKey(String part, int index) {
		return part;
	}

	/** ストアサーバーのURL (e.g. "/PostReceipt") */
	public static String storeURL(String servletPath) {
		// No separator is added between the three parts, so the host must end in "/" and
		// servletPath must start with one, as in "/PostReceipt".
		return System.getProperty(PROPERTY_STORE_SERVER, BuildConfig.STORE_SERVER_HOST)
				+ LbConstants.URL_STORE + servletPath;
	}

	/** Client information for the store server, as LbConstants.PARAM_POST ("&key=value..."). */
	public static String postParameter(Activity activity) {
		// Eleven values fill LbConstants.PARAM_POST in this order, so its placeholders must match
		// in count and order. The network type is "none" when there is no active network, and the
		// screen is sent as width x height in pixels, for example "1080x1920".
		Locale locale = Locale.getDefault();
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return String.format(LbConstants.PARAM_POST,
				AddonStoreUtil.getProductName(),
				BuildConfig.VERSION_NAME,
				NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale()),
				locale.getLanguage(),
				locale.getCountry(),
				TimeZone.getDefault().getID(),
				"Android",
				Build.VERSION.RELEASE,
				Build.MODEL,
				(info != null) ? info.getTypeName() : "none",
				metrics.widthPixels + "x" + metrics.heightPixels);
	}

	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException {
		return JSONUtil.createMapFromJson(json);
	}

	/** 表示用の言語名 ("fr_FR" -> "French (France)" in the device's language) */
	public static String getLangLabelFromMazecLocale(String mazecLocale) {
		// "zh_TW" splits into language zh and country TW. "ja" has one part and gets an empty
		// country, so its label is the language name alone. The name is rendered in the JVM's
		// default locale.
		String[] parts = mazecLocale.split("_");
		return new Locale(parts[0], (parts.length > 1) ? parts[1] : "").getDisplayName();
	}

	/** OKボタンだけのメッセージダイアログ */
	public static void confirmDialog(FragmentActivity activity, String message, String title,
			DialogInterface.OnClickListener listener) {
		// Always cancelable. With a null listener the OK button only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		showDialog(activity, builder, message, null, true);
	}

	/**
	 * 二択のダイアログ. The first label goes on the positive button and the second on the negative
	 * one; both report to listener with the button's id.
	 */
	public static void selectDialog(FragmentActivity activity, String message, String title,
			String positiveLabel, String negativeLabel, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
		// Both buttons share one listener, which tells them apart by
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE in its which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveLabel, listener)
				.setNegativeButton(negativeLabel, listener);
		// The cancel listener goes to the fragment rather than the builder, for the reason noted
		// on AlertDialogFragment.
		showDialog(activity, builder, message, cancelListener, cancelable);
	}

	public static void showAlreadyPurchasedMessage(FragmentActivity activity) {
		// These wrappers differ only in the message and title names looked up through RHelper. The
		// first four pass no listeners, so their OK button only dismisses.
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_already_purchased"),
				RHelper.getResource("string.purchase_title_purchase"), null, null);
	}

	public static void showInvalidAccountMessage(FragmentActivity activity) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_invalid_account"),
				RHelper.getResource("string.purchase_title_purchase"), null, null);
	}

	public static void showInvalidAccountMessageForRestore(FragmentActivity activity) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_invalid_account"),
				RHelper.getResource("string.purchase_title_restore"), null, null);
	}

	public static void showPurchaseFailedMessage(FragmentActivity activity) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_purchase_failed"),
				RHelper.getResource("string.purchase_title_purchase"), null, null);
	}

	public static void showOfflineMsg(FragmentActivity activity, int titleResId, DialogInterface.OnClickListener listener) {
		// Unlike the other wrappers, the caller chooses the title, so the offline message fits
		// both purchase and restore flows.
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_offline"), titleResId, listener, null);
	}

	public static void showNoRestoreProductsMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_no_restore"),
				RHelper.getResource("string.purchase_title_restore"), listener, null);
	}

	public static void showRestoredMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_restored"),
				RHelper.getResource("string.purchase_title_restore"), listener, null);
	}

	public static void showSuspendedPurchaseRestoredMessage(FragmentActivity activity, DialogInterface.OnClickListener listener) {
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_suspended_restored"),
				RHelper.getResource("string.purchase_title_restore"), listener, null);
	}

	public static void showPurchasedMessage(FragmentActivity activity, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The only wrapper that forwards a cancel listener, so the caller also learns when the
		// purchased message is dismissed with back instead of OK.
		showMessage(activity, RHelper.getResource("string.purchase_dialog_msg_purchased"),
				RHelper.getResource("string.purchase_title_purchase"), listener, cancelListener);
	}

	private static void showMessage(FragmentActivity activity, int messageResId, int titleResId,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The message is resolved to text here because showDialog also uses it as the fragment
		// tag.
		String message = activity.getString(messageResId);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener);
		showDialog(activity, builder, message, cancelListener, true);
	}

	/** The message is the tag, so the same message is not shown twice at once. */
	private static void showDialog(FragmentActivity activity, AlertDialog.Builder builder, String tag,
			DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
		AlertDialogFragment dialog = new AlertDialogFragment(builder, cancelListener);
		// When cancelable is false, back and outside touches do not dismiss the dialog, so
		// onCancel never fires.
		dialog.setCancelable(cancelable);
		dialog.show(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * A UiAlertDialog that hands a cancel on to a listener: DialogFragment makes itself the
	 * dialog's cancel listener, so one set on the builder is never called.
	 */
	public static class AlertDialogFragment extends UiAlertDialog {
		/**
		 * Stays null when no listener was given, and in any instance built through the no-argument
		 * constructor.
		 */
		DialogInterface.OnCancelListener mCancelListener = null;

		/**
		 * The framework recreates fragments through a public no-argument constructor. An instance
		 * made this way has no cancel listener and forwards nothing.
		 */
		public AlertDialogFragment() {
		}

		AlertDialogFragment(AlertDialog.Builder builder, DialogInterface.OnCancelListener cancelListener) {
			super(builder);
			mCancelListener = cancelListener;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The superclass handling runs first, then the caller's listener.
			super.onCancel(dialog);
			if (mCancelListener != null) {
				mCancelListener.onCancel(dialog);
			}
		}
	}
}
