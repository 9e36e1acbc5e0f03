/*
 * Constants shared by the store and library code: numeric codes for content types, file-type and
 * index-name strings, display and history limits, servlet paths with query formats, and the key
 * strings used both in server JSON and in the local page and product maps. Three enums give the
 * download mode, the stages of loading a store page, and the library page kinds with an int
 * mapping. The only logic is in LbPageType, whose ints are its ordinals. LbDownloadUtil takes its
 * HTTP timeout from here.
 */
package com.zenvitec.mazec.purchase;

public class LbConstants
{
	/**
	 * Plain numeric codes; the values are not consecutive, so don't derive one from another.
	 */
	public static final int STORE_CONTENT_TYPE_ITEM		= 1;
	public static final int STORE_CONTENT_TYPE_SHEET	= 2;
	public static final int STORE_CONTENT_TYPE_NOTE		= 16;

	public static final String LIBRARY_CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";	// タイプ：シートテンプレート
	public static final String LIBRARY_CONTENTS_FILE_TYPE_ITEM			= "item";			// タイプ：アイテム
	public static final String LIBRARY_CONTENTS_FILE_TYPE_INDEX			= "index";			// タイプ：インデックス
	public static final String LIBRARY_CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE = "documenttemplate";// タイプ：ドキュメントテンプレート

	public static final String LIBRARY_INDEX_SYSTEM		= "index_system";
	public static final String LIBRARY_INDEX_BOOKMARK	= "index_bookmark";
	public static final String LIBRARY_INDEX_DOWNLOAD	= "index_download";
	public static final String LIBRARY_INDEX_USER		= "index_user";

	/**
	 * Integer.MAX_VALUE leaves the number shown at once effectively unbounded.
	 */
	public static final int LIBRARY_NOTE_MAX_DISP_COUNT		= Integer.MAX_VALUE;			// 一度に表示する最大数（ノート）
	public static final int LIBRARY_SHEET_MAX_DISP_COUNT	= Integer.MAX_VALUE;			// 一度に表示する最大数（シート）
	public static final int LIBRARY_ITEM_MAX_DISP_COUNT		= Integer.MAX_VALUE;			// 一度に表示する最大数（アイテム）

	/**
	 * Notes and sheets keep up to 12 history entries, items up to 30.
	 */
	public static final int LIBRARY_NOTE_MAX_HISTORY_COUNT		= 12;// 最大履歴数（ノート）
	public static final int LIBRARY_SHEET_MAX_HISTORY_COUNT	= 12;// 最大履歴数（シート）
	public static final int LIBRARY_ITEM_MAX_HISTORY_COUNT	= 30;// 最大履歴数（アイテム）

	public enum DownloadMode
	{
		Purchase,//正式購入
		Trial,//体験版ダウンロード
		Download,//購入済み製品ダウンロード

		//サーバからの「状態通知」ではなくローカルの判定
		AlreadyPurchased//既に購入済みのため、実際にはサーバーへのダウンロード処理を行わない。
	}

	//売り場の状態
	public enum StorePageStatus
	{
		/**
		 * Adding a constant anywhere but the end shifts the ordinal of every later one, and
		 * INDEX_DATA_COMPLETED is declared last, after the failure states, so ordinal order is not
		 * the order of the stages.
		 */
		SERVER_MAINTENANCE_CHECKING,	//Maintenanceチェック中
		INDEX_DATA_REQUESTING,			//Index取得中
		PAGE_DATA_REQUESTING,			//商品情報取得中
		PAGE_DATA_COMPLETED,			//商品情報取得完了
		PAGE_DATA_NOTHING,				//Indexにデータがなかった場合
		INDEX_REQUEST_FAILED,			//Index取得に失敗した場合
		PAGE_REQUEST_FAILED,			//商品情報取得に失敗した場合
		SERVER_MAINTENANCE,				//Maintenance中
		INDEX_DATA_COMPLETED,			//Index取得済み
	}

	public enum LbPageType
	{
		/**
		 * The numbers in these comments are the ordinals, so reordering or inserting constants
		 * changes the int each one maps to.
		 */
		LbPageType_HISTORY,			// 0:履歴
		LbPageType_BOOKMARK,		// 1:ブックマーク
		LbPageType_USER,			// 2:ユーザー
		LbPageType_SYSTEM,			// 3:システム
		LbPageType_DOWNLOAD,		// 4:ダウンロード
		LbPageType_STORE,			// 5:ストア
		/**
		 * MAX has ordinal 6, EXTENSION 7 and UNKNOWN 8.
		 */
		LbPageType_MAX,
		LbPageType_EXTENSION,
		LbPageType_UNKNOWN;

		/**
		 * Returns the ordinal, the inverse of valueOf(int) below.
		 */
		public int intValue() {
			return this.ordinal();
		}

		// 範囲外の値は LbPageType_UNKNOWN
		public static LbPageType valueOf(int i) {
			if (i >= 0 && i < MAP.length) {
				return MAP[i];
			}
			return LbPageType_UNKNOWN;
		}

		/**
		 * Enum constants are created before this static field, so values() is complete here.
		 */
		private static final LbPageType[] MAP = values();
	};

	public static final String INTENT_NAME_SHOWMSG = "com.zenvitec.mazecenshowmsg";

	public static final String URL_STORE = "store" ;
	public static final String URL_MMJEDITOR2 = "/mmjeditor2" ;

	//Login
	public static final String SERVLET_LOGIN			= "/Login";
	/**
	 * Query suffixes such as this one begin with "?", while PARAM_POST begins with "&" so it can
	 * follow them.
	 */
	public static final String PARAM_LOGIN				= "?id=guest&pass=";
	public static final String PARAM_LOGIN_PASSWORD		= "";
	public static final String SERVLET_POSTRECEIPT		= "/PostReceipt";
	public static final String SERVLET_PURCHASE			= "/Purchase";
	public static final String PARAM_POSTRECEIPT		= "?storeId=%s";
	/**
	 * 60 * 1000 = 60000 ms; LbDownloadUtil uses it for both the connect and read timeouts.
	 */
	public static final long TIMEOUT_INTERVAL 			= 60 * 1000;//60秒
	public static final String PARAM_KEY_LOGINKEY = "key";

	//GetAllPages
	public static final String SERVLET_GETALLPAGES = "/GetAllPages";
	/**
	 * Format string taking an int, e.g. String.format(PARAM_GETALLPAGES, 3) gives "?pageType=3".
	 */
	public static final String PARAM_GETALLPAGES = "?pageType=%d";
	public static final String JSON_KEY_GETALLPAGES_PAGE_ID = "pageID";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TYPE = "pageType";
	public static final String JSON_KEY_GETALLPAGES_PAGE_TITLE = "pageTitle";
	public static final String JSON_KEY_GETALLPAGES_PAGE_FORMAT = "pageFormat";
	public static final String JSON_KEY_GETALLPAGES_PAGES = "pages";
	public static final String JSON_KEY_GETALLPAGES_PAGE_URL = "pageURL";

	public static final String VALID_RESPONSE_VERSION = "1.0";
	public static final String VALID_SOTORE_ID = "GooglePlay";

	//データ辞書(g_pageDic)
	public static final String PAGEDIC_KEY_TYPE = "type";
	public static final String PAGEDIC_KEY_STORE_PAGE_ID = "g_pageId";
	public static final String PAGEDIC_KEY_STORE_PAGE_TITLE = "g_pageTitle";
	public static final String PAGEDIC_KEY_STORE_PAGE_FORMAT = "g_pageFormat";
	public static final String PAGEDIC_KEY_STORE_PRODUCTSARRAY = "g_productsArray";
	public static final String PAGEDIC_KEY_STORE_PAGE_URL = "g_pageURL";
	public static final String PAGEDIC_KEY_STORE_STATUS = "g_pageStatus";//Local
	/**
	 * Same string as PRODUCTDIC_KEY_URL and JSON_KEY_GETPAGE_PART_PRODUCTURL, so in one map these
	 * keys address the same entry.
	 */
	public static final String PAGEDIC_KEY_PRODUCTURL = "productURL";
	public static final String JSON_KEY_RESULT = "result";
	public static final String JSON_KEY_MESSAGE = "message";
	public static final String JSON_KEY_VERSION = "version";


	//product辞書
	public static final String PRODUCTDIC_KEY_ID = "p_id";
	public static final String PRODUCTDIC_KEY_TITLE = "p_title";
	public static final String PRODUCTDIC_KEY_COMMENT = "p_comment";
	public static final String PRODUCTDIC_KEY_ISFREE = "p_isFree";
	public static final String PRODUCTDIC_KEY_CREATORID = "p_creatorID";
	public static final String PRODUCTDIC_KEY_CREATORNAME = "p_creatorName";
	public static final String PRODUCTDIC_KEY_URL = "productURL";
	public static final String PRODUCTDIC_KEY_PARTSARRAY = "p_partsArray";
	public static final String PRODUCTDIC_KEY_ITEMID = "p_itemId";
	//アイテム情報
	public static final String PRODUCTDIC_KEY_TEMP_CARTLABEL = "tmp_cartLabel";	// ワーク：カートラベル
	public static final String PRODUCTDIC_KEY_TEMP_CARTICON = "tmp_cartIcon";		// ワーク：カートアイコン名

	//p_partsキーの辞書プロパティ
	public static final String PARTDIC_KEY_TYPE = "type";
	public static final String PARTDIC_KEY_TITLE = "title";
	public static final String PARTDIC_KEY_ENTITYID = "entityId";
	public static final String PARTDIC_KEY_LINKJUMP_TYPE = "linkjump_type";
	public static final String PARTDIC_KEY_LINKJUMP_TITLE = "jump_title";
	public static final String PARTDIC_KEY_LINKJUMP_LINKOBJ = "jump_linkobj";
	public static final String PARTDIC_KEY_IMAGEPATH = "imagePath";
	public static final String PARTDIC_KEY_ISTRIAL = "isTrial";
	public static final String PARTDIC_KEY_UNCOMPATIBLE = "unCompatible";

	/**
	 * Keys read from the page response; the product URL arrives as "p_URL" but is stored under
	 * "productURL".
	 */
	public static final String JSON_KEY_GETPAGE_PRODUCTS = "products";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ID = "p_id";
	public static final String JSON_KEY_GETPAGE_PRODUCT_TITLE = "p_title";
	public static final String JSON_KEY_GETPAGE_PRODUCT_URL = "p_URL";
	public static final String JSON_KEY_GETPAGE_PRODUCT_MARKET = "p_market";
	public static final String JSON_KEY_GETPAGE_MARKET_STORE_ID = "m_storeID";
	public static final String JSON_KEY_GETPAGE_MARKET_ITEM_ID = "m_itemID";
	public static final String JSON_KEY_GETPAGE_PRODUCT_PARTS = "p_parts";
	public static final String JSON_KEY_GETPAGE_PART_ENTITYID = "entityId";
	public static final String JSON_KEY_GETPAGE_PART_TITLE = "title";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORID = "p_creatorId";
	public static final String JSON_KEY_GETPAGE_PRODUCT_CREATORNAME = "p_creatorName";
	public static final String JSON_KEY_GETPAGE_PART_THUMBNAILURL = "thumbnailURL";
	public static final String JSON_KEY_GETPAGE_PART_PRODUCTURL = "productURL";
	public static final String JSON_KEY_GETPAGE_PRODUCT_COMMENT = "p_comment";
	public static final String JSON_KEY_GETPAGE_PRODUCT_ISFREE = "p_isFree";

	public static final String PRODUCT_INDEX_FILE_NAME = "index.dat";

	/**
	 * Eleven %s placeholders, from product to resolution, so String.format needs eleven arguments
	 * in this order, or it throws MissingFormatArgumentException.
	 */
	public static final String PARAM_POST = "&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s";
	public static final String PARAM_KEY_PRODUCT_IDS = "productIds";

	public static final String PARAM_KEY_PRODUCT_ID = "productId";

	public static final String PARAM_KEY_RECEIPT = "receipt";

	/**
	 * Keys of the product-info JSON; part title and id use the same strings as the page response
	 * part keys.
	 */
	public static final String JSON_KEY_PROCUCTINFO_ID = "p_id";
	public static final String JSON_KEY_PROCUCTINFO_PARTS = "p_parts";
	public static final String JSON_KEY_PROCUCTINFO_PART_FILE = "partFile";
	public static final String JSON_KEY_PROCUCTINFO_PART_TITLE = "title";
	public static final String JSON_KEY_PROCUCTINFO_PART_ID = "entityId";
	public static final String JSON_KEY_PROCUCTINFO_PART_CREATEDATE = "createDate";
	public static final String JSON_KEY_PROCUCTINFO_PART_UPDATEDATE = "updateDate";
	public static final String JSON_VALUE_PROCUCTINFO_PART_TITLE_ALMIGHTY = "*";
}
