/*
 * Tests the guide's import from the note app from start to finish. Each test installs a package
 * for the note app with its data folder beside this app's, writes that app's preferences file and
 * SQLite user dictionary there, then opens the guide, waits for the import button to be enabled,
 * clicks it and waits for the finished toast. The results are then read back from this app's
 * default preferences and from a ConvertEngine for en_US.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The import from the note app (BuildConfig.APP_ID_7NOTES), with that app's data made where
 * Android keeps it: its data folder beside this app's, holding shared_prefs/ and databases/.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallGuideImportTest {
	private static final String NOTE_APP = BuildConfig.APP_ID_7NOTES;

	/**
	 * Installs the note app. Robolectric's createPackageContext takes the data folder from the
	 * package's ApplicationInfo.dataDir, which installPackage leaves as given.
	 */
	private static File installNoteApp() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = NOTE_APP;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = NOTE_APP;
		info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), NOTE_APP).getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		// The returned folder is where the tests then write shared_prefs/ and databases/.
		return new File(info.applicationInfo.dataDir);
	}

	/** The note app's English user dictionary with its dic table. */
	private static SQLiteDatabase createDictionary(File dataDir) {
		File file = new File(dataDir, "databases/writableEN.dic");
		// mkdirs makes sure the databases/ folder exists before the database file is opened in it.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table dic (candidate text, stroke text, type integer, posLeft integer, posRight integer,"
				+ " prevCandidate text, prevStroke text, prevPosLeft integer, prevPosRight integer)");
		return db;
	}

	private static void addRow(SQLiteDatabase db, int type, String word, String prevWord) {
		ContentValues values = new ContentValues();
		values.put("candidate", word);
		// stroke holds the lowercased candidate, so "Kyoto" gets stroke "kyoto"; the prev columns
		// are set only when a previous word is given and otherwise stay null.
		values.put("stroke", word.toLowerCase());
		values.put("type", type);
		values.put("posLeft", 0);
		values.put("posRight", 0);
		if (prevWord != null) {
			values.put("prevCandidate", prevWord);
			values.put("prevStroke", prevWord.toLowerCase());
			values.put("prevPosLeft", 0);
			values.put("prevPosRight", 0);
		}
		db.insert("dic", null, values);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls with real 20 ms sleeps between idles of the paused main looper, so work not driven
		// by that looper gets wall-clock time and whatever it posts back is run; after 20 s the
		// assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String string(String key) {
		return RuntimeEnvironment.getApplication().getString(RHelper.getResource(key));
	}

	/** Launches the guide, waits for the first-run language data, presses import and waits for its end. */
	private static void importFromNoteApp() throws Exception {
		final View button = InstallGuideActivityTest.view(InstallGuideActivityTest.launch(), "id.button_import_from_7notes");
		// The button is visible only because installNoteApp ran first; without that package,
		// InstallGuideActivityTest expects it to be gone.
		assertEquals(View.VISIBLE, button.getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return button.isEnabled();
			}
		});
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(string("string.import_finished"));
			}
		});
	}

	private static List<String> userWords(ConvertEngine engine) {
		List<String> words = new ArrayList<String>();
		for (MmjiWord word : engine.userWords()) {
			words.add(word.getCandidate());
		}
		return words;
	}

	@Test
	public void importsPreferencesUserWordsAndLearnedWordsStepByStep() throws Exception {
		File dataDir = installNoteApp();
		File prefs = new File(dataDir, "shared_prefs/" + NOTE_APP + "_preferences.xml");
		prefs.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(prefs);
		// Written in the SharedPreferences XML format with one int and one string entry, so the
		// checks below show that each is imported with its type kept: int 3 and string "40".
		writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "    <int name=\"input_mode\" value=\"3\" />\n"
				+ "    <string name=\"auto_scroll_area_width\">40</string>\n</map>\n");
		writer.close();
		SQLiteDatabase db = createDictionary(dataDir);
		addRow(db, 0, "Kyoto", null);
		addRow(db, 1, "good", null);
		// The "morning" row names "good" as its previous word, which is the sequence the test
		// later expects the converter to predict.
		addRow(db, 1, "morning", "good");
		db.close();

		importFromNoteApp();

		// Each progress message must have been shown as a toast; the loop checks that every one
		// appeared, not the order they came in.
		for (String key : new String[] {"import_start", "import_preference_start", "import_preference_finished",
				"import_user_dict_start", "import_user_words_start", "import_user_words_finished",
				"import_lean_words_start", "import_lean_words_finished", "import_user_dict_finished"}) {
			assertTrue(key, ShadowToast.showedToast(string("string." + key)));
		}
		SharedPreferences imported = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(3, imported.getInt("input_mode", 0));
		assertEquals("40", imported.getString("auto_scroll_area_width", null));

		ConvertEngine engine = ConvertEngine.createConverter(RuntimeEnvironment.getApplication(), "en_US");
		RACConfig rac = new RACConfig();
		try {
			// Only the type 0 row, "Kyoto", comes back as a user word; the type 1 rows are
			// expected as a learned sequence instead.
			assertEquals(List.of("Kyoto"), userWords(engine));
			// the learned sequence: after "good" the converter offers "morning"
			engine.commit(rac, new MmjiWord("good", "good", 0, 0), false);
			// After "good" is committed, a prediction on empty input that asks for candidate group
			// 3 only must put "morning" first.
			List<MmjiWord> next = engine.predict(rac, "", null, new RACExecContext()).getCandidates(new int[] {3});
			assertEquals("morning", next.get(0).getCandidate());
		} finally {
			// finally frees the RACConfig and the engine even when an assertion fails.
			rac.dispose();
			engine.destroy();
		}
	}

	@Test
	public void aFullUserDictionaryTakesOnlyTheNewestWordsAndSaysSo() throws Exception {
		File dataDir = installNoteApp();
		SQLiteDatabase db = createDictionary(dataDir);
		addRow(db, 0, "Older", null);
		addRow(db, 0, "Newer", null);
		db.close();
		ConvertEngine engine = ConvertEngine.createConverter(RuntimeEnvironment.getApplication(), "en_US");
		List<MmjiWord> words = new ArrayList<MmjiWord>();
		// With 1999 words already present, the test expects the dictionary to end at 2000 after
		// the import, so only one of the two imported rows fits, and the later row, "Newer", is
		// the one kept.
		for (int i = 0; i < 1999; i++) {
			words.add(new MmjiWord("w" + i, "w" + i));
		}
		assertTrue(engine.addUserWords(words));

		importFromNoteApp();

		assertTrue(ShadowToast.showedToast(string("string.import_user_words_partially")));
		List<String> userWords = userWords(engine);
		// The engine is destroyed before the assertions, so it is freed even when one of them
		// fails.
		engine.destroy();
		assertEquals(2000, userWords.size());
		assertTrue(userWords.contains("Newer"));
		assertFalse(userWords.contains("Older"));
	}
}
