/*
 * Keeps one shared, lazily created registry of a fixed set of language codes, recording for each
 * whether it is purchased and which resource version is installed under the language base
 * directory. The list and name map are built together by reloadLanguages on first access and
 * rebuilt after setNeedReload, which the install and delete methods call after changing files.
 * Installing unzips packages, checks each language folder's manifest against version bounds from a
 * bundled asset, moves valid folders into place and asks the running input method service to free
 * and reload resources. checkInitialLanguages starts a background install of bundled packages when
 * English is missing, and registered listeners are told when it ends.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.JSONUtil;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.ResourceUtil;
import com.zenvitec.mazec.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//=============================================================================
public class LangResouceManager {
//=============================================================================

//-----------------------------------------------------------------------------
// define
//-----------------------------------------------------------------------------
	/** list of names of all available languages. */
	private static final List<String> ALL_LANGS;

//-----------------------------------------------------------------------------
// static member
//-----------------------------------------------------------------------------
	static {
		// Fixed order of known language codes; queries return languages in this order, and folders
		// or purchases with other names are ignored.
		List<String> list = new ArrayList<String>();
		list.add("en_US");
		list.add("fr_FR");
		list.add("de_DE");
		list.add("it_IT");
		list.add("es_ES");
		list.add("ru_RU");
		list.add("pt_BR");
		list.add("nl_NL");
		list.add("pl_PL");
		list.add("ja_JP");
		list.add("zh_CN");
		list.add("zh_TW");
		list.add("ko_KR");
		ALL_LANGS = Collections.unmodifiableList(list);
	}

//-----------------------------------------------------------------------------
// interface
//-----------------------------------------------------------------------------
	public interface Listener {
		/**
		 * Called on the main thread after the background install of the initial languages finishes
		 * or is cancelled.
		 */
		void initialLanguagesInstalled();
	}

//-----------------------------------------------------------------------------
// static method
//-----------------------------------------------------------------------------
	private static LangResouceManager mInstance = null;
	/**
	 * Creates the single instance on the first call with that caller's context, and later calls
	 * return it and ignore their argument. The null check is repeated under the lock so that two
	 * first calls do not both construct it.
	 */
	public static LangResouceManager getInstance(Context ctx) {
		if(mInstance == null){
			synchronized (LangResouceManager.class) {
				if(mInstance == null){
					mInstance = new LangResouceManager(ctx);  
				}
			}
		}  
		return mInstance;
	}

//-----------------------------------------------------------------------------
// lifecycle
//-----------------------------------------------------------------------------
	private LangResouceManager(Context ctx) {
		// The context is kept for the instance's lifetime, and the resource directory is passed to
		// the native library once, here.
		mCtx = ctx;
		mLangDir = MazecConfig.getLanguageBaseDirectory(mCtx);
		MazecRACLibJNI.setIMResourceDirectory(mLangDir.getAbsolutePath());
	}

//-----------------------------------------------------------------------------
// accessing
//-----------------------------------------------------------------------------
	protected List<LangInfo> getLanguageList() {
		// Builds the list lazily; after setNeedReload a new unmodifiable list replaces the old one
		// rather than changing it.
		synchronized (this) {
			if (mLangs == null) {
				reloadLanguages();
			}
			return mLangs;
		}
	}

	protected Map<String, LangInfo> getLanguageMap() {
		synchronized (this) {
			if (mName2LangMap == null) {
				reloadLanguages();
			}
			return mName2LangMap;
		}
	}

//-----------------------------------------------------------------------------
// main process
//-----------------------------------------------------------------------------
	public void setNeedReload() {
		// Marks both caches stale, so the next getLanguageList or getLanguageMap call rebuilds
		// them from disk and purchase data.
		synchronized (this) {
			mLangs = null;
			mName2LangMap = null;
		}
	}

	/**
	 * Rebuilds the list and map together under the lock, so both hold the same LangInfo objects.
	 * English is always marked purchased, and other languages are marked when the purchase manager
	 * lists them. Only subfolders named exactly like a known code get a version: a folder de_DE
	 * with a valid manifest sets that entry's version, while a folder xx_XX is skipped.
	 */
	protected void reloadLanguages() {
		synchronized (this) {
			List<LangInfo> langs = new ArrayList<LangInfo>();
			Map<String, LangInfo> map = new HashMap<String, LangInfo>();

			for (String name : ALL_LANGS) {
				LangInfo lang = new LangInfo(name);
				langs.add(lang);
				map.put(name, lang);
			}

			LangInfo langInfo = map.get("en_US");
			if (langInfo != null) {
				langInfo.mPurchased = true;
			}
			List<String> purchasedLangs = PurchaseManager.getInstance().getPurchasedLanguages(mCtx);
			for (String name : purchasedLangs) {
				langInfo = map.get(name);
				if (langInfo != null) {
					langInfo.mPurchased = true;
				}
			}

			if (mLangDir.exists() && mLangDir.isDirectory()) {
				for (File langDir : mLangDir.listFiles()) {
					langInfo = map.get(langDir.getName());
					if (langInfo != null) {
						langInfo.mVersion = checkLanguageResource(langDir);
					}
				}
			}

			mLangs = Collections.unmodifiableList(langs);
			mName2LangMap = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Returns the installed version, or null when the folder lacks manifest.json, the version
	 * string has fewer than two dot-separated parts, or the major part is outside the supported
	 * bounds. For example, "2.5" gives major 2 and minor 5 and is accepted when the bounds include
	 * 2, while "2" is rejected and the third part of "2.5.1" is ignored. Parse or JSON errors are
	 * logged and give null.
	 */
	protected VersionInfo checkLanguageResource(File langDir) {
		if (!langDir.isDirectory()) {
			return null;
		}

		File manifestFile = new File(langDir, "manifest.json");
		if (!manifestFile.exists()) {
			return null;
		}

		try {
			JSONObject manifest = JSONUtil.load(manifestFile);
			String version = manifest.getString("version");
			String[] versions = version.split("\\.");
			if (versions.length < 2) {
				return null;
			}
			int verMajor = Integer.parseInt(versions[0], 10);
			int verMinor = Integer.parseInt(versions[1], 10);

			// A language missing from the bounds table yields null here, so the comparison throws
			// and the catch below treats the folder as not installed.
			SupportedVersionInfo supportedVer = getSupportedVersion(langDir.getName());
			if (supportedVer.mVerMin <= verMajor && verMajor <= supportedVer.mVerMax) {
				return new VersionInfo(verMajor, verMinor);
			}
		}
		catch (Exception ex) {
			Log.w("Mazec", "cannot read language resource manifest file", ex);
		}

		return null;
	}

	/**
	 * Loads the bounds table from the lang-resources.json asset on first use, keeping only known
	 * codes present in it, and returns the entry for name or null. A read failure is logged and
	 * rethrown, and because the map then stays null the next call tries again.
	 */
	public SupportedVersionInfo getSupportedVersion(String name) throws Exception {
		if (mSupportedLangVerMap == null) {
			synchronized (this) {
				try {
					Map<String, SupportedVersionInfo> map = new HashMap<String, SupportedVersionInfo>();
					InputStream is = mCtx.getResources().getAssets().open("lang-resources.json");
					try {
						JSONObject json = JSONUtil.load(is);
						for (String lang : ALL_LANGS) {
							if (json.isNull(lang)) {
								continue;
							}
							JSONObject langJson = json.getJSONObject(lang);
							int ver = langJson.getInt("version");
							int verMin = langJson.getInt("version-min");
							int verMax = langJson.getInt("version-max");
							SupportedVersionInfo lri = new SupportedVersionInfo(ver, verMin, verMax);
							map.put(lang, lri);
						}
						mSupportedLangVerMap = Collections.unmodifiableMap(map);
					}
					finally {
						// Closes the asset stream whether or not parsing succeeded.
						is.close();
					}
				}
				catch (Exception ex) {
					Log.w("Mazec", "cannot read language resource version resource", ex);
					throw ex;
				}
			}
		}

		return mSupportedLangVerMap.get(name);
	}

	/**
	 * Null for an unknown code or for a language with no accepted installed resource.
	 */
	public VersionInfo getVersion(String language) throws Exception {
		LangInfo langInfo = getLanguageMap().get(language);
		return (langInfo != null) ? langInfo.mVersion : null;
	}

	/**
	 * Filters the known languages in list order; with both flags false every known code is
	 * returned.
	 */
	public List<String> getAvailableLanguages(boolean requirePurchased, boolean requireResource) {
		List<String> languages = new ArrayList<String>();
		for (LangInfo langInfo : getLanguageList()) {
			if (requirePurchased && !langInfo.mPurchased) {
				continue;
			}
			if (requireResource && !langInfo.hasResource()) {
				continue;
			}
			languages.add(langInfo.mName);
		}
		return languages;
	}

	/**
	 * Unknown codes are never available, and the resource is checked only when requireResource is
	 * set.
	 */
	public boolean isAvailable(String language, boolean requirePurchased, boolean requireResource) {
		LangInfo langInfo = getLanguageMap().get(language);

		if (langInfo == null) {
			return false;
		}

		if (requirePurchased && !langInfo.mPurchased) {
			return false;
		}

		return !requireResource || langInfo.hasResource();
	}

	/**
	 * Returns true as soon as one language that LocaleUtil treats as Latin passes the same filters
	 * as getAvailableLanguages.
	 */
	public boolean isLatinAvailable(boolean requirePurchased, boolean requireResource) {
		for (LangInfo langInfo : getLanguageList()) {
			if (!LocaleUtil.isLatinLanguage(langInfo.mName)) {
				continue;
			}

			if (requirePurchased && !langInfo.mPurchased) {
				continue;
			}
			if (requireResource && !langInfo.hasResource()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Unzips the package to a temporary directory, installs each top-level folder that passes
	 * checkLanguageResource and returns how many were moved. A language the input method service
	 * currently holds is freed first, since its folder is about to be replaced. The finally block
	 * also runs on IOException: caches are invalidated only if something moved, the service
	 * reloads only if it freed something, and the unzipped directory is deleted.
	 */
	public int installLanguagePackage(File zipFile) throws IOException {
		MazecIms ims = MazecIms.getInstance();
		int langCount = 0;
		boolean needReload = false;

		File unzippedDir = ZipUtil.unzip(mCtx, zipFile);
		try {
			for (File langDir : unzippedDir.listFiles()) {
				if (checkLanguageResource(langDir) != null) {
					String name = langDir.getName();
					if (ims != null) {
						needReload |= ims.freeLanguageResource(name);
					}
					File toDir = new File(mLangDir, name);
					if (FileUtil.move(mCtx, langDir, toDir)) {
						++langCount;
					}
				}
			}

			return langCount;
		}
		finally {
			if (langCount > 0) {
				setNeedReload();
			}

			// needReload can become true only while ims is non-null, so this call is not made on a
			// null service.
			if (needReload) {
				ims.reloadLanguageResource();
			}

			FileUtil.delete(unzippedDir);
		}
	}

	/**
	 * Frees and deletes every entry in the language directory, then invalidates the caches and has
	 * the service reload.
	 */
	public void deleteInstalledLanguagePackages() {
		MazecIms ims = MazecIms.getInstance();

		for (File langDir : mLangDir.listFiles()) {
			if (ims != null) {
				ims.freeLanguageResource(langDir.getName());
			}
			FileUtil.delete(langDir);
		}

		setNeedReload();
		if (ims != null) {
			ims.reloadLanguageResource();
		}
	}

	/**
	 * Reports whether English has an installed resource, whether or not it is purchased. When it
	 * does not, the bundled packages are installed in the background and false is returned at
	 * once, so callers that need the outcome register a Listener.
	 */
	public boolean checkInitialLanguages() {
		final String lang = "en_US";

		boolean isAvailable = isAvailable(lang, false, true);
		if (!isAvailable) {
			MazecIms ims = MazecIms.getInstance();
			installInitialLanguages(ims);
		}

		return isAvailable;
	}

	/**
	 * At most one install task exists at a time: the field is set under the lock and cleared only
	 * in onInstallInitialLanguagesDone, so calls made while it runs do nothing.
	 */
	private void installInitialLanguages(final MazecIms ims) {
		if (mInitLangInstallTask == null) {
			synchronized (this) {
				if (mInitLangInstallTask == null) {
					mInitLangInstallTask = new AsyncTask<Context, Void, Integer>() {
						@Override
						protected Integer doInBackground(Context... params) {
							int langCount = 0;

							Context ctx = params[0];
							try {
								// Copies the asset directory lang into a working directory,
								// installs each file in it as a zip package, then deletes the
								// working directory. An IOException is logged and the count
								// reached so far is returned.
								File tmp = FileUtil.createWorkingDirectory(ctx);
								try {
									String assetFrom = "lang";
									String targetTo = tmp.getAbsolutePath();
									ResourceUtil.copyAssetDirectory(ctx, assetFrom, targetTo);

									File[] langPkgs = tmp.listFiles();
									for (File langPkg : langPkgs) {
										langCount += installLanguagePackage(langPkg);
									}
								}
								finally {
									FileUtil.delete(tmp);
								}
							}
							catch (IOException ex) {
								Log.e("mazec", "Failed to copy assets lang directory.");
							}

							return langCount;
						}

						// Both completion paths run the same handler, so listeners are notified
						// whether the task finished or was cancelled.
						@Override
						protected void onCancelled() {
							onInstallInitialLanguagesDone();
						}

						@Override
						protected void onPostExecute(Integer result) {
							onInstallInitialLanguagesDone();
						}
					};
					mInitLangInstallTask.execute(mCtx);
				}
			}
		}
	}

	/**
	 * Clears the task first so a later check can start a new install, then has the running service
	 * reload and notifies each registered listener, newest first.
	 */
	private void onInstallInitialLanguagesDone() {
		synchronized (this) {
			mInitLangInstallTask = null;
		}

		MazecIms ims = MazecIms.getInstance();
		if (ims != null) {
			ims.reloadLanguageResource();
		}

		if (mListeners != null) {
			Cons<Listener> cons = mListeners;
			// A listener may call removeListener during its callback; removal relinks the previous
			// node but leaves the current node's cdr intact, so the walk still reaches the rest.
			while (cons != null) {
				cons.car().initialLanguagesInstalled();
				cons = cons.cdr();
			}
		}
	}

	/**
	 * Prepends a new node; null is ignored, and the same listener added twice is stored twice.
	 */
	public void addListener(Listener listener) {
		if (listener != null) {
			mListeners = new Cons<Listener>(listener, mListeners);
		}
	}

	/**
	 * Drops the first node holding this exact listener object, compared with ==.
	 */
	public void removeListener(Listener listener) {
		if (mListeners != null) {
			mListeners = mListeners.remove(listener);
		}
	}

//=============================================================================
	static class Cons<T> {
//=============================================================================
		public Cons(T car, Cons<T> cdr) {
			mCar = car;
			mCdr = cdr;
		}

		public T car() {
			return mCar;
		}

		public Cons<T> cdr() {
			return mCdr;
		}

		/**
		 * Returns the list without the first node whose item is identical to item. A match at the
		 * head returns the tail; otherwise the tail is rebuilt in place and this node is returned,
		 * so removing B from A→B→C sets A's cdr to C and returns A.
		 */
		public Cons<T> remove(T item) {
			if (mCar == item) {
				return mCdr;
			}
			else if (mCdr != null) {
				mCdr = mCdr.remove(item);
			}
			return this;
		}

		private T mCar;
		private Cons<T> mCdr;
	};
	
//-----------------------------------------------------------------------------
// member
//-----------------------------------------------------------------------------
	/** language list. */
	private List<LangInfo> mLangs;
	/** language map. (language name is key). */
	private Map<String, LangInfo> mName2LangMap;
	/** context */
	private Context mCtx;
	/** language resource directory. */
	private File mLangDir;
	/**
	 * Supported version bounds by language code, loaded once by getSupportedVersion.
	 */
	private Map<String, SupportedVersionInfo> mSupportedLangVerMap;
	/**
	 * Listeners as a singly linked list, newest first; null when empty.
	 */
	private Cons<LangResouceManager.Listener> mListeners;
	/**
	 * Non-null from the start of an initial install until onInstallInitialLanguagesDone clears it.
	 */
	private AsyncTask<Context, Void, Integer> mInitLangInstallTask;

//=============================================================================
	static class LangInfo {
//=============================================================================
		/** constructor. */
		LangInfo(String name) {
			mName = name;
		}
		/** return true if language resource is installed.. */
		boolean hasResource() {
			// A language counts as installed only when checkLanguageResource accepted its folder
			// during the last reload.
			return mVersion != null;
		}
		/** language name. */
		final String mName;
		/** version */
		VersionInfo mVersion;
		/** true, if this language has been purchased. */
		boolean mPurchased;
	}

//=============================================================================
	static public class VersionInfo {
//=============================================================================
		/**
		 * constructor.
		 * @param verMajor major version.
		 * @param verMinor minor version.
		 */
		VersionInfo(int verMajor, int verMinor) {
			mVerMajor = verMajor;
			mVerMinor = verMinor;
		}

		/** version. */
		final public int mVerMajor;
		final public int mVerMinor;
	}

//=============================================================================
	static public class SupportedVersionInfo {
//=============================================================================
		/**
		 * constructor.
		 * @param ver version.
		 * @param verMin minimum supported version.
		 * @param verMax maximum supported version.
		 */
		SupportedVersionInfo(int ver, int verMin, int verMax) {
			mVer = ver;
			mVerMin = verMin;
			mVerMax = verMax;
		}
		/** version. */
		final public int mVer;
		/** minimum supported version. */
		final public int mVerMin;
		/** maximum supported version. */
		final public int mVerMax;
	}

}
