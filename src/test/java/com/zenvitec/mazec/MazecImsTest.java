package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.ui.CursorKeysPopupWindow;
import com.zenvitec.mazec.ui.CursorKeysPopuper;
import com.zenvitec.mazec.ui.HwStrokeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the input method as Android does and writes with it: MazecIms is created, given an
 * editor's EditorInfo and input connection, and shown, which creates and starts its input view.
 * Strokes go to HandWritingView as touch events; recognition runs on the native stand-in.
 * <p>
 * {@code mvn -q test -Dtest=MazecImsTest#startWriteAndPrint} writes "lo", picks it and prints the editor.
 * </p>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazecImsTest {

	/** candidate groups in the order the input view shows them */
	private static final int[] TYPES = { 0, 3, 1, 2, 4 };

	private final ImeHarness ime = new ImeHarness();

	@Before
	public void start() {
		ime.start();
		// the editor's window has the focus, so the keys the input method sends reach the editor
		ime.focusWindow();
	}

	@After
	public void stop() {
		ime.stop();
	}

	@Test
	public void startWriteAndPrint() {
		ime.writeLo(40);
		ime.tapFirstCandidate();
		System.out.println("editor: [" + ime.text() + "]");
		assertEquals("lo ", ime.text());
	}

	@Test
	public void firstRunInstallsEnglish() {
		File lang = new File(ime.mIms.getLangDicDir(), "en_US");
		assertTrue(new File(lang, "manifest.json").isFile());
		assertTrue(new File(lang, "images/lang_symbol@2x.png").isFile());
		assertEquals(Arrays.asList("en_US"), LangResouceManager.getInstance(ime.mIms).getAvailableLanguages(true, true));
		// the overlay that holds off input until a language is there is gone
		assertEquals(View.GONE, ime.find("id.progress_overlay").getVisibility());
	}

	@Test
	public void writingShowsTilesAndPredictions() {
		assertEquals(View.INVISIBLE, ime.find("id.enter_convert").getVisibility());
		ime.writeLo(40);
		// one tile a word, the text as composing text and the conversion bar's candidates
		assertEquals(1, ime.mIms.getHwrResult().getCount());
		assertEquals("lo", ime.mIms.getHwrResult().getCandidates(0).getMostProbableCandidate().text);
		assertEquals("lo", ime.text());
		assertEquals(0, BaseInputConnection.getComposingSpanStart(ime.mEdit.getText()));
		assertEquals("lo", ime.mIms.getCnvResult().getCandidates(TYPES).get(0).getCandidate());
		assertEquals(View.VISIBLE, ime.find("id.enter_convert").getVisibility());
		assertEquals(View.VISIBLE, ime.find("id.delete_stroke").getVisibility());
		assertEquals(View.INVISIBLE, ime.find("id.delete_backward").getVisibility());
	}

	@Test
	public void pickingCandidatesCommitsAndPredictsTheNextWord() {
		ime.writeLo(40);
		ime.tapFirstCandidate();
		ime.settle(() -> !ime.mIms.getHwStrokesModel().hasStrokes());
		assertEquals("lo ", ime.text());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(ime.mEdit.getText()));
		// o then l: "ol" follows "lo" and is learned so
		ime.o(75);
		ime.l(110);
		ime.settle(() -> ime.mIms.getCnvResult() != null && "ol".equals(ime.mIms.getCnvResult().getInput()));
		ime.tapFirstCandidate();
		ime.writeLo(40);
		ime.tapFirstCandidate();
		ime.settle(() -> ime.mIms.getCnvResult() != null && ime.mIms.getCnvResult().getInput().isEmpty()
				&& !ime.mIms.getCnvResult().getCandidates(TYPES).isEmpty());
		assertEquals("lo ol lo ", ime.text());
		ime.tapFirstCandidate();
		assertEquals("lo ol lo ol ", ime.text());
	}

	@Test
	public void allCandidatesPopupSelectsAnotherWord() {
		ime.writeLo(40);
		// the word's tile stands under it; a tap opens all its candidates: lo l0 1o ...
		MotionEvent down = MotionEvent.obtain(ime.mTime, ime.mTime, MotionEvent.ACTION_DOWN, 40, ime.mHwView.getHeight() - 18, 0);
		ime.mHwView.dispatchTouchEvent(down);
		ime.mHwView.dispatchTouchEvent(MotionEvent.obtain(ime.mTime, ime.mTime += 10, MotionEvent.ACTION_UP, 40, ime.mHwView.getHeight() - 18, 0));
		ime.idle();
		PopupWindow popup = shadowOf(ime.mIms.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View cells = popup.getContentView().findViewById(RHelper.getResource("id.hwr_candidates_view"));
		cells.dispatchTouchEvent(MotionEvent.obtain(ime.mTime, ime.mTime, MotionEvent.ACTION_DOWN, 106, 22, 0));
		cells.dispatchTouchEvent(MotionEvent.obtain(ime.mTime, ime.mTime += 10, MotionEvent.ACTION_UP, 106, 22, 0));
		ime.settle(() -> "1o".equals(ime.mIms.getCnvResult().getInput()));
		assertFalse(popup.isShowing());
		assertEquals("1o", ime.mIms.getHwrResult().getTopCandidateString());
		assertEquals("1o", ime.text());
	}

	@Test
	public void deleteStrokeButtonDeletesLastStrokeBlockOrAll() {
		// "vox ol", the x's "/" first: a block a word, of word candidates in English letters alone
		ime.stroke(20, 90, 35, 130, 50, 90);
		ime.o(80);
		ime.stroke(145, 90, 115, 130);
		ime.stroke(115, 90, 145, 130);
		ime.o(215);
		ime.l(250);
		ime.settle(() -> ime.mIms.getCnvResult() != null && "vox ol".equals(ime.mIms.getCnvResult().getInput()));
		assertEquals(2, ime.mIms.getHwrResult().getCount());
		for (HwCandidates word : ime.mIms.getHwrResult().getCandidatesList()) {
			assertTrue(word.getCount() > 1);
			for (int i = 0; i < word.getCount(); i++) {
				String text = word.getCandidateAt(i).text;
				assertEquals(text, word.getMostProbableCandidate().text.length(), text.length());
				assertFalse(text, text.matches(".*[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}\\p{IsHan}].*"));
			}
		}
		View button = ime.find("id.delete_stroke");
		int[] loc = new int[2];
		button.getLocationOnScreen(loc);
		// the popup opens leftwards from the button: last stroke, last block, all
		float one = loc[0] + button.getWidth() / 2f;
		float step = ime.mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_w")) / 3f;
		// the last block is the word "ol", the last stroke the x's "\"
		ime.press("id.delete_stroke", one - step);
		ime.settle(() -> "vox".equals(ime.mIms.getCnvResult().getInput()));
		assertEquals("vox", ime.text());
		// the model's listeners are told which stroke went
		List<HwStroke> removed = new ArrayList<>();
		ime.mIms.getHwStrokesModel().addListener(new HwStrokeAdapter() {
			@Override
			public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removals) {
				removed.addAll(removals);
			}
		});
		HwStroke last = ime.mIms.getHwStrokesModel().getHwStrokes().getStroke(3);
		ime.press("id.delete_stroke", one);
		ime.settle(() -> "vo/".equals(ime.mIms.getCnvResult().getInput()));
		assertEquals(Arrays.asList(last), removed);
		ime.press("id.delete_stroke", one - 2 * step);
		ime.settle(() -> !ime.mIms.getHwStrokesModel().hasStrokes() && ime.mIms.getCnvResult() == null);
		assertEquals("", ime.text());
		assertEquals(View.VISIBLE, ime.find("id.delete_backward").getVisibility());
	}

	@Test
	public void spaceBackspaceNewLineAndActionKeys() {
		ime.writeLo(40);
		// space commits the word first
		ime.press("id.enter_space");
		assertEquals("lo ", ime.text());
		ime.press("id.delete_backward");
		assertEquals("lo", ime.text());
		ime.press("id.new_line");
		assertEquals("lo\n", ime.text());

		int[] action = { 0 };
		ime.mEdit.setSingleLine();
		ime.mEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		ime.mEdit.setOnEditorActionListener((v, id, event) -> {
			action[0] = id;
			return true;
		});
		ime.startInput(new EditorInfo());
		assertEquals(View.INVISIBLE, ime.find("id.new_line").getVisibility());
		assertEquals(View.VISIBLE, ime.find("id.im_action").getVisibility());
		ime.press("id.im_action");
		assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
	}

	@Test
	public void backspaceInEmptyEditorIsHarmless() {
		ime.press("id.delete_backward");
		ime.press("id.delete_backward");
		assertEquals("", ime.text());
		ime.writeLo(40);
		assertEquals("lo", ime.text());
	}

	@Test
	public void cursorKeysMoveTheCursor() {
		ime.mEdit.setText("abc");
		ime.mEdit.setSelection(3);
		ime.idle();
		ime.press("id.cursor_left_key");
		ime.press("id.cursor_left_key");
		assertEquals(1, ime.mEdit.getSelectionStart());
		ime.press("id.cursor_right_key");
		assertEquals(2, ime.mEdit.getSelectionStart());
		// the cursor key's popup: sliding onto its left key moves left once
		View key = ime.find("id.cursor_key");
		int[] loc = new int[2];
		key.getLocationOnScreen(loc);
		int keyW = ime.mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor"));
		int blank = ime.mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor_blank"));
		float popupLeft = loc[0] + (key.getWidth() - (2 * keyW + blank)) / 2f;
		ime.press("id.cursor_key", popupLeft + keyW * 0.75f);
		assertEquals(1, ime.mEdit.getSelectionStart());
	}

	@Test
	public void cursorKeysPopupTellsTouchesApart() {
		View key = ime.find("id.cursor_key");
		int[] loc = new int[2];
		key.getLocationOnScreen(loc);
		ime.touch(key, MotionEvent.ACTION_DOWN, loc[0] + key.getWidth() / 2f, loc[1] + key.getHeight() / 2f);
		CursorKeysPopuper popup = (CursorKeysPopuper) shadowOf(ime.mIms.getApplication()).getLatestPopupWindow();
		int keyW = ime.mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor"));
		int blank = ime.mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor_blank"));
		int left = loc[0] + (key.getWidth() - (2 * keyW + blank)) / 2;
		int y = loc[1] + key.getHeight() - 1;
		assertEquals(CursorKeysPopupWindow.TOUCH_RESULT_ON, popup.touch(left + keyW * 3 / 4, y));
		assertEquals(CursorKeysPopupWindow.TOUCH_RESULT_KEEP, popup.touch(left + keyW * 3 / 4 + 1, y));
		assertEquals(CursorKeysPopupWindow.TOUCH_RESULT_CHANGE, popup.touch(left + keyW + blank + keyW / 4, y));
		// the gap between the keys is no key
		assertEquals(CursorKeysPopupWindow.TOUCH_RESULT_OFF, popup.touch(left + keyW + blank / 2, y));
		assertEquals(CursorKeysPopupWindow.TOUCH_RESULT_KEEP, popup.touch(left - 10, y));
		ime.touch(key, MotionEvent.ACTION_UP, loc[0] + key.getWidth() / 2f, loc[1] + key.getHeight() / 2f);
	}

	@Test
	public void hideKeyHidesTheInputMethod() throws Exception {
		// the system: asked by the input method to hide its window, it hides it
		ime.watchSystem();
		assertTrue(ime.mIms.isInputViewShown());
		ime.find("id.hide_key").performClick();
		ime.idle();
		assertFalse(ime.mIms.isInputViewShown());
	}

	@Test
	public void autoSpaceBetweenLatinWords() {
		ime.writeLo(40);
		ime.press("id.enter_convert");
		ime.writeLo(40);
		ime.press("id.enter_convert");
		assertEquals("lo lo ", ime.text());
		// a dash takes back the space before it and gets none after it; Enter takes back the word's space
		ime.stroke(30, 90, 50, 90, 70, 90, 90, 90);
		ime.settle(() -> ime.mIms.getCnvResult() != null && "-".equals(ime.mIms.getCnvResult().getInput()));
		ime.press("id.enter_convert");
		assertEquals("lo lo-", ime.text());
		ime.writeLo(40);
		ime.tapFirstCandidate();
		ime.press("id.new_line");
		assertEquals("lo lo-lo\n", ime.text());
	}

	@Test
	public void whatIsWrittenInAPasswordFieldIsNotLearned() {
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ime.startInput(new EditorInfo());
		// it starts with the keyboard: the grid menu switches to writing
		ime.press("id.menu");
		((PopupWindow) ReflectionHelpers.getField(ime.mIms.getInputView(), "mMenuPopupWnd")).getContentView()
				.findViewById(RHelper.getResource("id.input_mode_text")).performClick();
		ime.settle(() -> ime.mIms.getInputMode() == MazecIms.INPUT_MODE_TEXT);
		ime.writeLo(40);
		// with conversion off only what was written is offered
		ime.settle(() -> ime.mIms.getCnvResult() != null && "lo".equals(ime.mIms.getCnvResult().getInput()));
		assertEquals(1, ime.mIms.getCnvResult().getCandidates(TYPES).size());
		ime.tapFirstCandidate();
		ime.settle(() -> !ime.mIms.getHwStrokesModel().hasStrokes());
		// in an ordinary field "l" is not completed to the password's "lo"
		ime.mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		ime.startInput(new EditorInfo());
		ime.l(40);
		ime.settle(() -> ime.mIms.getCnvResult() != null && "l".equals(ime.mIms.getCnvResult().getInput()));
		assertFalse(ime.mIms.getCnvResult().getCandidates(TYPES).stream().anyMatch(w -> w.getCandidate().equals("lo")));
	}
}
