/*
 * Maps locale codes to in-app billing product IDs and drives the billing helper through setup,
 * inventory query, purchase, restore and consume, all through one shared instance. init sets the
 * helper up through setUp, queries the inventory for every product ID, caches it in m_licenseInfo
 * and asks the language resource manager to reload when ownership changed. Calls that arrive while
 * setup is still running are queued and replayed in order. A purchase runs setUp and then
 * launchPurchaseFlow, posts the receipt to a store server, and on success sets the per-product
 * flag ("PurchaseProduct:" + id) in shared preferences. Those flags are the ownership record used
 * when no inventory is cached, and restore adds flags that are missing for owned items.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbIabHelper;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbProductInfo;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
	/**
	 * SUPPORTED_LANGS and PRODUCTID_LIST are parallel by index: entry i of one belongs to entry i
	 * of the other. PRODUCTID_LIST has one extra trailing entry, so it holds 14 IDs against 13
	 * locales.
	 */
	static private List<String> SUPPORTED_LANGS;
	static private List<String> PRODUCTID_LIST;

	static public final int INVENTORY_UNDONE = 0;
	static public final int INVENTORY_STARTED = 1;
	static public final int INVENTORY_FINISHED = 2;

	static {

		List<String> langs = new ArrayList<String>();
		List<String> productIds = new ArrayList<String>();

		langs.add("ja_JP");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA);

		langs.add("en_US");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);

		langs.add("es_ES");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES);

		langs.add("fr_FR");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR);

		langs.add("de_DE");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE);

		langs.add("it_IT");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT);

		langs.add("nl_NL");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL);

		langs.add("pt_BR");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT);

		langs.add("pl_PL");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL);

		langs.add("ru_RU");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU);

		langs.add("zh_CN");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH);

		// zh_TW reuses the ZH product ID, so one purchase covers both Chinese locales, and a
		// reverse lookup by that ID finds zh_CN first.
		langs.add("zh_TW");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH);

		langs.add("ko_KR");
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO);

		// The all-languages ID is appended last with no locale, at index 13. getPurchasedLanguages
		// reaches it at the end of its loop, and getLangFromProductId's bounds check returns null
		// for it.
		productIds.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);
		
		// Wrapped as unmodifiable so getSupportedLanguages can hand out the list directly.
		SUPPORTED_LANGS = Collections.unmodifiableList(langs);
		PRODUCTID_LIST = Collections.unmodifiableList(productIds);
	}

	/**
	 * Created eagerly when the class loads, so the constructor and its CmTaskManager.initialize
	 * call run once per process.
	 */
	private static PurchaseManager mSingleton = new PurchaseManager();

	/**
	 * The last successful inventory. It is null until the first query succeeds, and while it is
	 * null isActiveProduct reads the preference flags instead.
	 */
	LbInventory m_licenseInfo;

	/**
	 * Set by setUp and cleared by dispose or by a failed construction. Most callers null-check it
	 * before use, because either path can leave it empty.
	 */
	LbIabHelper m_Helper;

	boolean mSetupDone = false;
	/**
	 * init requests that arrived while the helper's setup status was 1. They are replayed first-in
	 * first-out, one per successful inventory result.
	 */
	protected ArrayList<InitParams> m_context_waiting_list;
	/**
	 * Context from the latest init that was not queued. setUp builds the helper with it, including
	 * when setUp is called from purchaseProduct.
	 */
	Context m_context;

	static class Lock {
	}
	/**
	 * Guards init's queue-or-proceed decision and reads of m_licenseInfo. setUp and dispose
	 * synchronize on the instance instead, so the two locks do not exclude each other.
	 */
	public static Lock s_Lock = new Lock();

	private PurchaseManager() {
		m_context_waiting_list = new ArrayList<InitParams>();
		CmTaskManager.initialize();
	}
	
	public Context getContext() {
		return m_context;
	}
	
	public static PurchaseManager getInstance() {
		return mSingleton;
	}

	/**
	 * On Kindle, or when any product is already flagged, billing is skipped and update info is
	 * loaded at once. Otherwise, with auto-restore on (true by default), a restore runs first. Any
	 * newly flagged purchases trigger a second init to refresh the inventory before update info is
	 * loaded. With auto-restore off, init runs with no listener and update info is not loaded
	 * here.
	 */
	public void checkPurchaseInfomation(Context ctx) {
		if ( LbInAppPurchaseUtils.isKindle() ) {
			Log.i("Mazec", "checkPurchaseInformation Kindle");
			loadUpdateInfo(ctx);
		} else if ( LbInAppPurchaseUtils.isPurchasedAnyMazec(ctx) ) {
			Log.i("Mazec", "checkPurchaseInformation no googleplay");
			loadUpdateInfo(ctx);
		} else {
			Log.i("Mazec", "checkPurchaseInformation connect googleplay");
			if ( getAutoRestoreSetting(ctx) ) {
				getInstance().restoreProductsAsync(ctx, new OnRestoredListener() {
					@Override
					public void onRestoreFinished(List<LbPurchaseInfo> restoredProducts) {
						// Non-empty only when restoreProducts flagged an owned item that had no
						// flag before. This callback runs only if the restore's inventory query
						// succeeds.
						if ( restoredProducts != null && 0 < restoredProducts.size() ) {
							init(ctx, new QueryInventorySucceededListener() {
								@Override
								public void onQueryInventorySucceeded(
										LbIabResult result,
										LbInventory inventory) {

									loadUpdateInfo(ctx);
								}
							}, true,false);
						} else {
							loadUpdateInfo(ctx);
						}
					}
				}, true,false);
			} else {
				init(ctx,null,true,false);
			}

		}
	}

	public List<String> getSupportedLanguages(Context context) {
		return SUPPORTED_LANGS;
	}

	/**
	 * Walks the product IDs by index and maps each purchased one to the locale at the same index.
	 * Example: with JA and ZH purchased the result is [ja_JP, zh_CN, zh_TW], because the ZH ID
	 * sits at both index 10 and index 11.
	 */
	public List<String> getPurchasedLanguages(Context context) {
		List<String> result = new ArrayList<String>();

		for ( int i =0; i < PRODUCTID_LIST.size(); i++ ) {
			String productID = PRODUCTID_LIST.get(i);

			boolean isPurchase = LbInAppPurchaseUtils.isPurchaseProduct(context, productID);

			if ( isPurchase ){

				if(productID.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL))
				{
					// 全言語購入している場合はこのトークンのみが購入されているはず
					result.clear();
					result.addAll(SUPPORTED_LANGS);
					break;
				}
				// The all-languages entry at index 13 either breaks out above or is not purchased,
				// so i here always stays within SUPPORTED_LANGS.
				result.add(SUPPORTED_LANGS.get(i));
			}
		}
		return result;
	}

	/**
	 * Compares counts only. Three purchased locales against 13 gives true. The all-languages
	 * product yields 13, which is not less than 13, so it gives false.
	 */
	public boolean hasNotPurchasedLanguages(Context context) {
		return getPurchasedLanguages(context).size() < getSupportedLanguages(
				context).size();
	}

	/**
	 * google in-appbilling 初期化
	 * LbIabHelperを利用して初期化
	 * @param context
	 * @param initfinishedListener
	 * @param getProductDetails true(プラン情報をgoogle play serviceから取得)/false(プラン情報をローカルから取得)
	 * @param showInitFailedMessage true(問題発生時google play serviceを起動するメッセージを表示)/false(しない)
	 */
	public void init(final Context context, final QueryInventorySucceededListener initfinishedListener, final boolean getProductDetails, final boolean showInitFailedMessage) {
		// The queue-or-proceed decision and the m_context write happen together under s_Lock, so a
		// concurrent caller cannot switch the context between the check and the assignment.
		synchronized (s_Lock) {
			// セットアップ中の場合は待ちリストに追加
			if ( m_Helper != null && m_Helper.getSetupStatus() == 1) {
				// The queued call returns at once. Its listener fires only after a later
				// successful inventory result replays it.
				m_context_waiting_list.add(new InitParams(context,initfinishedListener,getProductDetails,showInitFailedMessage));
				return;
			}
			// Must be set before setUp below, which builds the helper from m_context.
			m_context = context;
		}

		final LbIabHelper.QueryInventoryFinishedListener gotInventoryListener = new LbIabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(LbIabResult result, LbInventory inventory) {
				CmLog.debug("[PurchaseManager] Query inventory finished.");
				// On failure the caller's listener is not called, m_licenseInfo keeps its old
				// value and the waiting list is not advanced.
				if (result.isFailure() || inventory == null) {
					CmLog.debug("[PurchaseManager] Failed to query inventory: %d", result.getResponse());
					if (showInitFailedMessage && context instanceof FragmentActivity) {
						LbInAppPurchaseUtils.showInvalidAccountMessageForRestore((FragmentActivity)context);
					}
					return;
				}

				// Compared before the overwrite on the next line, which discards the previous
				// inventory.
				boolean samePurchaseInfo = LbInAppPurchaseUtils.samePurchaseInfo(m_licenseInfo, inventory);	// 比較のため前回の値を保存

				m_licenseInfo = inventory;

				if (initfinishedListener != null) {
					initfinishedListener.onQueryInventorySucceeded(result, inventory);
				}

				if(!samePurchaseInfo)
				{
					CmLog.info("[PurchaseManager]purchase info changed. call setNeedReload.");

					LangResouceManager.getInstance(context).setNeedReload();
				}

				// Only the head is replayed here; its own success replays the next one. remove(0)
				// comes after the replay, so if the replay is queued again it lands at the end and
				// the original head is still the entry removed.
				if ( m_context_waiting_list.size() > 0 ) {
					InitParams p = m_context_waiting_list.get(0);
					init(p.m_ctx,p.m_listener,p.m_getDetails,p.m_showMessage);
					m_context_waiting_list.remove(0);
				}
			}
		};


		// When setup is already done, setUp reports a null result. The check below treats null as
		// success.
		setUp(
				new LbIabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(LbIabResult result) {
						CmLog.debug("[PurchaseManager] Setup finished.");

						if (result != null && !result.isSuccess()) {
							// Oh noes, there was a problem.
							CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
							if (showInitFailedMessage && context instanceof FragmentActivity) {
								LbInAppPurchaseUtils.showInvalidAccountMessageForRestore((FragmentActivity)context);
							}
							return;
						}

						// Queries all 14 IDs, fetching product details from the store only when
						// getProductDetails is true.
						if (m_Helper != null)
							m_Helper.queryInventoryAsync(getProductDetails, PRODUCTID_LIST, gotInventoryListener);
					}
				});
	}

	/**
	 * 利用可能な商品（購入済み、あるいはリストアできる）か
	 * @param ctx
	 * @param prodId
	 * @return
	 */
	static public boolean isAvailableProduct(Context ctx, String prodId) {

		// A purchased product is available at once. The all-languages product counts only if
		// purchased. Any other ID is mapped to its locale, and the language manager decides
		// whether that locale is usable. An ID with no locale gives false.
		boolean available = LbInAppPurchaseUtils.isPurchaseProduct(ctx, prodId);
		if ( available ) { return available; }

		if(prodId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL))
		{
			// 全言語は購入しないと無理
			return available;
		}

		// For the shared ZH ID this always yields zh_CN.
		String lang = getLangFromProductId(prodId);
		if ( lang != null ) {
			return LangResouceManager.getInstance(ctx).isAvailable(lang, false, true);
		}
		return false;
	}

	static public LinkedHashMap<String,String> checkUpdateInfo(Context ctx) {
		return NtDownloadManagerForMazecDic.getUpdateInfo(ctx, null);
	}

	static public void loadUpdateInfo(Context ctx) {
		NtDownloadManagerForMazecDic.loadUpdateInfo(ctx);
	}


	/**
	 * Linear search that returns the first index match. The all-languages ID (index 13) and
	 * unknown IDs (index -1) both fall outside SUPPORTED_LANGS and give null.
	 */
	private static String getLangFromProductId(String productId) {
		int idx = -1;
		for ( int i = 0; i < PRODUCTID_LIST.size(); i++ ) {
			if ( PRODUCTID_LIST.get(i).equals(productId) ) {
				idx = i;
				break;
			}
        }
		if ( 0 <= idx && idx < SUPPORTED_LANGS.size() ) {
			return SUPPORTED_LANGS.get(idx);
		}
		return null;
	}

	/**
	 * google play serviceと接続を開始する
	 * @param onIabSetupFinishedListener
	 */
	private synchronized void setUp(final LbIabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener) {
		// An already set-up helper is reused and the listener is called synchronously with a null
		// result.
		if ( m_Helper != null && m_Helper.isSetupDone() ) {
			CmLog.debug("[PurchaseManager] set up is done.");
			if ( onIabSetupFinishedListener != null ) {
				onIabSetupFinishedListener.onIabSetupFinished(null);
			}
			return;
		}

		try {
			// A new helper replaces any earlier one whenever setup is not done, using the context
			// saved by the last init.
			this.m_Helper = new LbIabHelper(m_context, this.getPublicKey());
			// Create and initialize In-App Billing helper object.
			// This also starts a task to asynchronously check for available billing capabilities.
			m_Helper.startSetup(
					onIabSetupFinishedListener
			);
		} catch (IllegalStateException e) {
			// このメソッドでexceptionは発生しない（startSetup時に発生する可能性有り）
			CmLog.debug("[PurchaseManager] purchase process is working.", e);
		} catch (Exception e) {
			CmLog.debug("[PurchaseManager] initialize FAILED!!", e);
			m_Helper = null;
		}

	}

	public String getPublicKey() {
		String part[] = new String[4];
		int i = 0;
		// The three encoded fragments are kept as they stand and only ever pass through decodeKey.
		part[i++] = "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBvXlYyjcF{IvHr1I0l22OW2lFHDx2UJZI{50F1lCUj5BQvFMnrngSEjFeuSFGXZYpDCBz:iM64,NPWCtJBBNJr85spnQFgccdlFU";
		part[i++] = ":2ynJV|HU{nWhg34eqt|c7Ce;yish:Q:qDn697WHeqj;9oH{W|oJtn;gU:S-;oxrx|87QoJg2:PEo1JmTxNhsp2Ig4[qTcU9[gqfDgWD6MoHPxYieyXpT1ix1yeYxG8fS9oW4XjoOwSkRYj";
		part[i++] = "KS|YW]ivW}iYvmU.Us2Ryr4edhofnS;|sH3xjxvsx]ZEq8L:[Lk<|<\uffe5zMTOrgkIQf.KI:8Hs:nLy;pMy:JZQFm\uffe5k[MXdMo3<QK}zLGDTDE";
		i = 0;
		// 各部分を1から始まる番号でデコードして連結
		String ret = LbInAppPurchaseUtils.decodeKey(part[i++], i);
		ret += LbInAppPurchaseUtils.decodeKey(part[i++], i);
		ret += LbInAppPurchaseUtils.decodeKey(part[i++], i);
		return ret;
	}


	/**
	 * Drops the helper, so the next init or purchase builds and sets up a new one.
	 */
	public synchronized void dispose() {
		if (m_Helper != null) {
			m_Helper.dispose();
			m_Helper = null;
		}
		
		//Store解除
		CmTaskManager.terminate();
	}

	static public void disposeIfExists() {
		if (mSingleton != null)
			mSingleton.dispose();
	}

	public boolean hasIncompletePurchases() {
		return m_Helper != null && m_Helper.hasIncompletePurchases();
	}

	/** LbIabHelperのHandleActivityResultはメインスレッドで呼び出す */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a helper there is no purchase flow in progress to pass the result to.
		if (m_Helper == null) return;
		m_Helper.handleActivityResult(requestCode, resultCode, data);
	}

	/** 購入完了の通信
	 * メタモジサーバと通信をして購入完了を通知する
	 */
	public void postReceiptToZenviTecServer(Activity act, LbPurchaseInfo purchase, LbIabHelper.OnConsumeFinishedListener consumedListener) {
		// A null purchase returns without calling consumedListener.
		if(purchase == null) { return; }
		String productId = purchase.getSku();

		String receiptProductIdsString;
		String receiptString = purchase.toReceiptString();
			String urlString = LbInAppPurchaseUtils.storeURL("/PostReceipt");
			ArrayList<Pair<String, Object>> paramDic = new ArrayList<Pair<String, Object>>();
			// The key=value pairs from postParameter come first, followed by the fixed storeId,
			// receipt, productId and productIds fields.
			addParams(paramDic, LbInAppPurchaseUtils.postParameter(act));
			paramDic.add(new Pair("storeId", "GooglePlay"));
			paramDic.add(new Pair("receipt", receiptString));
			paramDic.add(new Pair("productId", productId));
			// Read from preferences at call time. The purchase being posted is not flagged yet,
			// because afterPurchaseProductExec runs only in the consume listener afterwards.
			receiptProductIdsString = purchasedProductIdsString(act);
			paramDic.add(new Pair("productIds", receiptProductIdsString));


			CmLog.debug("[PurchaseManager] URL=%s", urlString);
			CmLog.debug("[PurchaseManager] %s", paramDic.toString());

			PostServletTask task = new PostServletTask(urlString, paramDic, purchase, consumedListener);
			CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer");
			try {
				task.execute();
			} catch (Exception e) {
				CmLog.debug("[PurchaseManager] exception in PostReceipt : %s", e.toString());
			}

	}

	class PostServletTask {

		String m_url = null;
		List<Pair<String, Object>> m_paramDic = null;
		LbPurchaseInfo m_purchase = null;
		LbIabHelper.OnConsumeFinishedListener m_consumedListener = null;

		public PostServletTask(final String urlString,
							   List<Pair<String, Object>> paramDic, LbPurchaseInfo purchase,
							   LbIabHelper.OnConsumeFinishedListener onConsumeFinishedListener ) {

			m_paramDic = paramDic;
			m_consumedListener = onConsumeFinishedListener;
			m_purchase = purchase;
			m_url = urlString;
		}

		public void execute() {
			// Only posts a message. The HTTP exchange and the listener call happen in
			// handleMessage.
			this.m_postServletHandler.sendEmptyMessage(0);
		}

		/**
		 * A no-argument Handler binds to the Looper of the thread that creates this task. The
		 * blocking HTTP call runs inside handleMessage on that thread.
		 */
		Handler m_postServletHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = null;
				try {
					// Each of the connect, read and write timeouts is 60 * 1000 ms, which is 60
					// seconds.
					final OkHttpClient client = new OkHttpClient.Builder()
							.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
							.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
							.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
							.build();
					final FormBody.Builder requestBody = new FormBody.Builder();
					for (final Pair<String, Object> nvs : m_paramDic) {
						// Every value is sent as its toString form, so non-String values are
						// flattened here.
						requestBody.add(nvs.first, nvs.second.toString());
					}
					final Request request = new Request.Builder().url(m_url).post(requestBody.build()).build();
					try (final Response res = client.newCall(request).execute()) {
						// A non-2xx response leaves result null, which is handled the same way as
						// a network exception.
						if (res.isSuccessful()) {
							result = res.body().string();
						}
					}
				} catch (Exception e) {
					CmLog.warn("[PurchaseManager] PostServlet FAILED!!%s", e.toString());
				}

				CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer onPostExecute.");
				CmLog.debug("[PurchaseManager] result=%s", result);
				// google playとは違い、メタモジサーバと通信するのでconsumeProductは行わない
				if ( m_purchase == null ) {
					return;
				}

				Map<String, Object> info = null;
				try {
					if ( result != null ) {
						info = LbInAppPurchaseUtils.createMapFromJson(new JSONObject(result));
					}
				} catch (JSONException e) {
					CmLog.warn("[PurchaseManager] PostReceiptServlet FAILED!!\r\n%s", e);
				}

				// result が "2" の場合は検証失敗
				if ( info == null || info.get("result").equals("2") == false ){
					CmLog.debug("[PurchaseManager] no consumable item : %s", m_purchase.getSku());
					if ( m_consumedListener != null ) {
						LbIabResult r = new LbIabResult(0, "PostReceipt success.");
						m_consumedListener.onConsumeFinished(m_purchase, r);
					}
					return;
				}

				CmLog.warn("[PurchaseManager] PostReceiptServlet Verification FAILED!!");
				CmLog.warn("[PurchaseManager] result=%s", result);
				if ( m_consumedListener != null ) {
					LbIabResult r = new LbIabResult(6, "PostReceipt failed.");
					m_consumedListener.onConsumeFinished(m_purchase, r);
				}
			}
		};

	}

	/**
	 * Splits on "&" and then on "=", keeping the first two pieces. Example: "a=1&b&c=x=y" adds
	 * (a,1) and (c,x). "b" is skipped because it has only one piece, and "d=" is skipped because
	 * split drops the trailing empty piece.
	 */
	private void addParams(ArrayList<Pair<String, Object>> params, String paramStr) {
		if ( paramStr == null || paramStr.length() == 0 ) {
			return;
		}
		String[] paramArray = paramStr.split("&");
		for ( int i = 0; i < paramArray.length; i++ ) {
			if ( paramArray[i] == null || paramArray[i].length() == 0 ) {
				continue;
			}
			String[] data = paramArray[i].split("=");
			if ( data.length >= 2 ) {
				params.add(new Pair(data[0], data[1]));
			}
		}
	}

	/**
	 * Joins the suffix of every preference key starting with "PurchaseProduct:" with commas, e.g.
	 * "PurchaseProduct:x" and "PurchaseProduct:y" give "x,y". Key presence is all that counts,
	 * whether the stored boolean is true or false. The order follows the iteration of the map
	 * returned by getAll.
	 */
	protected static String purchasedProductIdsString(Context context) {

		String str = "PurchaseProduct:";
		StringBuilder sb = new StringBuilder();
		try{
			SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
			Map<String,?> keys = prefs.getAll();
			boolean isFirst = true;
			for( Map.Entry<String, ?> xx: keys.entrySet() ) {
				String key = xx.getKey();
				if ( key.startsWith(str) ) {
					if ( isFirst ) {
						isFirst = false;
					} else {
						sb.append(",");
					}
					sb.append(key.substring(str.length()));
				}
			}
			CmLog.debug("[PurchaseManager] purchasedProductIdsString = %s", sb.toString());
		}catch(Exception e){
			CmLog.debug("PurchaseManager#purchasedProductIdsString : %s", e.toString());
		}
		// On an exception, whatever was appended before it is returned, possibly an empty string.
		return sb.toString();
	}

	// google play serviceから登録された商品IDに対する価格の取得（購入する場合に必要）
	public String getProductFormattedPrice(String productId) {
		// Returns null when no inventory is cached or the inventory has no entry for productId.
		synchronized (s_Lock) {
			if (m_licenseInfo == null) {
				return null;
			}
			LbProductInfo pd = m_licenseInfo.getProductInfo(productId);
			if (pd == null) {
				return null;
			}
			return pd.getPrice();
		}
	}

	public String getProductTitle(String productId) {
		synchronized (s_Lock) {
			if (m_licenseInfo == null) {
				return null;
			}
			LbProductInfo pd = m_licenseInfo.getProductInfo(productId);
			if (pd == null) {
				return null;
			}
			return pd.getTitle();
		}
	}

	/** 指定した商品が購入されているか google play service利用 */
	public boolean isActiveProduct(Context ctx, String productId) {
		// Prefers the cached inventory. When there is none, the preference flag is the answer, and
		// a missing flag counts as not purchased.
		synchronized (s_Lock) {
			if (productId == null || ctx == null) {
				return false;
			}

			if (m_licenseInfo == null) {
				// google play serviceと接続が失敗している場合などinventoryが取得できないので、この場合だけ設定ファイルを見る
				CmLog.debug("isActiveProduct: licenseinfo is null. productId=" + productId);
				SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(ctx);
				if (prefs == null) {
					return false;
				}
				String str = "PurchaseProduct:";
				return prefs.getBoolean(str + productId, false);
			}

			return m_licenseInfo.hasPurchase(productId);
		}
	}


	/**
	 * @param prodId
	 * @param purchaseSucceededListener
	 * @param act
	 * @return 0:購入処理中/1:購入済み/2:失敗/その他
	 */
	public int purchaseProduct(final String prodId, final OnPurchaseSucceededListener purchaseSucceededListener,
			final FragmentActivity act) {

		// Reached after the receipt post. Only a successful result sets the local flag and
		// notifies the caller; a failure is only logged.
		final LbIabHelper.OnConsumeFinishedListener consumedListener =
				new LbIabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(LbPurchaseInfo purchase,
							LbIabResult result) {

						if (result != null && result.isSuccess()) {
							CmLog.debug("[PurchaseManager] consume success. productId=%s", purchase.getSku());

							// 設定ファイル上の購入済みフラグを操作
							afterPurchaseProductExec(act, purchase.getSku());

							if ( purchaseSucceededListener != null ) {
								// 購入に成功したことを通知
								LbIabResult r = new LbIabResult(0, "purchase success.");
								purchaseSucceededListener.onPurchaseSucceeded(r, purchase);
							}

						} else if ( purchase != null && result != null ) {
							CmLog.debug("[PurchaseManager] consume failed. productId=%s, response=%d, message=%s",
									purchase.getSku(),
									result.getResponse(),
									result.getMessage()
							);
						}
					}
				};

		// Reached through the billing helper once the purchase flow ends. Each failure case picks
		// its own message, and a success with a signature goes on to the receipt post.
		final LbIabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
				new LbIabHelper.OnIabPurchaseFinishedListener() {

					@Override
					public void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo purchase) {

						// Read when the callback runs, so it may be a different activity from act
						// or null.
						FragmentActivity activity = CmTaskManager.getInstance().getActivity();

						if (result == null || result.isFailure() || purchase == null) {
							String errorStr = LbIabHelper.getResponseDesc(result.getResponse());

							CmLog.debug("[PurchaseManager] purchase failed. response=%s", errorStr);

							// -1005: キャンセル
							if ( result.getResponse() == -1005 ) {
								CmLog.debug("[PurchaseManager] purchase canceled.");
							}
							else if(result.getResponse() == 7){
								//購入済みです
								if (activity != null) {
									LbInAppPurchaseUtils.showAlreadyPurchasedMessage(activity);
								}
							}
							else {
								CmLog.debug("[PurchaseManager] purchase failed.");

								// helper自体が存在しない場合はログインアカウントの問題の可能性がある
								if ( m_Helper == null ) {
									CmLog.debug("[PurchaseManager] User account is not valid.");
									if ( activity != null ) {
										LbInAppPurchaseUtils.showInvalidAccountMessage(activity);
									}
								} else {
									if ( activity != null ) {
										LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
									}
								}
							}

						} else {
							String sku = purchase.getSku();
							// A purchase with a null or empty signature is treated as failed and
							// no receipt is posted.
							if ( purchase.getSignature() == null || purchase.getSignature().length() == 0 ) {
								CmLog.debug("[PurchaseManager] signature is null. : productId = %s", sku);
								if ( activity != null ) {
									LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
								}

							} else {
								CmLog.debug("[PurchaseManager] #onIabPurchaseFinished Purchase successful.");

								// MetaMojiサーバーと通信
								postReceiptToZenviTecServer(act, purchase, consumedListener);

								CmLog.debug("[PurchaseManager] committed to zenvitec server.");

							}
						}
					}
				};


		FragmentActivity activity = CmTaskManager.getInstance().getActivity();

		// An already owned add-on re-applies the local flag and returns 1 without contacting the
		// billing service.
		if(LbInAppPurchaseUtils.isMazecProduct(prodId))
		{
			if (isActiveProduct(act, prodId)) {

				CmLog.debug("[PurchaseManager] Already Purchased!! : productId = %s", prodId);
				afterPurchaseProductExec(act, prodId);

				return 1;
			}
		}

		// The offline check comes before the null-ID check, so a null ID while offline returns 2
		// with the offline dialog.
		if(!LbInAppPurchaseUtils.isNetworkAvailable(act)) {

			CmLog.debug("[PurchaseManager] offline : productId = %s", prodId);


			// オフライン時のダイアログを出す（購入機能もダウンロードもできないことを説明）
			LbInAppPurchaseUtils.showOfflineMsg(act, RHelper.getResource("string.purchase_title_purchase"), null);

			return 2;
		}

		if (prodId == null) {

			CmLog.debug("[PurchaseManager] inivalid productId : productId = %s", prodId);

			if (activity != null) {
				LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
			}
			return 2;
		}

		CmLog.debug("[PurchaseManager] purchase release version.");

		// The purchase flow starts only after setup reports success. A failed setup or a missing
		// helper shows the invalid-account message instead.
		LbIabHelper.OnIabSetupFinishedListener setupListener = new LbIabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(LbIabResult result) {
				CmLog.debug("[PurchaseManager] Setup finished.");
				if ( (result != null && !result.isSuccess())
						|| m_Helper == null) {
					// Oh noes, there was a problem.
					CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
					if ( activity != null ) {
						LbInAppPurchaseUtils.showInvalidAccountMessage(activity);
					}
					return;
				}
				// We're ready to start purchasing
				try {
					// Request code 1 identifies this flow when the activity result comes back
					// through handleActivityResult.
					m_Helper.launchPurchaseFlow(act, prodId, 1, purchaseFinishedListener);
				} catch (IllegalStateException e) {
					if ( activity != null ) {
						LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
					}
				}

			}
		};

		CmLog.debug("[PurchaseManager] purchase start. : productId = %s", prodId);
		// setUp builds any new helper from m_context (the last init's context), not from act.
		setUp(setupListener);

		// 0 means the flow was started; the outcome arrives later through
		// purchaseSucceededListener.
		return 0;
	}

	/**
	 * debug 用の処理
	 * @param productId
	 * @return
	 * @throws JSONException
	 */
	private String getDebugResponseJsonStr(String productId)
			throws JSONException {
		// A LinkedHashMap keeps the fields in insertion order in the JSON. purchaseToken is the
		// same millisecond count as purchaseTime, written as a string.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("orderId", "0");
		map.put("packageName", "com.zenvitec.mazecen");
		map.put("productId", productId);
		Date d = new Date();
		long t = d.getTime();
		map.put("purchaseTime", t);
		map.put("purchaseToken", Long.toString(t));

		JSONObject jobj = new JSONObject(map);

		return jobj.toString();
	}

	/**
	 * 購入処理後共通の処理
	 * @param ctx
	 * @param productId
	 */
	public static void afterPurchaseProductExec(Context ctx, String productId) {
		// Delegates with needProcess true.
		afterPurchaseProductExec(ctx, productId, true);
	}

	/**
	 * 購入処理後共通の処理
	 * @param ctx
	 * @param productId
	 * @param needProcess
	 * 処理が必要か否か  リストア時にはほとんど対応は不要なので、処理を軽くしたい
	 */
	public static void afterPurchaseProductExec(Context ctx, String productId, boolean needProcess) {
		CmLog.debug("[PurchaseManager] #afterPurchaseProductExec : productId = %s", productId);

		// 設定ファイル上の購入済みフラグを操作
		LbInAppPurchaseUtils.purchasedProduct(ctx, productId);

		unlockFunction(productId, needProcess);
	}

	/**
	 * 機能解禁
	 * @param productId
	 */

	static public void unlockFunction(String productId) {
		// Delegates with needProcess true.
		unlockFunction(productId, true);
	}

	/**
	 * 機能解禁
	 * @param productId
	 * @param needProcess
	 * 処理が必要か否か  リストア時にはほとんど対応は不要なので、処理を軽くしたい
	 */
	static public void unlockFunction(String productId, boolean needProcess) {
		// productId must be non-null, because equals is called on it.
		if ( !productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA) ) {
			productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		}
	}

	/**
	 * 購入復元で購入していたものを適用
	 * @param context
	 * @param restoredListener
	 * @param getProductDetails
	 * @param showInitFailedMessage
	 */
	public void restoreProductsAsync(final Context context, final OnRestoredListener restoredListener, final boolean getProductDetails, final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		// The restore runs inside init's success callback, so it sees the freshly queried
		// inventory.
		this.init(context

				, new QueryInventorySucceededListener() {

					@Override
					public void onQueryInventorySucceeded(LbIabResult result, LbInventory inventory) {
						restoreProducts(context, inventory, restoredListener);
					}

		}, getProductDetails,showInitFailedMessage);
	}

	public void restoreProducts(Context context, LbInventory inventory, OnRestoredListener restoredListener) {
		// An early return here never calls restoredListener.
		if ( m_Helper == null ) {
			return;
		}

		if ( inventory == null ) {
			return;
		}

		// Get all purchased
		List<LbPurchaseInfo> targetPurchaseInfoList = inventory.getAllPurchases();

		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
		List<LbPurchaseInfo> finalRestored = new ArrayList<LbPurchaseInfo>();

			for ( LbPurchaseInfo purchase: targetPurchaseInfoList ) {
				String productId = purchase.getSku();

				// Already flagged items are skipped. Only owned items without a true flag are
				// flagged and reported back.
				if ( prefs.getBoolean("PurchaseProduct:" + productId, false) == true ) {
					// 購入済みリストの場合はrestore不要
				} else {
					// 設定ファイル上の購入済みフラグを操作
					// restoreなので解凍処理などはしない
					LbInAppPurchaseUtils.purchasedProduct(context, productId);

					finalRestored.add(purchase);

				}
			}

		// 異常な状態で購入したフラグは削除
		clearIncompletePurchases();
		// Receives every owned purchase, not only the newly restored ones.
		LbInAppPurchaseUtils.removeCanceledProducts(context, targetPurchaseInfoList);

		List<LbIabResult> resultList = new ArrayList<LbIabResult>();
		if ( finalRestored.size() > 0 ) {
			for ( LbPurchaseInfo purchase : finalRestored ) {
				resultList.add(new LbIabResult(0, "Unconsumable item : " + purchase.getSku()));
			}
		}

		if ( restoredListener != null ) {
			// Called with only the newly flagged purchases, so an empty list means nothing changed
			// locally.
			restoredListener.onRestoreFinished(finalRestored);
		}
	}
	

	/**
	 * Completion handler for a batch consume that flags each successfully consumed purchase and
	 * passes that subset to the restore listener.
	 */
	protected class RestoreConsumeListener
			implements
			LbIabHelper.OnConsumeMultiFinishedListener {

		OnRestoredListener m_restoredListener = null;
		Context m_context = null;

		public RestoreConsumeListener(Context ctx,
									  OnRestoredListener restoredListener) {
			m_context = ctx;
			m_restoredListener = restoredListener;
		}

		@Override
		public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results) {
			List<LbPurchaseInfo> successPurchases = new ArrayList<LbPurchaseInfo>();
			// purchases and results are paired by index, so both lists must be the same length and
			// in the same order.
			for ( int i = 0; i < results.size(); i++ ) {
				// successだけ処理
				if ( results.get(i).isSuccess() ) {
					LbPurchaseInfo purchase = purchases.get(i);
					successPurchases.add(purchase);
					String productId = purchase.getSku();
					// 設定ファイル上の購入済みフラグを操作
					afterPurchaseProductExec(m_context, productId, false);
				}
			}

			if ( m_restoredListener != null ) {
				m_restoredListener.onRestoreFinished(successPurchases);
			}

		}
	}

	/**
	 * 商品すべてにconsumeを実行（再購入ができるように）
	 * @param consumeListener
	 */
	public void resetPurchasesAsync(Context context, final LbIabHelper.OnConsumeMultiFinishedListener consumeListener, final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		// Product details are not fetched (false) because only ownership is needed before
		// consuming.
		this.init(context

				, new QueryInventorySucceededListener() {

					@Override
					public void onQueryInventorySucceeded(LbIabResult result, LbInventory inventory) {
						if ( m_Helper == null ) {
							return;
						}

						List<LbPurchaseInfo> purchases = inventory.getAllPurchases();

						// Consumes every owned purchase in one batch.
						m_Helper.consumeAsync(purchases, consumeListener);

					}

				}, false,showInitFailedMessage);
	}

	public void resetPurchaseAsync(Context context, final LbIabHelper.OnConsumeFinishedListener consumeListener, final String productId, final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		this.init(context

				, new QueryInventorySucceededListener() {

					@Override
					public void onQueryInventorySucceeded(LbIabResult result, LbInventory inventory) {
						if ( m_Helper == null ) {
							return;
						}

						// Looks up the one owned purchase for productId and consumes only that.
						LbPurchaseInfo purchase = inventory.getPurchase(productId);
						m_Helper.consumeAsync(purchase, consumeListener);
					}

				}, false,showInitFailedMessage);
	}



	public void clearIncompletePurchases() {
		if ( m_Helper != null ) {
			m_Helper.clearIncompletePurchases();
		}
	}

	public boolean getAutoRestoreSetting(Context ctx) {
		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(ctx);
		// A missing key counts as true, so auto-restore is on until it is turned off.
		return prefs.getBoolean("DevAutoRestore", true);	// 初回起動時はtrue
	}

	public static void handleDummyNotPurchaseProduct(final FragmentActivity context, final DialogInterface.OnClickListener listener) {
		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		Map<String,?> keys = prefs.getAll();
		for( Map.Entry<String, ?> xx: keys.entrySet() ) {
			String key = xx.getKey();

			// Clears both the purchase flags and the restore markers before the store-side consume
			// begins.
			if (key.startsWith("PurchaseProduct:") || key.startsWith("DevRestoreProducts:")) {
				edit.remove(key);
			}
		}

		// commit writes synchronously, so the flags are gone before resetPurchasesAsync starts.
		edit.commit();
		// consume
		getInstance().resetPurchasesAsync(context, new LbIabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results) {
				LbInAppPurchaseUtils.confirmDialog(context, "すべてを未購入の状態に戻しました。", "買っていないことにしました！", listener);
			}
		},true);


		// Runs right away, not after the asynchronous consume completes.
		getInstance().clearIncompletePurchases();

	}

	public static void handleDummyProductRestore(final FragmentActivity activity, String sku, final DialogInterface.OnClickListener listener) {

		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(activity);
		SharedPreferences.Editor edit = prefs.edit();
		// The key stays present with false. isActiveProduct's fallback reads false, while
		// purchasedProductIdsString, which looks only at key names, still lists this sku.
		edit.putBoolean("PurchaseProduct:"+sku, false);	// 購入フラグは解除
		edit.putBoolean("DevRestoreProducts:"+sku, true);
		edit.commit();

		LbInAppPurchaseUtils.confirmDialog(activity, sku + "\r\nをリストア対象に追加しました。", "購入情報のリストア", listener);
	}

	public static void handleDummyChangeAutoRestoreSetting(final FragmentActivity activity) {

		SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(activity);
		SharedPreferences.Editor edit = prefs.edit();
		// Defaults to true as in getAutoRestoreSetting, so the first toggle stores false. The
		// dialog text is chosen from the old value.
		boolean isAuto = prefs.getBoolean("DevAutoRestore", true);
		edit.putBoolean("DevAutoRestore", !isAuto);
		edit.commit();

		LbInAppPurchaseUtils.confirmDialog(activity,
				String.format("アプリ起動時の購入自動リストアを%sます", isAuto?"止め":"行い"),
				"購入情報のリストア", null
		);
	}

	public static void handleDummyCancelSku(final FragmentActivity context, final DialogInterface.OnClickListener listener, final String st) {
		// consume
		getInstance().resetPurchaseAsync(context, new LbIabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result) {
				LbInAppPurchaseUtils.confirmDialog(context, "フランス語をキャンセルしました。", "キャンセルしました！", listener);
			}
		}, st,true);


		// Runs right away, before the consume finishes.
		getInstance().clearIncompletePurchases();

	}

	public static void handleDummyRestoreFrench(final FragmentActivity activity, final DialogInterface.OnClickListener listener, final String st) {

		// Does nothing unless st is currently flagged as purchased.
		if (LbInAppPurchaseUtils.isPurchaseProduct(activity, st)) {

			SharedPreferences prefs = LbInAppPurchaseUtils.getSharedPreferences(activity);
			SharedPreferences.Editor edit = prefs.edit();

			Map<String,?> keys = prefs.getAll();
			for( Map.Entry<String, ?> xx: keys.entrySet() ) {
				String key = xx.getKey();

				if ( key.startsWith("PurchaseProduct:") ) {
					// Matches by substring, so every flag key whose name contains st is removed,
					// with one dialog per removed key.
					if ( key.contains(st) ) {

						edit.remove(key);

						LbInAppPurchaseUtils.confirmDialog(activity,
								"フランス語の購入フラグを解除しました。",
								"リストア対象にします！", listener);
					}
				}
			}

			edit.commit();
		}
	}

	public static interface OnPurchaseSucceededListener {
		public void onPurchaseSucceeded(LbIabResult r, LbPurchaseInfo purchase);
	}

	public static interface OnRestoredListener {
		public void onRestoreFinished(List<LbPurchaseInfo> purchases);
	}

	public static interface QueryInventorySucceededListener {
		public void onQueryInventorySucceeded(LbIabResult result, LbInventory inventory);
	}


	/**
	 * Holds the four init arguments of a queued call until init replays it.
	 */
	private class InitParams{
		public InitParams(Context ctx, QueryInventorySucceededListener listner,boolean getDetails, boolean showMessage){
			m_ctx = ctx;
			m_showMessage = showMessage;
			m_getDetails = getDetails;
			m_listener = listner;
		}
		Context m_ctx;
		boolean m_showMessage;
		boolean m_getDetails;
		QueryInventorySucceededListener m_listener;
	}
	
	public class Result {
		static public final int PURCHASED = 0;
		static public final int ALREADY_PURCHASED = 1;
		static public final int CANCEL = 2;
	}

}
