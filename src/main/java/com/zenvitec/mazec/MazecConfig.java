/*
 * Central configuration for the input method: fixed strings used as keys, prefixes, file names and
 * intervals, plus static helpers that resolve per-language files under the app's private storage
 * and decide which language features apply. Language gating is consistent: user words are
 * available for ja_JP and en_US, while segmentation markers and recognition learning are available
 * only for ja_JP. Two recognition-learning limits and a debug flag are process-wide mutable static
 * state, and the language argument only decides whether a getter or setter touches them. The
 * device tag method reads the model, the OS release and the display size.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Mazecの各種設定を集めたクラス。
 */
public class MazecConfig 
{
	static public final String	PACKAGE_NAME				= "com.zenvitec.mazec";
	static public final String  PREF_CLASS_NAME				= "com.zenvitec.mazec.MazecPreferenceActivity";
	static public final String  CLASS_MUSH_PROXY_ACTIVITY	= "com.zenvitec.mazec.MushProxyActivity";
	public static final String ADDON_STORE_ACTIVITY_CLASS_NAME = PACKAGE_NAME + ".AddonStoreActivity";

	public static final String	APP_PACKAGE_NAME			= "com.zenvitec.mazecen";
	public static final String	TRIAL_APP_PACKAGE_NAME		= "";
	public static final String	BETA_APP_PACKAGE_NAME		= "";
	public static final String  SEVENNOTES_APP_PACKAGE_NAME = "com.velrelor.sevennotesproducten";

	/**
	 * Each string value is the lookup key itself, so editing a value, not the constant's name,
	 * changes which stored entry is read.
	 */
	static public final String	PREF_KEY_INPUT_MODE						= "input_mode";
	static public final String	PREF_KEY_SELECTED_FILTERS				= "selected_filters";
	static public final String	PREF_KEY_SELECTED_COLOR					= "selected_color";
	static public final String	PREF_KEY_SELECTED_LWT					= "selected_lwt";

	static public final String	PREF_KEY_INPUT_LANGUAGE					= "input_language";


	// 筆記スタイルなど
	static public final String	PREF_KEY_USE_BUTTON_TYPE				= "use_button_type";
	static public final String	PREF_KEY_IS_BASELINE_UP					= "is_baseline_up";
	static public final String	PREF_KEY_IS_DISP_FILTER_LIST			= "is_disp_filter_list";
	static public final String	PREF_KEY_IS_DISP_COLOR_LIST				= "is_disp_color_list";
	static public final String	PREF_KEY_IS_DISP_WIDTH_LIST				= "is_disp_width_list";
	static public final String	PREF_KEY_IS_HIGHER_HW_PANEL				= "is_higher_hw_panel";
	static public final String	PREF_KEY_FULLSCREEN_ENABLED				= "fullscreen_enabled";
	static public final String	PREF_KEY_AUTO_COMMIT_STROKE_ENABLED		= "auto_commit_enabled";
	static public final String	PREF_KEY_AUTO_COMMIT_STROKE_DELAY		= "auto_commit_delay";
	static public final String	PREF_KEY_AUTO_SCROLL_ENABLED			= "auto_scroll_enabled";
	static public final String	PREF_KEY_AUTO_SCROLL_DELAY				= "auto_scroll_delay";
	static public final String	PREF_KEY_AUTO_SCROLL_AREA_WIDTH			= "auto_scroll_area_width";
	static public final String	PREF_KEY_LEARN_CONVERSION_ENABLED		= "learn_conversion_enabled";
	static public final String	PREF_KEY_LEARN_RECOGNITION_ENABLED		= "learn_recognition_enabled";
	static public final String	PREF_KEY_INPUT_MODE_IN_REEDIT			= "input_mode_in_reedit";
	static public final String	PREF_KEY_IS_SHOW_ADVERTISEMENT			= "is_show_advertisement";
	static public final String	PREF_KEY_WORDSPACING_COEF				= "wordspacing_coef";
	static public final String	PREF_KEY_MAZEC_SETTING_PASSWORD			= "mazec_setting_password";
	static public final String  PREF_KEY_MAZEC_ENABLE_LEARNING          = "is_auto_learning_enabled";
	static public final String  PREF_KEY_MAZEC_ENABLE_PREV_NEXT_KEYS    = "is_prev_next_keys_enabled";
    static public final String	PREF_KEY_UPDATE_QUERY_DATE				= "last_update_query_date";
    static public final String	PREF_KEY_UPDATE_QUERY_VERSION_CODE		= "last_update_query_version_code";	
	static public final String	PREF_KEY_MAZEC_HEIGHT_RANK				= "mazec_height_rank";
	static public final String	PREF_KEY_LAST_NOTIFICATION_CHECK_TIME	= "last_notifed_datetime";
	static public final String	PREF_KEY_LAST_NOTIFICATION_CHECK_ID		= "last_notified_msg_id";
	static public final String	PREF_KEY_SHOW_CNV_CANDIDATES			= "show_cnv_candidates";
	
	public static final String DEV_RESTORE_PRODUCTS_PREFIX         = "DevRestoreProducts:";
	public static final String DEV_AUTO_RESTORE_PRODUCTS           = "DevAutoRestore";
	
	public static final String PURCHASE_PRODUCT_PREFIX             = "PurchaseProduct:";
	public static final String SYNC_PURCHASE_PRODUCT_PREFIX        = "SyncPurchaseProduct:";
	public static final String UPDATE_DIC_PREFIX                   = "UpdateDic:";	
	
    // getInstallFile()で使うファイル名
    public static final String INSTALL_FILE_NAME                   = ".install";
    
	// 日付フォーマット
	public static final String UPDATE_QUERY_DATE_FORMAT			   = "yyyy/MM/dd HH:mm:ss Z";
    public static final String UPDATE_CHECKED_DATE                 = "UpdateCheckedDate";
    public static final String UPDATE_CHECKED_DATE_FORMAT          = "yyyy/MM/dd HH:mm:ss Z";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int before widening to long.
     */
    public static final long   UPDATE_CHECK_INTERVAL_IN_MSEC       = 1000 * 60 * 60 * 24; // 1日ごと
    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 ms.
     */
    public static final long   UPDATE_QUERY_INTERVAL_IN_MSEC       = 1000 * 60 * 60 * 6;  // 6時間ごと

	// Google PlayのアプリのURL
	public static final String URI_PRODUCT_ON_GOOGLE_PLAY         = "market://details?id=" + APP_PACKAGE_NAME;
	
	/** このフラグが有効なときに詳細なデバッグ情報をログにも落とす */
	static public final boolean	DEBUG							= false;
	
	/** このフラグが有効なときに情報表示系のログを落とす */
	static public final boolean	INFO								= DEBUG;
	
	/** このフラグが有効なときに筆記入力の詳細なデバッグ情報をログにも落とす */
	static public final boolean	STROKE_DEBUG					= DEBUG;
	
	// 変換用ユーザー辞書のファイル名
	public static final String		CONVERT_USR_DIC_JAJP				= "writableJAJP.dic";
	public static final String		CONVERT_USR_DIC_EN					= "writableEN.dic"; 
	
	// デフォルト言語
	static public final String  	DEFAULT_LANG = "en_US";

	
	/**
	 * インストールファイルを返す。
	 */
	static public File getInstallFile(Context context){
		// getFileStreamPath only builds a path inside the app's files directory; the file itself
		// may not exist yet.
		return context.getFileStreamPath(INSTALL_FILE_NAME);
		
	}
	
	static public File getLanguageBaseDirectory(Context context)
	{
		// Context.getDir creates the private directory if it is missing, so callers get an
		// existing directory.
		return context.getDir("lang", Context.MODE_PRIVATE);
	}
	
	static public String getConvertUserDictionaryFileName(Context context, String language)
	{
			// Only ja_JP and en_US map to file names; any other language yields null, and a null
			// language throws NullPointerException at equals.
			if (language.equals("ja_JP")) {
				return CONVERT_USR_DIC_JAJP;
			} else if (language.equals("en_US")) {
				return CONVERT_USR_DIC_EN;
			} else {
				return null;
			}
	}
	
	static public File getConvertUserDictionary(Context context, String language)
	{
		String	filename;
		File	file;
		
		filename = getConvertUserDictionaryFileName(context, language);
		// Languages without a user dictionary propagate as null rather than an exception.
		if (filename==null) {
			return null;
		}
		
		// The dictionary lives in the app's databases directory, not the files directory used by
		// getInstallFile.
		file = context.getDatabasePath(filename);
		return file;
	}
	
	static public File getDatabasesDir(Context context)
	{
		File file;
		// The databases directory is found indirectly, as the parent of the DEFAULT_LANG user
		// dictionary path.
		file = getConvertUserDictionary(context, DEFAULT_LANG);
		if (file!=null) {
			return file.getParentFile();
		}
		return null;
	}
	
	public static boolean isUserWordAvailable(String language)
	{
		if (language==null) {
			return false;
		}
		// Same two languages that getConvertUserDictionaryFileName maps to files, but null is
		// handled here and returns false.
		return (language.equals("ja_JP") || language.equals("en_US"));
	}

	public static boolean isSegmentationMarkerAvailable(String language)
	{
		// Null-safe: a null language returns false instead of throwing.
		return (language!=null && language.equals("ja_JP"));
	}
	
	// recognition debug
	static private boolean bDebugShowRecognitionSegmentationPoints = false;
	/**
	 * Process-wide static flag; it is not persisted and starts false on every launch.
	 */
	static public void setDebugShowRecognitionSegmentationPoints(boolean b)
	{
		bDebugShowRecognitionSegmentationPoints = b;
	}
	static public boolean getDebugShowRecognitionSegmentationPoints()
	{
		return bDebugShowRecognitionSegmentationPoints;
	}
	
	/**
	 * 	認識学習用のA01のDeviceTagを取得します
	 */
    static public String getRecogLearningDeviceTag(Context context)  {
    	
    	// Single-letter tags placed before each value; fields are concatenated with no separator
    	// between them.
    	String MAZEC_RECOGLEARN_A01_PREFIX = "A01";
    	String MAZEC_RECOGLEARN_A01_LOCALE = "N";
    	String MAZEC_RECOGLEARN_A01_OSVERSION = "V";
    	String MAZEC_RECOGLEARN_A01_REALRESOLUSION = "R";
    	String MAZEC_RECOGLEARN_A01_SCREENSIZE = "S";
    	
    	String model = android.os.Build.MODEL;
    	String os_version = android.os.Build.VERSION.RELEASE;
    	
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	Display display = wm.getDefaultDisplay();
    	
    	// 解像度の幅と高さ。回転したときに入れ替えが考えられるので、間違えずに。
		int real_resolution_width  = display.getWidth();
		int real_resolution_hight  = display.getHeight();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dpi = metrics.density;	
		// Converts pixels to density-independent units by dividing by the density and truncating,
		// e.g. 1920 px at density 3.0 gives 640.
		int screen_hight = (int)((float)real_resolution_hight/dpi);
		int screen_width = (int)((float)real_resolution_width/dpi);
		
		StringBuffer sb = new StringBuffer();
		sb.append(MAZEC_RECOGLEARN_A01_PREFIX);
		// Only the model value is wrapped in double quotes.
		sb.append(MAZEC_RECOGLEARN_A01_LOCALE + ":\"" + model + "\"");
		sb.append(MAZEC_RECOGLEARN_A01_OSVERSION + ":" + os_version);
		// Height is written before width, e.g. a 1080x1920 portrait display gives R:1920x1080 and,
		// at density 3.0, S:640x360, making a tag like A01N:"model"V:releaseR:1920x1080S:640x360.
		sb.append(String.format(MAZEC_RECOGLEARN_A01_REALRESOLUSION + ":%dx%d", real_resolution_hight, real_resolution_width));
		sb.append(String.format(MAZEC_RECOGLEARN_A01_SCREENSIZE + ":%dx%d", screen_hight, screen_width));
    	
    	return sb.toString();
    }
    
    /**
     * Locales for which recognition learning is offered; every recognition-learning getter and
     * setter is gated through this list.
     */
    public static String[] RECOG_LEARN_ENABLE_LOCALES = {"ja_JP"};
    
    public static boolean isRecognitionLearningAvailable(String language) {
        String[] locales = RECOG_LEARN_ENABLE_LOCALES;
        for(String locale: locales) {
            // A null language never matches, so the method returns false for null.
            if(language!=null && language.equals(locale)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * True as soon as any element qualifies; a null or empty list gives false.
	 */
	public static boolean isRecognitionLearningAvailable(List<String> languages)
	{
		boolean result = false;
		if(languages != null){
			for(String lang : languages) {
				if (isRecognitionLearningAvailable(lang)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps qualifying languages in input order, duplicates included; returns an empty list, never
	 * null, for null input.
	 */
	public static List<String> GetRecognitionLearningAvailableLanguages(List<String> languages) {
		List<String> result = new ArrayList<String>();
		if(languages != null){
			for(String lang : languages) {
				if (isRecognitionLearningAvailable(lang)) {
					result.add(lang);
				}
			}
		}
		return result;
	}
	
	private static String getRecognitionImplicitLearningDictionaryFilename(String language)
	{
		// Called with the caller's language unchanged, so a null language throws here rather than
		// returning null.
		if (language.equals("ja_JP")) return RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP;
		return null;
	}

	private static String getRecognitionExplicitLearningDictionaryFilename(String language)
	{
		if (language.equals("ja_JP")) return RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP;
		return null;
	}

	public static File getRecognitionImplicitLearningDictionary(Context context, String language)
	{
		String filename;
		filename = getRecognitionImplicitLearningDictionaryFilename(language);
		if (filename==null) return null;
		// The learning dictionaries sit in the files directory, unlike the user conversion
		// dictionaries in the databases directory.
		return context.getFileStreamPath(filename);
	}

	public static File getRecognitionExplicitLearningDictionary(Context context, String language)
	{
		String filename;
		filename = getRecognitionExplicitLearningDictionaryFilename(language);
		if (filename==null) return null;
		return context.getFileStreamPath(filename);
	}
	
	/**
	 * The defaults declared further down are compile-time constants, so these fields start at 800
	 * and 200, not 0; the qualified name allows referring to them before their declaration.
	 */
	static private int _recognitionImplicitLearningLimit = MazecConfig.RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
	static private int _recognitionExplicitLearningLimit = MazecConfig.RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;

	static public int getRecognitionImplicitLearningLimit(String language) {
		// One value is shared by all learning languages; for any other language 0 is reported
		// regardless of the stored value.
		if (!isRecognitionLearningAvailable(language)) return 0;
		return _recognitionImplicitLearningLimit;
	}
	
	/**
	 * Resets the shared value, which affects every learning language, not just the one passed in.
	 */
	static public void resetRecognitionImplicitLearningLimit(String language) {
		if (!isRecognitionLearningAvailable(language)) return;
		_recognitionImplicitLearningLimit = MazecConfig.RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
	}
	
	/**
	 * No range check: any int, including negative values, is stored as given.
	 */
	static public void setRecognitionImplicitLearningLimit(String language, int limit) {
		if (!isRecognitionLearningAvailable(language)) return;
		_recognitionImplicitLearningLimit = limit;
	}
	
	static public boolean isRecognitionImplicitLearningEnabled(String language) {
		if (!isRecognitionLearningAvailable(language)) return false;
		// Enabled means nonzero, so a negative limit counts as enabled and only 0 disables
		// learning.
		return (_recognitionImplicitLearningLimit!=0) ? true : false;
	}	
	
	static public int getRecognitionExplicitLearningLimit(String language) {
		if (!isRecognitionLearningAvailable(language)) return 0;
		return _recognitionExplicitLearningLimit;
	}
	
	/**
	 * Like the implicit reset, the language only gates the call; the shared explicit limit returns
	 * to 200.
	 */
	static public void resetRecognitionExplicitLearningLimit(String language) {
		if (!isRecognitionLearningAvailable(language)) return;
		_recognitionExplicitLearningLimit = MazecConfig.RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
	}
	
	static public void setRecognitionExplicitLearningLimit(String language, int limit) {
		if (!isRecognitionLearningAvailable(language)) return;
		_recognitionExplicitLearningLimit = limit;
	}

	/**
	 * Same rule as the implicit check: any nonzero limit enables explicit learning.
	 */
	static public boolean isRecognitionExplicitLearningEnabled(String language) {
		if (!isRecognitionLearningAvailable(language)) return false;
		return (_recognitionExplicitLearningLimit!=0) ? true : false;
	}
	
	static public final String RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP = "ja_JP_impl.res";
	/**
	 * Package-private, unlike the dictionary name above, so callers outside this package must go
	 * through the getters.
	 */
	static final int RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT = 800;

	static public final String RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP = "ja_JP_expl.res";
	static final int RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT = 200;

	static public double getFountainPenStrongCouplingDistance()
	{
		return 5.0;
	}
	
	/**
	 * Fixed value four times the strong coupling distance of 5.0; neither depends on the device or
	 * the language.
	 */
	static public double getFountainPenWeakCouplingDistance()
	{
		return 20.0;
	}
}
