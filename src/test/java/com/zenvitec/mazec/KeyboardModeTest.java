/*
 * Drives the input method's keyboard mode through ImeHarness. Each test starts the service, gives
 * the editor window focus and records system calls, then sets the editor's input type or private
 * options, starts input and presses keys by code. Results are read from the editor's text, the
 * input mode number, the views shown, the input_mode preference and the activities started.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * Keyboard mode: the keyboards of the keyboard xml files, tapped as a user does, and their
 * special keys.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardModeTest {

	private final ImeHarness ime = new ImeHarness();

	@Before
	public void start() throws Exception {
		ime.start();
		ime.focusWindow();
		// watchSystem records calls to the system in mSystemCalls; the hide tests below count
		// "hideMySoftInput" there.
		ime.watchSystem();
	}

	@After
	public void stop() {
		ime.stop();
	}

	private int keyboardLabel(int index) {
		// Reads the first character of key 0's label on the keyboard now shown, which tells the
		// layouts apart: 'q', 'Q' or '1'.
		return ((KeyboardView) ime.find("id.keyboard")).getKeyboard().getKeys().get(index).label.charAt(0);
	}

	private void showAgain() {
		// After a hide, the input view is shown again the way the system would do it, with a new
		// window token, before the next key is pressed.
		ime.mInputMethod.showSoftInputWithToken(0, null, new Binder(), null);
		ime.idle();
	}

	@Test
	public void keysOfTheQwertyShiftAndSymbolsKeyboardsCommitIntoTheEditor() {
		// an address field starts in keyboard mode
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ime.startInput(new EditorInfo());
		// Mode 3 goes with the keyboard view being shown.
		assertEquals(3, ime.mIms.getInputMode());
		assertTrue(ime.find("id.keyboard").isShown());
		assertEquals('q', keyboardLabel(0));
		ime.key('h');
		ime.key('i');
		ime.key(-104);
		ime.key(-1);
		assertEquals('Q', keyboardLabel(0));
		ime.key('Q');
		assertEquals("hi Q", ime.text());
		ime.key(-5);
		ime.key(-2);
		assertEquals('1', keyboardLabel(0));
		ime.key('1');
		ime.key('@');
		ime.key(-101);
		ime.key(-2);
		// Two presses of -2 go from the shifted layout to symbols and back, as the labels 'Q', '1'
		// and 'Q' show.
		assertEquals('Q', keyboardLabel(0));
		ime.key('W');
		assertEquals("hi 1@\nW", ime.text());
	}

	@Test
	public void inkKeyNeedsAnEditorThatTakesStrokesAndAForcedModeIsNotKept() {
		// a fresh install: an address field forces keyboard mode, where INK keeps it
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		ime.startInput(new EditorInfo());
		ime.key(-108);
		assertEquals(3, ime.mIms.getInputMode());
		assertTrue(ime.find("id.keyboard").isShown());
		// an ordinary field opens in text mode
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		ime.startInput(new EditorInfo());
		// The forced mode 3 was not kept: the next ordinary field opens in mode 2 with the
		// handwriting view.
		assertEquals(2, ime.mIms.getInputMode());
		assertTrue(ime.find("id.handwriting_view").isShown());
	}

	@Test
	public void specialKeysHideOpenSettingsAndSwitchInputMode() {
		EditorInfo info = new EditorInfo();
		// The editor asks for mode 3 through its private IME options, so no address input type is
		// needed here.
		info.privateImeOptions = "com.velrelor.mazec=0.8&input_mode=3";
		ime.startInput(info);
		assertEquals(3, ime.mIms.getInputMode());

		ime.key(-107);
		assertEquals(1, Collections.frequency(ime.mSystemCalls, "hideMySoftInput"));
		assertFalse(ime.mIms.isInputViewShown());

		showAgain();
		ime.key(-103);
		Intent settings = shadowOf(ime.mIms).getNextStartedActivity();
		assertEquals(MazecPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				settings.getFlags());
		// Opening settings also hides the input method, which raises the count of hide calls from
		// one to two.
		assertEquals(2, Collections.frequency(ime.mSystemCalls, "hideMySoftInput"));

		// ink for an editor app that takes strokes, text, each kept in the preferences
		showAgain();
		ime.key(-108);
		assertEquals(1, ime.mIms.getInputMode());
		// Mode 1 is both the current mode and the stored input_mode value.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(ime.mIms).getInt("input_mode", 0));
		assertFalse(ime.find("id.keyboard").isShown());
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		ime.startInput(new EditorInfo());
		ime.key(-109);
		assertEquals(2, ime.mIms.getInputMode());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(ime.mIms).getInt("input_mode", 0));
		assertTrue(ime.find("id.handwriting_view").isShown());
		// the keyboard shown last is built again half a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
