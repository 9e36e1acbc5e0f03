/*
 * Downloads a per-product system-information JSON file in the background and keeps part of it in
 * one process-wide instance that static getters read. updateStateAsync checks the network, builds
 * the URL from getCDNServer and the product name, replaces the OkHttp client and starts
 * DownloadTask through executeAsyncTask. The task calls downloadSysInfo, which fetches the body
 * and hands it to connectionDidFinishLoading to rebuild m_infoDic. m_state is the shared progress
 * flag: LOADING while a fetch runs, then LOADED, ERROR or OFFLINE. GetState, GetStringData and
 * GetDictionaryData read the results, and the code that swaps the client or the dictionary
 * synchronizes on the instance.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NtSysInfoManager {
	//フォーマットチェック用
	public static final String CHECK_VERSION_ANDLOCALE_FORMAT = "%s_%s"; //バージョン_ロケール

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every static
	 * call shares one m_state and one m_infoDic.
	 */
	private static NtSysInfoManager s_sharedInstance  = new NtSysInfoManager();

	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
 	//通信 ステータス
 	public class State {
		/**
		 * Values of m_state; OFFLINE is set only when the network check fails, and in that case no
		 * request is made.
		 */
		public static final int LOADING = 0;		/// 通信中.
		public static final int LOADED = 1;			/// 通信終了.
		public static final int ERROR = 2;			/// エラー.
		public static final int OFFLINE = 3;		/// オフライン
 	}

 	/// 通信状態.
 	public int m_state = State.LOADING;

 	/// 情報辞書.
 	protected Map<String, Object> m_infoDic = new LinkedHashMap<String, Object>();

 	/// HTTP通信.
 	protected OkHttpClient m_http = null;	// 簡易版:再接続サポートなし



 	/// JSONファイルURLフォーマット.
 	public static final String URL_FORMAT
 		    = "%ssysinfo_%s.json";

 	/// “プライバシーポリシー”URL辞書キー.
 	public static final String INFODIC_KEY_PRIVACY
 		    = "privacy";
 	public static final String INFODIC_KEY_TOS
	   		 = "tos";
    /// "ガイドムービー”URL辞書キー.
 	public static final String INFODIC_KEY_GUIDEMOVIES
 	= "introduction";
 	public static final String INFODIC_KEY_GUIDEMOVIES_INTRODUCTION
 		    = "guidemovies_introduction";
 	public static final String INFODIC_KEY_ABOUT
    		 = "about";
 	public static final String INFODIC_KEY_ABOUT_CABINET
    		 = "about_cabinet";
 	public static final String INFODIC_KEY_HELP_DCLOGIN
    		 = "help_dclogin";
 	public static final String INFODIC_KEY_SUPPORT
	 		 = "support";
 	/// “マニュアル”URL辞書キー.
 	public static final String INFODIC_KEY_MANUAL
 		    = "manual";
 	/// "お知らせ”URL辞書キー.
 	public static final String INFODIC_KEY_NOTIFY
 		    = "notify";
 	/// GooglePlay同梱パック製品コード用辞書キー
 	public static final String INFODIC_KEY_GOOGLEPLAY_MAZEC2
 		= "googleplay_mazec2";
 	/// ギャラリ用辞書キー
 	public static final String INFODIC_KEY_GALLERY
 		= "gallery";
 	/// 対応デジタルキャビネットロケール用辞書キー
 	public static final String INFODIC_KEY_DC_SUPPORTED_LOCALE
 		= "dc_supported_locale";

 	/// サンプルノートPDFのURL辞書キー.
 	public static final String INFODIC_KEY_SAMPLE_NOTE
 		= "sample_note";

 	/** mazec.dic　辞書キー */
 	public static final String INFODIC_KEY_MAZEC_DIC
 	= "mazec.dic";

 	/** supen　辞書キー */
 	public static final String INFODIC_KEY_SUPEN
 	= "supen";

 	/** JSONパラメータのキー(WebSite.*).部分 */
 	public static final String JSON_KEY_WEBSITE_PRIVACY
 		    = "WebSite.privacy";

 	public static final String JSON_KEY_WEBSITE_SUPPORT
	 		= "WebSite.support";
 	public static final String JSON_KEY_WEBSITE_TOS
 		    = "WebSite.tos";
	public static final String JSON_KEY_WEBSITE_GUIDEMOVIES
		    = "WebSite.introduction";
	public static final String JSON_KEY_WEBSITE_GUIDEMOVIES_INTRODUCTION
		    = "WebSite.guidemovies.introduction";
	public static final String JSON_KEY_WEBSITE_ABOUT
	    	= "WebSite.about";
	public static final String JSON_KEY_WEBSITE_ABOUT_CABINET
			= "WebSite.about_cabinet";
	public static final String JSON_KEY_WEBSITE_HELP_DCLOGIN
			= "WebSite.help_DCLogin";
 	public static final String JSON_KEY_WEBSITE_MANUAL
 		    = "WebSite.manual";
 	public static final String JSON_KEY_WEBSITE_NOTIFY
 		    = "WebSite.notify";
 	public static final String JSON_KEY_WEBSITE_SUPEN
 	    	= "WebSite.supen";

 	public static final String JSON_KEY_GOOGLEPLAY_MAZEC2
 		= "GooglePlay.mazec2";
 	public static final String JSON_KEY_SAMPLE_NOTE
 		= "sample.note";
	public static final String JSON_KEY_DC_SUPPORTED_LOCALE
		= "DigitalCabinet.supported_locale";

 	/// JSONパラメータのキー(*).部分.
 	/// 指定キーがない場合のデフォルト.
 	public static final String JSON_KEY_ALMIGHTY
 		    = "*";

 	/// お知らせのJSONパラメータのキー.
 	public static final String JSON_KEY_WEBSITE_NOTIFY_URL
 		= "url";
 	public static final String JSON_KEY_WEBSITE_NOTIFY_SERIAL
	= "serial";


 	//--------------------------------------------------------------------------
 	// メソッド.
 	//--------------------------------------------------------------------------
 	/**
 	 * プライベートコンストラクタ.
 	 */
 	private NtSysInfoManager() {
 	}

 	/**
 	 * 共有インスタンスの取得.
 	 *
 	 * @return NtSysInfoManagerクラスのインスタンス.
 	 */
 	protected static NtSysInfoManager getInstance() {
 		return s_sharedInstance;
 	}

 	/**
 	 * 状態更新(再試行つき). 再試行しない場合は2回目以降は状態を更新しない
 	 */
 	public static void updateStateAsync( Context context )
 	{
 		// Reloads even when an earlier fetch already reached LOADED.
 		updateStateAsync( context, true );
 	}

 	/**
 	 * 状態更新(再試行つき).
 	 * @param forceReload : 再試行する
 	 */
 	public static void updateStateAsync( Context context, boolean forceReload)
 	{
 		getInstance().updateStateInnerAsync( context, forceReload);
 	}

 	/**
 	 * 状態を取得.
 	 * @return 状態.
 	 */
 	public static int GetState() {
 		return getInstance().m_state;
 	}

 	/**
 	 * キーで指定した文字列のURLを取得.
 	 *
 	 * @return 文字列で取得.もし、辞書にキーの値がセットされていない場合はnullが返却される.
 	 */
 	@SuppressWarnings("deprecation")
 	public static String GetStringData(
 		String	key
 	) {
 		// m_infoDic starts as an empty map and is later replaced by a new map, so before any load
 		// every key yields null.
 		if (getInstance().m_infoDic == null) {
 			return null;
 		}

 		Object obj = getInstance().m_infoDic.get(key);
 		// A map stored under the key, such as the mazec.dic entry, comes back as its toString text
 		// rather than as JSON.
 		return obj != null ? obj.toString() : null;
 	}

 	/**
 	 * キーで指定したDictionaryのURLを取得.
 	 * @return 辞書.
 	 */
 	public static Map<String, Object> GetDictionaryData(
 		String	key
 	) {
 		if (getInstance().m_infoDic == null) {
 			return null;
 		}

 		Object obj = getInstance().m_infoDic.get(key);
 		// A value still held as a JSON string is parsed into a fresh map on every call, and text
 		// that is not a JSON object yields null.
 		if( obj instanceof String ){
 			try {
 				return JSONUtil.createMapFromJson(new JSONObject((String) obj));
 			} catch (JSONException e) {
 				return null;
 			}
 		}
 		// A stored map is returned as the same instance the dictionary holds, and a missing key
 		// returns null.
 		return (Map<String, Object>)obj;
 	}


 	/**
 	 * 通信処理を中断.
 	 * 再接続はサポートしない
 	 */
 	void connectionAbort(
 	) {
 		// Setting m_http to null is what lets the identity check at the end of downloadSysInfo see
 		// that its client is no longer current.
 		if(m_http != null){
 			//ExecutorService 停止
 			m_http.dispatcher().executorService().shutdown();
 			m_http = null;
 		}
 	}

 	/**
 	 * システム情報を非同期的に取得.
 	 *
 	 * @param forceReload : 再試行する
 	 */
 	synchronized void updateStateInnerAsync( Context context, boolean forceReload)
 	{
 	    // When offline, the method stops here with OFFLINE and makes no request, even if
 	    // forceReload is true.
 	    boolean isConnected = LbInAppPurchaseUtils.isNetworkAvailable(context);
 	    if( !isConnected ){
 	    	//オフライン
 	    	m_state = State.OFFLINE;
 	    	return;
 	    }

 	    // 簡易版:読み込み済みなら処理抜け
 	    if (!forceReload) {
 	    	if (m_state ==State.LOADED) {
 	    		CmLog.debug("[NtSysInfoManager] already loaded.");
 	    		return;
 	    	}
 	    }

 	    // 製品名をURLにセットする
 	    String url = String.format(URL_FORMAT, getCDNServer(), AddonStoreUtil.getProductName());
 		CmLog.debug("[NtSysInfoManager] SysInfo URL=" + url);

 		//前回の通信を停止
 		connectionAbort();

 		//新しく立ち上げ直す
 		this.m_http = new OkHttpClient.Builder()
 				.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
 				.readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
 				.build();

 		// Runs on an AsyncTask. m_state stays LOADING until connectionDidFinishLoading runs or the
 		// request fails.
 		m_state = State.LOADING;
 		downloadSysInfoAsync(context, url);
 	}

 	/**
 	 * JSONファイルのレスポンスを解析.
 	 *
 	 * @param jsonStr : レスポンス文字列.
 	 */
 	synchronized void connectionDidFinishLoading(
 		Context context,
 		String jsonStr
 	){
 		// 受信データから辞書を作成
 		try {
 			// 文字列から辞書を構築
 			Object obj = new JSONTokener(jsonStr).nextValue();
 			// A top-level JSON array or scalar fails this cast; the ClassCastException is caught
 			// below and sets ERROR.
 			Map<String, Object> infoDic =JSONUtil.createMapFromJson((JSONObject) obj);

 			// このデータはレスポンスデータ確認で使用
 			CmLog.debug("[NtSysInfoManager]responce============================================================");
 			CmLog.debug(jsonStr);
 			CmLog.debug("=================================================================================");

 			// 情報辞書を作成
 			m_infoDic = new LinkedHashMap<String,Object>();

        	// Only the mazec.dic entry is copied into the new dictionary and every other key in
        	// the response is dropped. An absent or empty entry still ends in LOADED with an empty
        	// dictionary, and a value that is not a map fails the cast.
        	Map<String,?> mazecDic =
        			(Map<String,?>)(infoDic.get(INFODIC_KEY_MAZEC_DIC));
        	// mazec.dic があるなら追加
        	if( mazecDic != null &&
        			mazecDic.size() > 0){
        		m_infoDic.put(INFODIC_KEY_MAZEC_DIC, mazecDic);
        	}

        	// 問題なし
        	m_state = State.LOADED;


 		} catch (Exception e) {
 			CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
 			// If parsing fails before the new map is installed, the previous dictionary stays. A
 			// failure at the mazec.dic cast leaves the new, empty one.
 			m_state = State.ERROR;
 			return;
 		}
 	}

 	/**
 	 * 指定した場所のパラメータを取得.
 	 * まず指定のキーで取得し、取得できない場合は
 	 * Almightyでデフォルトを取得する.
 	 *
 	 * @param os : OSのバージョン
 	 * @param category : 情報カテゴリ
 	 * @param infoKey : 情報名
 	 */
 	@SuppressWarnings("unused")
	void parseDicFromJsonDic(
 		Map<String, Object>	infoDic,
 		String				os,
 		String				category,
 		String				infoKey)
 	{
 		// Looks up infoDic[category][os] and falls back to infoDic[category]["*"]. For example,
 		// with os "5" and only a "*" entry under WebSite.manual, the "*" map is stored under
 		// infoKey. Nothing is stored when the category or both entries are missing or empty, so an
 		// earlier value for infoKey stays.
 		Map<String,String> ret = null;

 		// 指定OSのURLを取得
 		Map<String,?> urls = (Map<String,?>)infoDic.get(category);
 		if( urls != null &&
 				urls.size() > 0){
 			// OS名で指定
 			ret = (Map<String,String>)urls.get(os);
 			// なければAllmighty
 			if( ret == null){
 				ret = (Map<String,String>) urls.get(JSON_KEY_ALMIGHTY);
 			}
 		}

 		if( ret != null &&
 				ret.size() > 0){
 			m_infoDic.put(infoKey, ret);
 		}
 	}

 	/**
	 * AsyncTaskをスレッドプールで実行する.
	 * executeOnExecutorが使えない場合はexecuteで実行する.
	 *
	 * @param task : 実行するタスク
	 * @param url : タスクに渡すURL
	 */
	 @SuppressWarnings("unused")
	public static void executeAsyncTask( AsyncTask task, String url){
		 try{
			 // Reflection looks up executeOnExecutor and THREAD_POOL_EXECUTOR at run time, so the
			 // code still runs where they are absent by falling back to execute below.
			 Method[] methods = AsyncTask.class.getMethods();

			 // getField throws NoSuchFieldException rather than returning null, and that exception
			 // skips to the plain execute call.
			 Field field = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
			 Object obj = null;
			 Executor param = null;

			 if( field != null ){
				 // THREAD_POOL_EXECUTOR is static, so Field.get ignores the task argument.
				 obj = field.get(task);
			 }

			 if (obj != null && obj instanceof Executor){
				 param = (Executor)obj;
			 }

			 for (int i = 0; i < methods.length; i++) {
				 if (methods[i].getName().equals("executeOnExecutor")) {
					 // The url is wrapped in a String array because Method.invoke takes the Params
					 // varargs parameter as a single array argument.
					 methods[i].invoke(task, param, new String[]{url});
					 return;
				 }
			 }
		 }catch( NoSuchFieldException e){
		 }catch( Exception e){
			 // Any other reflection or invoke failure is logged, and execute is not tried.
			 CmLog.error(e);
			 return;
		 }

		 try {
			 // Reached when the field is missing or no executeOnExecutor method is found.
			 task.execute( new String[]{url});
			 return;
		 } catch(Exception e) {
			 CmLog.error(e);
		 }
	 }

	 /**
	 * システム情報を取得
	 * @param A_url : 取得先URL
	 * @return 状態.
	 */
	protected int downloadSysInfo(Context A_context,final  String A_url) {

		// Runs on the AsyncTask's background thread and blocks there for the whole request.
		Request request = new Request.Builder()
				.url(A_url)
				.get()
				.build();

		// リクエスト送信
		final OkHttpClient http = m_http;
		Response response = null;
		try {
			// The call uses the local copy taken above, which is also the client compared with
			// m_http at the end, even if a newer update replaces the field meanwhile.
			response = http.newCall(request).execute();
		} catch (IOException e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask");
		} catch (Exception e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask");
		}

		//取得
		String ret = null;

		//通信確認
		if( response == null ||
			response.code() >=400){
			//400台以上はエラー
			CmLog.debug("[NtSysInfoManager] Not SuccessStatusCode...");
			// A failed call leaves response null, and 4xx or 5xx replies are closed unread. Both
			// cases return ERROR without touching m_infoDic.
			if( response != null ) response.close();
			return State.ERROR;	//エラー
		}

		// Stays ERROR unless the whole body is read.
		int result = State.ERROR;

		//読み込み
		InputStream is = null;
		try {
			is = response.body().byteStream();

			// InputStreamReader decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			// readLine drops line breaks, so the JSON is passed on as one joined line.
			while(( line = br.readLine()) != null) {
				sb.append(line);
			}

			ret = sb.toString();
			result = State.LOADED;
		}catch( Exception e  ){
			CmLog.error(e,"[NtSysInfoManager] Request FAILED!!");
		}finally{
			if( is!=null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		if( ret !=null ){
			// Parsing runs on this background thread. A parse failure sets m_state to ERROR even
			// though result still returns LOADED.
			connectionDidFinishLoading( A_context, ret);
		}

		// The client is discarded after every download unless a newer update replaced it. The next
		// update builds a new one.
		synchronized (this) {
			// Synchronized with updateStateInnerAsync, so the compare and the abort cannot
			// interleave with a client swap.
			if( m_http == http ) connectionAbort();
		}

		// DownloadTask sets m_state to ERROR from this value.
		return result;
 	}

	/**
	 * システム情報を非同期的に取得.
	 *
	 * @param A_url : 取得先URL
	 */
	protected void downloadSysInfoAsync(Context A_context, final String A_url) {
		// A local class that calls back into this manager. It defines no onPostExecute, so nothing
		// from it runs on the UI thread.
		class DownloadTask extends AsyncTask<String, Void, Integer> {
			Context m_context;

			public  DownloadTask(Context context) {
				m_context = context;
			}

			@Override protected Integer doInBackground(String... args) {
				// args[0] is the url passed in by executeAsyncTask.
				int result = downloadSysInfo(m_context, args[0]);
				// A failed request ends the LOADING state, so a caller polling GetState() stops waiting.
				if (result == State.ERROR) {
					m_state = State.ERROR;
				}
				return result;
			}
		}

		executeAsyncTask(
				new DownloadTask(A_context),
				A_url
		);
	}

 	// ---------------------------------------------------------------------------------------------
	// アプリケーションバージョン取得系
	// ---------------------------------------------------------------------------------------------
	public static String getProductVersionToMinor( Context context ){
		String version = getProductVersion(context);
		// Cuts at the second period, or at the first if there is only one: 2.3.1 gives 2.3, 2.3
		// gives 2, and 2 stays 2.
		int firstPeriod = version.indexOf(".");
		int idx = firstPeriod;
		if( firstPeriod != -1 ){
			idx = version.indexOf(".", firstPeriod+1);
			if( idx == -1 ) idx = firstPeriod;
		}
		if( idx != -1 ){
			version = version.substring(0, idx);
		}
		return version;
	}

	public static String getProductVersion( Context context ){
		// Returns null for a null context or when the package cannot be found.
		if( context == null ) return null;
		String version = null;
		String packegeName = context.getApplicationContext().getPackageName();
		PackageManager pm = context.getApplicationContext().getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	private static String getStringFromAssets(Context context,String filename)  throws IOException
    {
        InputStream in   = context.getAssets().open(filename);

        // Sizes the buffer from available() and decodes the bytes with the platform default
        // charset.
        int    size = in.available();
        byte[] buf  = new byte[size];
        in.read(buf);
        in.close();
        String str  = new String(buf);
        return str;
    }

	/**
	 * Base URL, the system property mazec.cdn.server or the vendor's server. It must keep its
	 * trailing slash for URL_FORMAT.
	 */
	public static String getCDNServer() {
		String cdnUrl = System.getProperty("mazec.cdn.server", "https://downloads.example/");

        return cdnUrl;
	}
}
