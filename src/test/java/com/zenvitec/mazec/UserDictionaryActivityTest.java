/*
 * Adds one user word through the settings screen's add-word dialog, then opens the word list and
 * checks that the word is shown there. The helpers shared with MazecPreferenceActivityTest reset
 * the languages, install en_US and open the preference activity, and the dialog is taken from the
 * preference that was clicked. The steps depend on their order: the list entry is disabled until a
 * word is saved, and the list activity is built from the intent that its click recorded.
 */
package com.zenvitec.mazec;

import static com.zenvitec.mazec.MazecPreferenceActivityTest.click;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.install;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.open;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.resetLanguages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.mazec.ui.UserDictionaryAddWordDialogPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a user word from the settings screen and listing it in UserDictionaryActivity. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryActivityTest {

	@Test
	public void anAddedWordIsListedAndAnEmptyWordIsRefused() throws Exception {
		// Resets the languages before en_US is installed, so the screen opens from a known state.
		resetLanguages();
		install("en_US");
		MazecPreferenceActivity activity = open();
		// There is no user word yet, so the list entry is disabled; the test checks later that
		// saving a word enables it.
		assertFalse(activity.findPreference("pref_key_user_word_list").isEnabled());

		UserDictionaryAddWordDialogPreference pref = (UserDictionaryAddWordDialogPreference)click(activity, "pref_key_add_user_word");
		AlertDialog dialog = (AlertDialog)pref.getDialog();
		EditText word = (EditText)dialog.findViewById(RHelper.getResource("id.edit_text_user_word"));
		EditText reading = (EditText)dialog.findViewById(RHelper.getResource("id.edit_text_user_reading"));
		// Pressing the dialog's positive button runs the add; it is pressed twice, first with the
		// word empty and then with it filled.
		View add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		// Only the reading is filled and the word field stays empty, which must be refused.
		reading.setText("mzc");
		add.performClick();
		// Idling the main looper lets the posted work, here the refusal alert, run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		String refused = RuntimeEnvironment.getApplication().getString(RHelper.getResource("string.msg_word_not_input"));
		assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The add dialog stays open after the refusal, so the same fields and button are used for
		// the second try.
		assertTrue(dialog.isShowing());

		word.setText("mazec");
		add.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(activity.findPreference("pref_key_user_word_list").isEnabled());

		click(activity, "pref_key_user_word_list");
		// Robolectric records the started activity instead of launching it, so the intent is read
		// back and the activity is built from it.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDictionaryActivity.class.getName(), started.getComponent().getClassName());
		UserDictionaryActivity list = Robolectric.buildActivity(UserDictionaryActivity.class, started).setup().get();
		ListView listView = (ListView)list.findViewById(RHelper.getResource("id.user_dictionary_list"));
		// Exactly one row: the refused attempt added nothing.
		assertEquals(1, listView.getAdapter().getCount());
		View item = listView.getAdapter().getView(0, null, listView);
		assertEquals("mazec", ((TextView)item.findViewById(RHelper.getResource("id.user_dictionary_word"))).getText().toString());
		assertEquals("mzc", ((TextView)item.findViewById(RHelper.getResource("id.user_dictionary_reading"))).getText().toString());
	}
}
