/*
 * Builds a store screen listing language pack add-ons as rows inflated from a shared template, and
 * wires purchase, restore and close buttons to the singleton PurchaseManager. onCreate builds the
 * rows and then calls getProductPriceAsync, which initializes the manager. When the inventory
 * query succeeds, formatted prices are cached in m_priceDic and checkPurchaseMazec updates each
 * row to show either a purchased label or a price with a visible buy button. Purchase and restore
 * callbacks record the result and lead to a dictionary update check. onResume and onPause register
 * and clear this activity with CmTaskManager.
 */
package com.zenvitec.mazec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.ProductTitleView;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.purchase.util.NtLocale;
import com.zenvitec.mazec.purchase.util.NtLocaleUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddonStoreActivity extends FragmentActivity {

    //受信用
    public static final int REQUEST_CODE = 1;
    /**
     * Rows per column: indices 0 to 5 go into langpack_list_1 and the rest into langpack_list_2,
     * and the last row of each group of six hides its bottom separator.
     */
    protected static final int LIST_ROW_COUNT = 6;
    // Value
    private static final long CLICK_DELAY = 1*1000;
    /**
     * Time of the last accepted click in milliseconds. It is static, so the one-second debounce in
     * isClickEvent is shared by every row and every instance of this activity in the process.
     */
    private static long mOldClickTime;
    // Data
    protected boolean m_purchased_allLanguages = false;
    /**
     * Formatted price per product id, filled when the inventory query succeeds; a row whose id has
     * no entry here gets no price text from checkPurchaseMazec.
     */
    protected Map<String, String> m_priceDic;
    /**
     * One wrapper per inflated row, in layout order; both the price lookup and the purchase-state
     * refresh iterate this list.
     */
    protected ArrayList<ProductTitleView> m_productViews;
    // Resources
    private final static String[] LANGPACK_LAYOUT_NAMES_JA = new String[] {
        "layout_mazec_en",
        "layout_mazec_fr",
        "layout_mazec_de",
        "layout_mazec_it",
        "layout_mazec_es",
        "layout_mazec_ru",
        "layout_mazec_pt",
        "layout_mazec_nl",
        "layout_mazec_pl",
        "layout_mazec_zh",
        "layout_mazec_ko",
        "layout_mazec_all"
    };
    /**
     * Row order used when the current locale is Japanese; twelve entries, so each of the two
     * columns gets six rows and the all-languages row ends the second column.
     */
    private final static String[] LANGPACK_LAYOUT_NAMES_EN_JA = new String[] {
        "layout_mazec_ja",
        "layout_mazec_fr",
        "layout_mazec_de",
        "layout_mazec_it",
        "layout_mazec_es",
        "layout_mazec_ru",
        "layout_mazec_pt",
        "layout_mazec_nl",
        "layout_mazec_pl",
        "layout_mazec_zh",
        "layout_mazec_ko",
        "layout_mazec_all"
    };
    /**
     * Row order for every other locale: the same twelve entries with the Japanese row moved to
     * ninth place.
     */
    private final static String[] LANGPACK_LAYOUT_NAMES_EN = new String[] {
        "layout_mazec_fr",
        "layout_mazec_de",
        "layout_mazec_it",
        "layout_mazec_es",
        "layout_mazec_ru",
        "layout_mazec_pt",
        "layout_mazec_nl",
        "layout_mazec_pl",
        "layout_mazec_ja",
        "layout_mazec_zh",
        "layout_mazec_ko",
        "layout_mazec_all"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layouts, ids and strings are resolved by name through RHelper at runtime rather than
        // through generated R constants.
        setContentView(RHelper.getResource("layout.addon_store_main"));

        // Both collections are created before any row is built and before the price query callback
        // can read them.
        m_productViews = new ArrayList<ProductTitleView>();
        m_priceDic = new LinkedHashMap<String, String>();

        // Views
        LinearLayout productLayout =
                (LinearLayout)findViewById(RHelper.getResource("id.product_mazec"));
        // The comment text and both list containers are looked up inside productLayout, so that
        // layout must contain all three.
        TextView commentView = (TextView)productLayout.findViewById(
                RHelper.getResource("id.mazec2_addon_comment"));
        LinearLayout langpackList1 =
                (LinearLayout)productLayout.findViewById(RHelper.getResource("id.langpack_list_1"));
        LinearLayout langpackList2 =
                (LinearLayout)productLayout.findViewById(RHelper.getResource("id.langpack_list_2"));

        commentView.setText(RHelper.getResource("string.purchase_mazec2en_comment"));

        // Langpacks.
        LayoutInflater layoutInflater = getLayoutInflater();
        String[] layoutNames;
        // Only the Japanese locale gets the list that puts the Japanese row first; any other
        // locale uses the English ordering.
        if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
            layoutNames = LANGPACK_LAYOUT_NAMES_EN_JA;
        }
        else {
            layoutNames = LANGPACK_LAYOUT_NAMES_EN;
        }
        for (int layoutIndex = 0; layoutIndex < layoutNames.length; layoutIndex++) {
            // Each pass inflates a fresh, parentless copy of the row template; the row is attached
            // later by addView into one of the two columns.
            final LinearLayout layout = (LinearLayout)layoutInflater.inflate(
                    RHelper.getResource("layout.product_title"), null);
            if(layout != null) {
                // ID.
                layout.setId(RHelper.getResource(String.format("id.%s",
                        layoutNames[layoutIndex])));
                // Wraps the inflated row and supplies its subviews and product id to the rest of
                // this class.
                final ProductTitleView productView = new ProductTitleView(layout);
                // Set Button Click Listener.
                productView.init(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap within CLICK_DELAY of the last accepted tap is dropped, so a quick
                        // double tap cannot start two purchase flows.
                        if (AddonStoreActivity.isClickEvent()) {
                            onPurchaseBtnClick(productView);
                        }
                    }
                });
                // Add ProductView.
                m_productViews.add(productView);

                // Add layout.
                if (layoutIndex < LIST_ROW_COUNT) {
                    // Example: index 5 is the sixth row and still goes to the first column, while
                    // index 6 starts the second.
                    langpackList1.addView(layout);
                }
                else {
                    langpackList2.addView(layout);
                }

                // Hide separator of bottom.
                if (layoutIndex % LIST_ROW_COUNT == LIST_ROW_COUNT - 1) {
                    // Indices 5 and 11 satisfy i % 6 == 5, so the last row of each column hides
                    // its separator; INVISIBLE keeps the space it takes.
                    layout.findViewById(RHelper.getResource("id.product_title_separator"))
                    .setVisibility(View.INVISIBLE);
                }
            }
        }

        // 閉じるボタン
        TextView closeButton = (TextView)findViewById(RHelper.getResource("id.button_close"));
        if(closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Refreshes the purchase state (unused).
        final DialogInterface.OnClickListener checkPurchaseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPurchaseMazec();
            }
        };

        // After dictionary update check.
        final DialogInterface.OnClickListener mazecRestoredListener = new DialogInterface.OnClickListener() {
            // After the user dismisses a restore message, a dictionary update check runs, and only
            // when it finishes are the rows refreshed, whether or not an update was executed.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final NtDownloadManagerForMazecDic dlManager = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
                dlManager.dictionaryUpdateCheckOnPurchaseOperation(
                        new NtDownloadManagerForMazecDic.OnFinishedListener() {

                            @Override
                            public void onFinish(boolean updateExecuted) {
                                checkPurchaseMazec();
                            }
                        }
                );
            }
        };

        // Restore Button.
        final TextView restoreButton = (TextView)findViewById(RHelper.getResource("id.button_restore"));
        // The restore button is made visible from code, so the layout may start it hidden.
        restoreButton.setVisibility(View.VISIBLE);
        // Restore flow: a null or empty list means nothing was restored. Otherwise, if incomplete
        // purchases exist, their message is shown and the record cleared; if not, the plain
        // restored message is shown. Every branch passes mazecRestoredListener, so dismissing any
        // of these dialogs leads to the dictionary check and then a refresh.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restore products.
                PurchaseManager.getInstance().restoreProductsAsync(
                        AddonStoreActivity.this,
                        new PurchaseManager.OnRestoredListener() {
                            @Override
                            public void onRestoreFinished(List<LbPurchaseInfo> productIds) {
                                // Nothing restored.
                                if(productIds == null || productIds.size() <= 0) {
                                    LbInAppPurchaseUtils.showNoRestoreProductsMessage(
                                            AddonStoreActivity.this,
                                            mazecRestoredListener);
                                }
                                // Show dialog.
                                else {
                                    // 未完了の購入がある場合。
                                    if (PurchaseManager.getInstance().hasIncompletePurchases()) {
                                        // 未完了の購入が復元されたことをユーザーに告げる。
                                        LbInAppPurchaseUtils.showSuspendedPurchaseRestoredMessage(
                                                AddonStoreActivity.this,
                                                mazecRestoredListener);
                                        // 未完了のインアプリ購入の記録を消去する。
                                        PurchaseManager.getInstance().clearIncompletePurchases();
                                    }
                                    else {
                                        // インアプリ購入が復元した事をユーザーに告げる。
                                        LbInAppPurchaseUtils.showRestoredMessage(
                                                AddonStoreActivity.this,
                                                mazecRestoredListener);
                                    }
                                }
                            }
                        },
                        true,
                        true
                );
            }
        });

        // Runs last, once every row exists, because the query callback walks m_productViews.
        getProductPriceAsync();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check if this activity started purchase activity.
        if (requestCode == REQUEST_CODE) {
            // Results under this activity's request code are handed to PurchaseManager and return
            // without reaching the base class; all other codes fall through to super.
            PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 各商品の表記用価格を取得する。
     */
    protected void getProductPriceAsync() {
        // Called on create and again after each successful purchase; each call runs init, whose
        // success callback re-reads prices and refreshes the rows.
        final PurchaseManager manager =  PurchaseManager.getInstance();

        // 購入方法パックの情報を取得
        manager.init(this, new PurchaseManager.QueryInventorySucceededListener() {
            @Override
            public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
                // checkPurchaseMazec runs after each price is cached, so rows are refreshed on
                // every pass; a row whose price is not yet cached gets its price on a later pass.
                for (ProductTitleView productView : m_productViews) {
                    String productId = productView.getProductId();
                    String formattedPrice = manager.getProductFormattedPrice(productId);
                    m_priceDic.put(productId, formattedPrice);
                    checkPurchaseMazec();
                }
            }
        }, true, false);
    }

    /**
     * 購入状態を確認して表示を更新する。
     */
    void checkPurchaseMazec() {
        // Computed before the per-row pass because the two-argument overload reads it; owning the
        // all-languages product marks every row as purchased.
        m_purchased_allLanguages =
                LbInAppPurchaseUtils.isPurchaseProduct(
                        this,
                        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL);
        for (ProductTitleView productView: m_productViews) {
            String productId = productView.getProductId();
            // Only ids accepted by isMazecProduct are refreshed; any other row is left as it is.
            if (LbInAppPurchaseUtils.isMazecProduct(productId))
                checkPurchaseMazec(productId, productView);
        }
    }

    void checkPurchaseMazec(String productId, ProductTitleView productView) {

        // Sanity check.
        if (productView != null && productId != null) {
            // All purchasable products should be shown.
            productView.getSubTitleView().setVisibility(View.VISIBLE);

            // A row counts as owned if its own product is purchased or the all-languages flag is
            // set.
            if(LbInAppPurchaseUtils.isPurchaseProduct(this, productId) || m_purchased_allLanguages) {
                // Owned rows hide the cart icon and buy button and replace the price text with the
                // purchased string.
                productView.getCartIcon().setVisibility(View.GONE);
                productView.getPriceView().setText(
                        RHelper.getResource("string.purchase_purchased"));
                productView.getButtonPurchase().setVisibility(View.GONE);
            }
            else {
                // The buy button is shown even before a price is known; the price text and cart
                // icon are set only once m_priceDic has an entry, otherwise they keep their
                // current state.
                productView.getButtonPurchase().setVisibility(View.VISIBLE);
                String price = m_priceDic.get(productId);

                if(price != null) {
                    productView.getPriceView().setText(price);
                    productView.getPriceView().setVisibility(View.VISIBLE);
                    productView.getCartIcon().setVisibility(View.VISIBLE);
                }
            }
            // Requests a redraw of the row after its subviews change.
            productView.getLayout().invalidate();
        }
    }


    private void onPurchaseBtnClick(final ProductTitleView productView) {
        // 購入方法パックを購入する。
        final String productId = productView.getProductId();
        // purchaseProduct returns an int at once; a value of 1 is treated as already purchased and
        // shows a message, while success is reported later through the listener.
        final int result = PurchaseManager.getInstance().purchaseProduct(productId,
                new PurchaseManager.OnPurchaseSucceededListener() {
                    @Override
                    public void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo purchaseInfo) {
                        // Both the result and purchase info must be present; the product recorded
                        // is the SKU reported in the purchase info, not the id of the clicked row.
                        if (result != null && purchaseInfo != null) {
                            String productId = purchaseInfo.getSku();
                            // Mark the product as purchased.
                            LbInAppPurchaseUtils.purchasedProduct(
                                    AddonStoreActivity.this,
                                    productId);
                            // Get product price for update.
                            getProductPriceAsync();
                            // Show the Dialog of Messages.
                            LbInAppPurchaseUtils.showPurchasedMessage(
                                    AddonStoreActivity.this,
                                    new DialogInterface.OnClickListener() {
                                        // Confirming the message starts a dictionary update check
                                        // with no finish listener, so no row refresh follows it.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NtDownloadManagerForMazecDic dlManager = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
                                            dlManager.dictionaryUpdateCheckOnPurchaseOperation(null);
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {

                                        // Cancelling the message starts the same dictionary check,
                                        // so the check runs whichever way the dialog closes.
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            NtDownloadManagerForMazecDic dlManager = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
                                            dlManager.dictionaryUpdateCheckOnPurchaseOperation(null);
                                        }
                                    }
                            );
                        }
                    }
                },
                AddonStoreActivity.this);
        // Already purchased.
        if (result == 1) {
            LbInAppPurchaseUtils.showAlreadyPurchasedMessage(AddonStoreActivity.this);
        }
    }

    /**
     * Example: with mOldClickTime at 10000, a click at 10600 gives 600 < 1000 and is rejected
     * without moving the stored time; a click at 11000 gives 1000, is accepted and becomes the new
     * reference.
     */
    public static boolean isClickEvent() {
        long now = System.currentTimeMillis();

        if ((now - mOldClickTime) < CLICK_DELAY) {
            return false;
        }

        mOldClickTime = now;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialize runs before getInstance in both lifecycle methods; the activity is registered
        // while in the foreground and cleared to null in onPause.
        CmTaskManager.initialize();
        CmTaskManager.getInstance().setActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        CmTaskManager.initialize();
        CmTaskManager.getInstance().setActivity(null);
    }

}
