/*
 * Tests the language-data update check, the download and the install against a local HTTP server
 * (LangDataServer) that serves the zips written to a cache folder. Its base URL reaches the app
 * through the mazec.cdn.server system property. setUp clears the LangResouceManager and
 * NtSysInfoManager singletons by reflection and starts the server, and tearDown stops the server
 * and clears the property. The helpers build package zips, install them, read back the installed
 * version and start the activity through its start-up or settings entry. Because downloads run off
 * the main thread, pump turns the main looper until a condition holds, and dialogs and buttons are
 * matched by their string resources.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;
import com.sun.net.httpserver.HttpServer;
import com.zenvitec.stub.LangDataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Language-data update check, download and install (CheckUpdateActivity) against the replacement
 * server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateActivityTest {
	private Application mApp;
	/**
	 * Folder the server serves from: a package written here becomes downloadable.
	 */
	private File mServed;
	private LangDataServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// The singletons outlive a test in this JVM; each test starts from a fresh process state.
		ReflectionHelpers.setStaticField(LangResouceManager.class, "mInstance", null);
		// The shared NtSysInfoManager instance is kept; only its state goes back to LOADING and
		// its info map is emptied, so GetState reads LOADING until a test loads the server's info
		// again.
		Object sysInfo = ReflectionHelpers.getStaticField(NtSysInfoManager.class, "s_sharedInstance");
		ReflectionHelpers.setField(sysInfo, "m_state", NtSysInfoManager.State.LOADING);
		ReflectionHelpers.setField(sysInfo, "m_infoDic", new LinkedHashMap<String, Object>());
		mServed = new File(mApp.getCacheDir(), "served");
		mServed.mkdirs();
		mServer = new LangDataServer(mServed, 0);
		mServer.start();
		// cancelStopsTheDownload later overrides this property with the URL of its own server.
		System.setProperty("mazec.cdn.server", mServer.getBaseUrl());
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty("mazec.cdn.server");
	}

	/** A language package: <lang>/manifest.json and images/lang_symbol@2x.png. */
	private static File makePackage(File dir, String lang, String version) throws Exception {
		// Named lang-version.zip, for example en_US-1.5.zip; startupReusesTheUpdateInfoFor24Hours
		// stores the server's base URL plus that name.
		File zip = new File(dir, lang + "-" + version + ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry(lang + "/manifest.json"));
			// The manifest carries the version as a string, for example {"version":"1.5"}, which
			// installedVersion later reads back as "1.5".
			zos.write(("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
			zos.putNextEntry(new ZipEntry(lang + "/images/lang_symbol@2x.png"));
			// A few bytes as the image's content; the tests only check that this file lands on
			// disk.
			zos.write(new byte[] { (byte)0x89, 'P', 'N', 'G' });
		}
		return zip;
	}

	private void install(String lang, String version) throws Exception {
		File dir = new File(mApp.getCacheDir(), "local");
		dir.mkdirs();
		// Here 1 means the package was installed; onlyPackagesOfTheSupportedVersionCount expects 0
		// for a version that isn't supported.
		assertEquals(1, LangResouceManager.getInstance(mApp).installLanguagePackage(makePackage(dir, lang, version)));
	}

	private String installedVersion(String lang) throws Exception {
		LangResouceManager lrm = LangResouceManager.getInstance(mApp);
		// The manager is marked for reload first, so the version is read after installs made since
		// it last loaded.
		lrm.setNeedReload();
		LangResouceManager.VersionInfo v = lrm.getVersion(lang);
		// Null when the language isn't installed; otherwise major.minor, for example "1.3".
		return v == null ? null : v.mVerMajor + "." + v.mVerMinor;
	}

	/** Runs the main looper until the condition holds; background tasks go on meanwhile. */
	private static void pump(BooleanSupplier cond) throws InterruptedException {
		// The limit is 20 seconds; each turn runs the main looper's pending work and then sleeps
		// 10 ms so background threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The input method's start loads the server's info; it must be in before a later check. */
	private void startAsInputMethod() throws InterruptedException {
		CheckUpdateActivity.startActivityForStartUp(mApp);
		// The start only records an intent on the shadow application; the test takes that intent
		// and builds the activity itself.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup();
		// Waits until the server's info has finished loading or has failed.
		pump(() -> NtSysInfoManager.GetState() != NtSysInfoManager.State.LOADING);
	}

	private ActivityController<CheckUpdateActivity> startAsSettings() {
		// Reset so that shownDialog can't return a dialog left by an earlier activity.
		ShadowAlertDialog.reset();
		CheckUpdateActivity.startActivityForUserOperation(mApp);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup();
	}

	private static AlertDialog shownDialog() throws InterruptedException {
		pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private String string(String key) {
		return mApp.getString(RHelper.getResource("string." + key));
	}

	private Button button(AlertDialog dialog, String key) {
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button b = dialog.getButton(which);
			// Buttons are matched by text, so it doesn't matter which slot holds a button; if none
			// matches, the test fails.
			if (b != null && string(key).contentEquals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + key);
	}

	private Dialog progressDialog(CheckUpdateActivity activity) {
		// The progress dialog is a DialogFragment tagged "Download_Progress"; this is null until
		// the fragment is added.
		DialogFragment f = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("Download_Progress");
		return f == null ? null : f.getDialog();
	}

	@Test
	public void newerPackageIsOfferedDownloadedInstalledAndReloaded() throws Exception {
		// The input method runs with the en_US package of its first run (1.0).
		ServiceController<MazecIms> ims = Robolectric.buildService(MazecIms.class).create();
		InputMethod im = ims.get().onCreateInputMethodInterface();
		// The input window needs a token before the soft input can be shown.
		ReflectionHelpers.callInstanceMethod(ims.get().getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
		Activity editor = Robolectric.setupActivity(Activity.class);
		EditText edit = new EditText(editor);
		editor.setContentView(edit);
		EditorInfo info = new EditorInfo();
		InputConnection ic = edit.onCreateInputConnection(info);
		info.packageName = editor.getPackageName();
		im.startInput(ic, info);
		im.showSoftInputWithToken(0, null, new Binder(), null);
		// The language is set only after the first-run package has been installed and loaded.
		pump(() -> "en_US".equals(ims.get().getLanguage()));
		assertEquals("1.0", installedVersion("en_US"));
		List<String> reloaded = new ArrayList<String>();
		// Records each language that is reloaded, to show that the new package was taken up.
		ims.get().addMazecEventListener(new MazecEventAdapter() {
			@Override
			public void onLanguageChanged(MazecIms mazecIms, String language, boolean substitute) {
				reloaded.add(language);
			}
		});

		// The server now offers 1.5, which is newer than the installed 1.0.
		File zip = makePackage(mServed, "en_US", "1.5");
		// nothing fetched yet: the check waits for the server's info
		ActivityController<CheckUpdateActivity> c = startAsSettings();
		AlertDialog offer = shownDialog();
		assertEquals(string("dic_update_start_msg"), message(offer));
		button(offer, "dic_download_msg").performClick();

		Dialog[] progress = new Dialog[1];
		// The one-element array lets the lambda hand the found dialog back to the test.
		pump(() -> (progress[0] = progressDialog(c.get())) != null);
		AlertDialog done = shownDialog();
		assertEquals(string("dic_download_completed_msg"), message(done));
		ProgressBar bar = progress[0].findViewById(RHelper.getResource("id.progressBar"));
		// The bar's maximum is the zip's length in bytes, so progress is counted in bytes.
		assertEquals(zip.length(), bar.getMax());
		TextView label = progress[0].findViewById(RHelper.getResource("id.progressText"));
		assertTrue(label.getText().toString().startsWith(string("dic_downloading_msg")));
		// The progress dialog is gone by the time the completion dialog shows.
		assertFalse(progress[0].isShowing());

		assertEquals("1.5", installedVersion("en_US"));
		assertTrue(new File(mApp.getDir("lang", 0), "en_US/images/lang_symbol@2x.png").isFile());
		// After a successful install the pending UpdateDic:en_US entry is removed; the cancel test
		// expects it to remain.
		assertNull(LbInAppPurchaseUtils.getSharedPreferences(mApp).getString("UpdateDic:en_US", null));
		pump(() -> reloaded.contains("en_US"));

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(() -> c.get().isFinishing());
		ims.destroy();
	}

	@Test
	public void nothingNewerSaysThereIsNoUpdate() throws Exception {
		install("en_US", "1.3");
		// The server offers the same 1.3 that is installed, so there is nothing newer.
		makePackage(mServed, "en_US", "1.3");

		ActivityController<CheckUpdateActivity> c = startAsSettings();
		AlertDialog dialog = shownDialog();
		assertEquals(string("dic_noupdate_msg"), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(() -> c.get().isFinishing());
		assertEquals("1.3", installedVersion("en_US"));
	}

	@Test
	public void serverDownMidwayFailsTheDownloadWithItsError() throws Exception {
		install("en_US", "1.3");
		makePackage(mServed, "en_US", "1.5");
		startAsInputMethod();
		// The server's info is loaded before the server stops, so the update is still offered but
		// its download fails.
		mServer.stop();

		ActivityController<CheckUpdateActivity> c = startAsSettings();
		button(shownDialog(), "dic_download_msg").performClick();
		pump(() -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(string("dic_download_failed_msg")));
		// The failure message carries the server's address.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("127.0.0.1"));
		assertEquals("1.3", installedVersion("en_US"));
	}

	@Test
	public void offlineSaysSoAndServerDownEndsTheCheck() throws Exception {
		// en_US not installed: the check waits for the server's info.
		ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<CheckUpdateActivity> c = startAsSettings();
		AlertDialog dialog = shownDialog();
		assertEquals(string("purchase_dialog_msg_offline"), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(() -> c.get().isFinishing());

		shadowOf(cm).setActiveNetworkInfo(network);
		mServer.stop();
		// With the network back but the server down, the check finishes without showing any
		// dialog.
		ActivityController<CheckUpdateActivity> down = startAsSettings();
		pump(() -> down.get().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		install("en_US", "1.3");
		byte[] zip = java.nio.file.Files.readAllBytes(makePackage(mApp.getCacheDir(), "en_US", "1.5").toPath());
		CountDownLatch release = new CountDownLatch(1);
		// A server that sends the package's first bytes and holds the rest until the test says so.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", ex -> {
			// The info body lists en_US with a url that points at this same server's en_US.zip.
			byte[] body = ("{\"mazec.dic\":{\"en_US\":{\"1\":{\"Vlang-mi\":\"5\",\"url\":\"" + url + "en_US.zip\"}}}}").getBytes(StandardCharsets.UTF_8);
			int first = body.length;
			if (ex.getRequestURI().getPath().endsWith(".zip")) {
				body = zip;
				// For the zip, only the first 10 bytes go out, and the rest waits for the latch
				// for up to 20 seconds; the info body is sent whole with no wait.
				first = 10;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// The full length is declared up front, which is what the progress bar's maximum
			// becomes.
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body, 0, first);
			os.flush();
			try {
				release.await(first < body.length ? 20 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			os.write(body, first, body.length - first);
			ex.close();
		});
		slow.start();
		System.setProperty("mazec.cdn.server", url);
		try {
			startAsInputMethod();
			ActivityController<CheckUpdateActivity> c = startAsSettings();
			AlertDialog offer = shownDialog();
			button(offer, "dic_download_msg").performClick();
			Dialog[] progress = new Dialog[1];
			pump(() -> (progress[0] = progressDialog(c.get())) != null);
			// A maximum equal to the zip's length means the response headers arrived and the
			// download is under way.
			pump(() -> (progress[0] = progressDialog(c.get())) != null
					&& ((ProgressBar)progress[0].findViewById(RHelper.getResource("id.progressBar"))).getMax() == zip.length);
			progress[0].findViewById(RHelper.getResource("id.progressCancelButton")).performClick();
			// Releasing after the cancel lets the server's handler thread finish.
			release.countDown();
			pump(() -> c.get().isFinishing());
			// No dialog follows a cancel: the latest dialog is still the offer.
			assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("1.3", installedVersion("en_US"));
			// The pending UpdateDic:en_US entry stays, because nothing was installed.
			assertNotNull(LbInAppPurchaseUtils.getSharedPreferences(mApp).getString("UpdateDic:en_US", null));
		} finally {
			// Stops the server even when an assertion has failed.
			slow.stop(0);
		}
	}

	@Test
	public void startupReusesTheUpdateInfoFor24Hours() throws Exception {
		install("en_US", "1.3");
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
		long hour = 60 * 60 * 1000;
		// A check stored 23 hours ago is still within 24 hours, and the stored UpdateDic entry
		// names the 1.5 zip.
		LbInAppPurchaseUtils.getSharedPreferences(mApp).edit()
				.putString("UpdateCheckedDate", format.format(new Date(System.currentTimeMillis() - 23 * hour)))
				.putString("UpdateDic:en_US", mServer.getBaseUrl() + "en_US-1.5.zip").commit();
		CheckUpdateActivity.startActivityForStartUp(mApp);
		Robolectric.buildActivity(CheckUpdateActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
		assertEquals(string("dic_update_start_msg"), message(shownDialog()));
		// The offer came from the stored preferences alone: the server's info was never fetched.
		assertEquals(NtSysInfoManager.State.LOADING, NtSysInfoManager.GetState());

		ShadowAlertDialog.reset();
		// A check 25 hours old is out of date, so start-up loads the server's info.
		LbInAppPurchaseUtils.getSharedPreferences(mApp).edit()
				.putString("UpdateCheckedDate", format.format(new Date(System.currentTimeMillis() - 25 * hour))).commit();
		startAsInputMethod();
		assertEquals(NtSysInfoManager.State.LOADED, NtSysInfoManager.GetState());
		// The server offers nothing newer, so no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyPackagesOfTheSupportedVersionCount() throws Exception {
		install("en_US", "1.3");
		// lang-resources.json supports en_US version 1 only.
		makePackage(mServed, "en_US", "2.0");
		startAsInputMethod();
		ActivityController<CheckUpdateActivity> c = startAsSettings();
		assertEquals(string("dic_noupdate_msg"), message(shownDialog()));

		File dir = new File(mApp.getCacheDir(), "other");
		dir.mkdirs();
		// Installing 2.0 directly is refused with 0, and 1.3 stays installed.
		assertEquals(0, LangResouceManager.getInstance(mApp).installLanguagePackage(makePackage(dir, "en_US", "2.0")));
		assertEquals("1.3", installedVersion("en_US"));
	}
}
