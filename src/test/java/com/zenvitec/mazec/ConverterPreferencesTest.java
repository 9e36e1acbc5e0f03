/*
 * Checks the settings screen against a running input method: each test starts MazecIms through
 * ConversionJobsTest.startIms, builds the settings activity with Robolectric and drives its
 * preferences and dialogs as taps. Results are read back through the dialogs' messages, the user
 * dictionary screen, the input method's candidates, or a separate ConvertEngine opened on the same
 * dictionary. Each test builds settings activities anew, because a preference's enabled state is
 * checked only as the activity reads it.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen's jobs on the converter's dictionary: adding a user word, listing the user
 * words and clearing what the conversion learned.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterPreferencesTest {

	/**
	 * Created in setUp and destroyed in tearDown, so every test gets its own input method.
	 */
	private ServiceController<MazecIms> mController;
	private MazecIms mIms;

	@Before
	public void setUp() throws Exception {
		mController = ConversionJobsTest.startIms();
		mIms = mController.get();
	}

	/** Ends the input method and with it the background thread, which the next test starts anew. */
	@After
	public void tearDown() {
		mController.destroy();
	}

	/**
	 * A new activity each call, so preferences enabled or disabled by the dictionary's state are
	 * read again.
	 */
	private static MazecPreferenceActivity openSettings() {
		return Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
	}

	/** Taps the entry of the settings list, as the user does. */
	private static Preference tap(MazecPreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity against the adapter's rows, because performItemClick needs the
			// row's position rather than the Preference.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, 0);
			}
		}
		// Runs the work the click posted, so a DialogPreference's dialog is showing before the
		// caller asks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	private static AlertDialog addWord(MazecPreferenceActivity settings, String word, String reading) {
		return add((AlertDialog) ((DialogPreference) tap(settings, "pref_key_add_user_word")).getDialog(), word, reading);
	}

	/** Fills in the add-word dialog and taps its Add button. */
	private static AlertDialog add(AlertDialog dialog, String word, String reading) {
		((EditText) dialog.findViewById(R.id.edit_text_user_word)).setText(word);
		((EditText) dialog.findViewById(R.id.edit_text_user_reading)).setText(reading);
		// Idling afterwards lets the dialog either close on success or stay open and raise a
		// message dialog; callers tell these apart with isShowing().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * On a refused entry the newest alert dialog is the message, not the add-word dialog.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int userWordCount() {
		// A short-lived engine on the same dictionary; destroyed at once so it is not left open
		// beside the input method's own.
		ConvertEngine engine = ConvertEngine.createConverter(mIms, "en_US");
		int count = engine.userWords().length;
		engine.destroy();
		return count;
	}

	@Test
	public void anAddedWordIsInTheUserWordList() {
		MazecPreferenceActivity settings = openSettings();
		// With an empty dictionary the list entry is disabled, so the word below is the first.
		assertFalse(settings.findPreference("pref_key_user_word_list").isEnabled());
		assertFalse(addWord(settings, "Mazec", "mazec").isShowing());

		settings = openSettings();
		tap(settings, "pref_key_user_word_list");
		// The tap does not open the list itself but starts UserDictionaryActivity, which is built
		// from that intent.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		UserDictionaryActivity list = Robolectric.buildActivity(UserDictionaryActivity.class, intent).setup().get();
		ListView view = list.findViewById(R.id.user_dictionary_list);
		assertEquals(1, view.getAdapter().getCount());
		android.view.View item = view.getAdapter().getView(0, null, view);
		assertEquals("Mazec", ((TextView) item.findViewById(R.id.user_dictionary_word)).getText().toString());
		assertEquals("mazec", ((TextView) item.findViewById(R.id.user_dictionary_reading)).getText().toString());
	}

	@Test
	public void anEmptyWordOrReadingIsRefusedWithItsMessage() {
		MazecPreferenceActivity settings = openSettings();
		AlertDialog dialog = addWord(settings, "", "mazec");
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.msg_word_not_input), latestMessage());

		assertTrue(add(dialog, "Mazec", "").isShowing());
		assertEquals(settings.getString(R.string.msg_reading_not_input), latestMessage());
		// Both refusals left the dictionary empty.
		assertEquals(0, userWordCount());
	}

	@Test
	public void theUserDictionaryHoldsAtMostTwoThousandWords() {
		List<MmjiWord> words = new ArrayList<MmjiWord>();
		// 1999 words, one under the limit, so the add entry is still enabled and its dialog opens.
		for (int i = 0; i < 1999; i++) {
			words.add(new MmjiWord("word" + i, "word" + i));
		}
		ConvertEngine engine = ConvertEngine.createConverter(mIms, "en_US");
		assertTrue(engine.addUserWords(words));

		// the 2000th word comes from elsewhere while the dialog is open
		MazecPreferenceActivity settings = openSettings();
		AlertDialog dialog = (AlertDialog) ((DialogPreference) tap(settings, "pref_key_add_user_word")).getDialog();
		// Filling the dictionary to 2000 after the dialog opened forces the refusal to come from
		// the check made on Add, not from a disabled entry.
		engine.addUserWord(new MmjiWord("word1999", "word1999"));
		engine.destroy();
		assertTrue(add(dialog, "Mazec", "mazec").isShowing());
		assertEquals(String.format(settings.getString(R.string.msg_too_many_user_words), 2000), latestMessage());
		assertEquals(2000, userWordCount());

		assertFalse(openSettings().findPreference("pref_key_add_user_word").isEnabled());
	}

	@Test
	public void clearingTheLearningForgetsTheLearnedWordsOnly() throws Exception {
		// Two commits in a row teach the conversion a sequence; drain waits for the background
		// learning to finish.
		mIms.commitConvertCandidate(new MmjiWord("hello", "hello"));
		mIms.commitConvertCandidate(new MmjiWord("world", "world"));
		ConversionJobsTest.drain();
		MazecPreferenceActivity settings = openSettings();
		addWord(settings, "Mazec", "mazec");

		AlertDialog dialog = (AlertDialog) ((DialogPreference) tap(settings, "pref_key_clear_learn_conversion")).getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		mIms.commitConvertCandidate(new MmjiWord("hello", "hello"));
		ConversionJobsTest.drain();
		// After clearing, committing hello again yields no candidates, so nothing learned follows
		// it.
		assertEquals(Arrays.asList(), ConversionJobsTest.candidates(mIms));
		mIms.onEvent(MazecIms.MAZEC_CMD_PREDICT, "wor", null);
		ConversionJobsTest.drain();
		// Only the input itself is offered, so the learned world is gone.
		assertEquals(Arrays.asList("wor"), ConversionJobsTest.candidates(mIms));
		// The user word added before clearing is still there.
		assertEquals(1, userWordCount());
	}
}
