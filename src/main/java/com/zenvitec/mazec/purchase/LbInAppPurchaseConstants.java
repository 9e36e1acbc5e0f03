package com.zenvitec.mazec.purchase;

/**
 * In-app product ids of the language add-ons. Each id is also the key of the purchase flag
 * "PurchaseProduct:" + id in LbInAppPurchaseUtils.getSharedPreferences(); zh_CN and zh_TW share
 * the ZH pack.
 */
public class LbInAppPurchaseConstants {
	public static final String PRODUCTID_MAZEC_ADDON_ALL	= "mazec_addon_all";
	public static final String PRODUCTID_MAZEC_ADDON_JA		= "mazec_addon_ja";
	public static final String PRODUCTID_MAZEC_ADDON_EN		= "mazec_addon_en";
	public static final String PRODUCTID_MAZEC_ADDON_DE		= "mazec_addon_de";
	public static final String PRODUCTID_MAZEC_ADDON_ES		= "mazec_addon_es";
	public static final String PRODUCTID_MAZEC_ADDON_FR		= "mazec_addon_fr";
	public static final String PRODUCTID_MAZEC_ADDON_IT		= "mazec_addon_it";
	public static final String PRODUCTID_MAZEC_ADDON_KO		= "mazec_addon_ko";
	public static final String PRODUCTID_MAZEC_ADDON_NL		= "mazec_addon_nl";
	public static final String PRODUCTID_MAZEC_ADDON_PL		= "mazec_addon_pl";
	public static final String PRODUCTID_MAZEC_ADDON_PT		= "mazec_addon_pt";
	public static final String PRODUCTID_MAZEC_ADDON_RU		= "mazec_addon_ru";
	public static final String PRODUCTID_MAZEC_ADDON_ZH		= "mazec_addon_zh";
}
