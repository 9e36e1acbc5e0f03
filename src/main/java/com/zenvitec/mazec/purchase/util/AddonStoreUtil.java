/*
 * Supplies the fixed product name and bundle ID strings used for the add-on store; the dialog
 * helpers accept a title, message and click listener, but their bodies do nothing when called.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.DialogInterface;

/**
 * アドオンストア
 * Addon Store関連の処理をまとめたUtilityクラス
 */
public class AddonStoreUtil {


    public static void showAddonStoreDialog() {
    }

    // returns product name.
    public static String getProductName() {
        return "Android-Mazec-E-P";
    }

    // returns bundle ID.
    public static String getBundleID() {
        return "com.zenvitec.noteanytime";
    }

    public static void showConfirmMsg(String title, String message, DialogInterface.OnClickListener listener) {
    }

    public static void selectDialog(String title, String message, String firstLabel, String secondLabel, DialogInterface.OnClickListener listener, boolean enableCancel) {
    }

}
