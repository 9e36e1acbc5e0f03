package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The settings screen as the input method opens it (MazecIms.showSettingsCore). */
@RunWith(RobolectricTestRunner.class)
public class MazecPreferenceActivityTest {

	// ---- helpers shared with the other settings tests

	/** A fresh language manager for this test's application (it is a singleton). */
	static void resetLanguages() throws Exception {
		// Clearing the static field through reflection makes the next getInstance build a new
		// manager, so language state from an earlier test does not carry over.
		Field instance = LangResouceManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Installs empty language packages of the version lang-resources.json supports. */
	static void install(String... langs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InputStream is = app.getAssets().open("lang-resources.json");
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// asset as one string.
		JSONObject table = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
		is.close();
		for (String lang : langs) {
			File dir = new File(MazecConfig.getLanguageBaseDirectory(app), lang);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "manifest.json"));
			// Writes the table's integer version with ".0" appended, so a version of 2 becomes
			// "2.0" in the manifest.
			out.write(("{\"version\":\"" + table.getJSONObject(lang).getInt("version") + ".0\"}").getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Marks the manager for reload so it rescans the language directory and picks up the
		// packages just written.
		LangResouceManager.getInstance(app).setNeedReload();
	}

	/** en_US and a bought ja_JP, written in ja_JP. */
	static void japanese() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install("en_US", "ja_JP");
		LbInAppPurchaseUtils.purchasedProduct(app, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA);
		// commit, not apply, so the language is stored before the screen or the service reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("input_language", "ja_JP").commit();
	}

	/**
	 * Opens the screen from the intent that showSettingsCore started, so the activity gets the
	 * same extras and flags as in use; setup runs create, start and resume, and the idle lets
	 * posted work finish.
	 */
	static ActivityController<MazecPreferenceActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		MazecIms.showSettingsCore(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<MazecPreferenceActivity> controller = Robolectric.buildActivity(MazecPreferenceActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * For tests that need only the activity and not control of its lifecycle.
	 */
	static MazecPreferenceActivity open() {
		return start().get();
	}

	/** The keys of the items the screen lists. */
	static List<String> shown(PreferenceActivity activity) {
		List<String> keys = new ArrayList<String>();
		// The root adapter holds the items as they are displayed, so the keys reflect what the
		// user sees rather than everything in the hierarchy.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			keys.add(((Preference)adapter.getItem(i)).getKey());
		}
		return keys;
	}

	/** Taps the listed item of the key, as the user does. */
	static Preference click(PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference pref = (Preference)adapter.getItem(i);
			if (key.equals(pref.getKey())) {
				// Goes through the list view's item click handling, as a tap does, and then idles
				// so any dialog or started intent is in place before returning.
				activity.getListView().performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return pref;
			}
		}
		fail(key + " is not listed");
		// Unreachable after fail, but the method still needs a return value.
		return null;
	}

	/**
	 * Expects an AlertDialog and confirms it through its positive button, the path that saves or
	 * carries out the dialog's action.
	 */
	static void pressOk(Dialog dialog) {
		((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The preferences as the input method reads them when it starts. */
	static MazecPreferences startInputMethod() {
		// Creates the service, reads its preferences and destroys it again, so the values are the
		// ones stored before this call.
		ServiceController<MazecIms> ims = Robolectric.buildService(MazecIms.class).create();
		MazecPreferences prefs = ims.get().getPrefs();
		ims.destroy();
		return prefs;
	}

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		resetLanguages();
	}

	// ---- jobs

	@Test
	public void theItemsFollowTheInstalledAndBoughtLanguages() throws Exception {
		// ja_JP is installed here but not bought, which is what hides the handwriting items
		// checked below.
		install("en_US", "ja_JP");
		MazecPreferenceActivity activity = open();
		List<String> keys = shown(activity);
		for (String key : new String[] {"wordspacing_coef", "auto_scroll_delay", "auto_commit_delay", "fullscreen_enabled",
				"pref_key_clear_learn_conversion", "pref_key_add_user_word", "pref_key_user_word_list",
				"pref_key_update_dictionaries", "pref_key_help", "pref_key_version", "pref_key_copyright"}) {
			assertTrue(key, keys.contains(key));
		}
		// ja_JP is installed but not bought: no handwriting learning, no character forms
		for (String key : new String[] {"learn_recognition_enabled", "pref_key_clear_learn_recognition",
				"pref_key_add_user_char_form", "pref_key_user_char_form_list", "pref_key_test_cate"}) {
			assertFalse(key, keys.contains(key));
		}
		assertEquals("2.0.0", activity.findPreference("pref_key_version").getSummary());
		assertTrue(activity.findPreference("pref_key_add_user_word").isEnabled());
		// No user words exist yet in this test, so only adding is available.
		assertFalse(activity.findPreference("pref_key_user_word_list").isEnabled());

		// The manager from the first screen has already loaded the languages, so it is reset
		// before japanese() installs and buys ja_JP.
		resetLanguages();
		japanese();
		// The controller is kept so the screen can be taken through the leave and return cycle
		// below.
		ActivityController<MazecPreferenceActivity> controller = start();
		activity = controller.get();
		keys = shown(activity);
		for (String key : new String[] {"learn_recognition_enabled", "pref_key_clear_learn_recognition",
				"pref_key_add_user_char_form", "pref_key_user_char_form_list"}) {
			assertTrue(key, keys.contains(key));
		}
		assertTrue(activity.findPreference("pref_key_add_user_char_form").isEnabled());
		// nothing registered yet
		assertFalse(activity.findPreference("pref_key_user_char_form_list").isEnabled());
		// leaving and coming back lists each item once
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Comparing the whole key list with the earlier one catches items added a second time on
		// restart or resume, not just missing ones.
		assertEquals(keys, shown(activity));
	}

	@Test
	public void eachSeekBarSavesItsValueAndTheInputMethodReadsIt() throws Exception {
		install("en_US");
		MazecPreferenceActivity activity = open();
		// Each DPAD_RIGHT press moves a seek bar one step from its starting value; the label shows
		// the value the service reads later, e.g. "0.8" for auto_scroll_delay is read back as 800.
		String[] keys = {"auto_scroll_delay", "auto_commit_delay", "wordspacing_coef"};
		String[] labels = {"0.8", "1.2", "0.5"};
		int[] steps = {4, 2, 2};
		for (int i = 0; i < keys.length; i++) {
			DialogPreference pref = (DialogPreference)click(activity, keys[i]);
			Dialog dialog = pref.getDialog();
			// View ids are looked up by name through RHelper rather than through a generated R
			// class.
			SeekBar seekBar = (SeekBar)dialog.findViewById(RHelper.getResource("id.seekbar"));
			for (int k = 0; k < steps[i]; k++) {
				seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			}
			assertEquals(keys[i], labels[i], ((TextView)dialog.findViewById(RHelper.getResource("id.tv_curval"))).getText().toString());
			pressOk(dialog);
		}

		// The service is started only after all three dialogs are confirmed, so it reads the saved
		// values together.
		MazecPreferences prefs = startInputMethod();
		assertEquals(800, prefs.autoScrollDelay);
		assertEquals(1200, prefs.autoCommitDelay);
		assertEquals(0.5f, prefs.wordspacingCoef, 0.0001f);
	}

	@Test
	public void clearConversionLearningForgetsTheLearnedWords() throws Exception {
		install("en_US");
		// A converter for en_US made directly, outside the screen, so the test can check what the
		// clear removes from its stored data.
		ConvertEngine converter = ConvertEngine.createConverter(mApp, "en_US");
		// The last argument true makes this commit count as learning, so "Hallo" is learned as a
		// candidate for "hello"; the user word added next is kept apart from the learning.
		converter.commit(new RACConfig(), new MmjiWord("Hallo", "hello"), true);
		converter.addUserWord(new MmjiWord("Hullo", "hello"));
		// Checked first so that its absence after the clear shows the clear removed it.
		assertTrue(candidates(converter).contains("Hallo"));

		MazecPreferenceActivity activity = open();
		pressOk(((DialogPreference)click(activity, "pref_key_clear_learn_conversion")).getDialog());

		List<String> candidates = candidates(converter);
		assertFalse(candidates.contains("Hallo"));
		// user words are not learning
		assertTrue(candidates.contains("Hullo"));
		// Released only after the checks, since candidates() still uses it.
		converter.destroy();
	}

	private static List<String> candidates(ConvertEngine converter) {
		List<String> texts = new ArrayList<String>();
		// Collects the candidate texts that converting "hello" yields for the index 0 passed to
		// getCandidates.
		for (MmjiWord word : converter.convert(new RACConfig(), "hello", new RACExecContext()).getCandidates(new int[] {0})) {
			texts.add(word.getCandidate());
		}
		return texts;
	}

	@Test
	public void learningSwitchesReachTheInputMethod() throws Exception {
		japanese();
		MazecPreferenceActivity activity = open();
		// Each click toggles a checkbox; the assertions after one click show that both switches
		// start enabled.
		click(activity, "learn_recognition_enabled");
		click(activity, "learn_conversion_enabled");

		MazecPreferences prefs = startInputMethod();
		assertFalse(prefs.learnRecognitionEnabled);
		assertFalse(prefs.learnConversionEnabled);
		// With recognition learning off, the ja_JP implicit learning limit drops to 0.
		assertEquals(0, MazecConfig.getRecognitionImplicitLearningLimit("ja_JP"));

		// A second click turns recognition learning back on, and the limit becomes positive again.
		click(activity, "learn_recognition_enabled");
		prefs = startInputMethod();
		assertTrue(prefs.learnRecognitionEnabled);
		assertTrue(MazecConfig.getRecognitionImplicitLearningLimit("ja_JP") > 0);
	}

	@Test
	public void checkForUpdatesStartsTheUpdateCheck() throws Exception {
		install("en_US");
		MazecPreferenceActivity activity = open();
		click(activity, "pref_key_update_dictionaries");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckUpdateActivity.class.getName(), started.getComponent().getClassName());
		// The boolean extra is expected true for a check started from this screen.
		assertTrue(started.getBooleanExtra("com.zenvitec.mazecenshowmsg", false));
	}

	@Test
	public void helpOpensTheOnlineManualInTheBrowser() throws Exception {
		install("en_US");
		MazecPreferenceActivity activity = open();
		click(activity, "pref_key_help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://help.vendor.example/manual/"), started.getData());
		// No component is set, so the intent is implicit and is resolved by whatever app handles
		// viewing the address.
		assertNull(started.getComponent());
	}

	@Test
	public void theCopyrightPageOpensInTheHtmlViewer() throws Exception {
		install("en_US");
		MazecPreferenceActivity activity = open();
		click(activity, "pref_key_copyright");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlViewerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Copyright", started.getStringExtra("title"));
		String url = started.getStringExtra("url");
		assertEquals("file:///android_asset/copyright.html", url);
		// Strips the asset prefix to open the same page from the assets, checking that the file
		// exists and holds the expected text.
		InputStream page = mApp.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Copyright"));
		page.close();
	}
}
