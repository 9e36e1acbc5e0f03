package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zenvitec.mazec.ui.HandWritingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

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

	private Activity mActivity;
	private EditText mEdit;
	private ServiceController<MazecIms> mController;
	private MazecIms mIms;
	private InputMethod mInputMethod;
	private InputMethodSession mSession;
	private HandWritingView mHwView;
	private final int[] mSelection = { -1, -1, -1, -1 };
	private long mTime;

	@Before
	public void start() {
		// the startup update check goes to this machine, where nothing answers
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:9/");
		// the process-wide language manager of an earlier test holds that test's application
		ReflectionHelpers.setStaticField(LangResouceManager.class, "mInstance", null);

		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		mActivity = activity.get();
		mEdit = new EditText(mActivity);
		mActivity.setContentView(mEdit);
		mEdit.requestFocus();
		// the editor's window has the focus, so the keys the input method sends reach the editor
		activity.windowFocusChanged(true);

		mController = Robolectric.buildService(MazecIms.class).create();
		mIms = mController.get();
		mInputMethod = mIms.onCreateInputMethodInterface();
		mSession = mIms.onCreateInputMethodSessionInterface();
		// the system gives the input method's window its token
		ReflectionHelpers.callInstanceMethod(mIms.getWindow(), "setToken",
				ClassParameter.from(IBinder.class, new Binder()));
		startInput(new EditorInfo());
		mHwView = (HandWritingView) find("id.handwriting_view");
	}

	@After
	public void stop() {
		mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null);
		idle();
		mController.destroy();
		settle(() -> BackgroundTaskHandler.getHandler() == null);
	}

	/** Starts input on the editor and shows the input view, as the input method manager does. */
	private void startInput(EditorInfo info) {
		InputConnection ic = mEdit.onCreateInputConnection(info);
		info.packageName = mActivity.getPackageName();
		mInputMethod.startInput(ic, info);
		mInputMethod.showSoftInputWithToken(0, null, new Binder(), null);
		settle(() -> "en_US".equals(mIms.getLanguage()));
	}

	private View find(String id) {
		return mIms.getInputView().findViewById(RHelper.getResource(id));
	}

	/** Runs the main looper and the background thread until done holds. */
	private void settle(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	/** Lets 50 ms pass and tells the input method of selection changes, as the framework does. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Editable text = mEdit.getText();
		int[] now = { mEdit.getSelectionStart(), mEdit.getSelectionEnd(),
				BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text) };
		if (now[0] != mSelection[0] || now[1] != mSelection[1] || now[2] != mSelection[2] || now[3] != mSelection[3]) {
			mSession.updateSelection(mSelection[0], mSelection[1], now[0], now[1], now[2], now[3]);
			System.arraycopy(now, 0, mSelection, 0, 4);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void stroke(float... xy) {
		long down = mTime += 100;
		mHwView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length - 2; i += 2) {
			mHwView.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		mHwView.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 10, MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** A vertical line from the top line to the base line, an l. */
	private void l(float x) {
		float[] xy = new float[20];
		for (int i = 0; i < 10; i++) {
			xy[2 * i] = x;
			xy[2 * i + 1] = 50 + 80 * i / 9f;
		}
		stroke(xy);
	}

	/** A loop from its top, anticlockwise, an o. */
	private void o(float cx) {
		float[] xy = new float[42];
		for (int i = 0; i <= 20; i++) {
			double a = 2 * Math.PI * i / 20;
			xy[2 * i] = (float) (cx - 20 * Math.sin(a));
			xy[2 * i + 1] = (float) (110 - 20 * Math.cos(a));
		}
		stroke(xy);
	}

	/** Writes "lo" at x and waits for its recognition and prediction. */
	private void writeLo(float x) {
		l(x);
		o(x + 35);
		settle(() -> mIms.getHwrResult() != null && "lo".equals(mIms.getHwrResult().getTopCandidateString())
				&& mIms.getCnvResult() != null && "lo".equals(mIms.getCnvResult().getInput()));
		// the tiles follow the result half a second later
		for (int i = 0; i < 12; i++) {
			idle();
		}
	}

	private void touch(View v, int action, float screenX, float screenY) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		MotionEvent e = MotionEvent.obtain(mTime, mTime += 10, action, screenX, screenY, 0);
		e.offsetLocation(-loc[0], -loc[1]);
		v.dispatchTouchEvent(e);
	}

	/** Presses a button at its centre and lifts at the screen point given (the centre if none). */
	private void press(String id, float... upAt) {
		View v = find(id);
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		if (upAt.length > 0) {
			touch(v, MotionEvent.ACTION_MOVE, upAt[0], y);
			x = upAt[0];
		}
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Taps the first candidate of the candidates bar. */
	private void tapFirstCandidate() {
		View bar = find("id.cnv_candidates_bar_panel");
		int[] loc = new int[2];
		bar.getLocationOnScreen(loc);
		touch(bar, MotionEvent.ACTION_DOWN, loc[0] + 5, loc[1] + 10);
		touch(bar, MotionEvent.ACTION_UP, loc[0] + 5, loc[1] + 10);
		idle();
	}

	private String text() {
		return mEdit.getText().toString();
	}

	@Test
	public void startWriteAndPrint() {
		writeLo(40);
		tapFirstCandidate();
		System.out.println("editor: [" + text() + "]");
		assertEquals("lo ", text());
	}

	@Test
	public void firstRunInstallsEnglish() {
		File lang = new File(mIms.getLangDicDir(), "en_US");
		assertTrue(new File(lang, "manifest.json").isFile());
		assertTrue(new File(lang, "images/lang_symbol@2x.png").isFile());
		assertEquals(Arrays.asList("en_US"), LangResouceManager.getInstance(mIms).getAvailableLanguages(true, true));
		// the overlay that holds off input until a language is there is gone
		assertEquals(View.GONE, find("id.progress_overlay").getVisibility());
	}

	@Test
	public void writingShowsTilesAndPredictions() {
		assertEquals(View.INVISIBLE, find("id.enter_convert").getVisibility());
		writeLo(40);
		// one tile a character, the text as composing text and the conversion bar's candidates
		assertEquals(2, mIms.getHwrResult().getCount());
		assertEquals("l", mIms.getHwrResult().getCandidates(0).getMostProbableCandidate().text);
		assertEquals("lo", text());
		assertEquals(0, BaseInputConnection.getComposingSpanStart(mEdit.getText()));
		assertEquals("lo", mIms.getCnvResult().getCandidates(TYPES).get(0).getCandidate());
		assertEquals(View.VISIBLE, find("id.enter_convert").getVisibility());
		assertEquals(View.VISIBLE, find("id.delete_stroke").getVisibility());
		assertEquals(View.INVISIBLE, find("id.delete_backward").getVisibility());
	}

	@Test
	public void pickingCandidatesCommitsAndPredictsTheNextWord() {
		writeLo(40);
		tapFirstCandidate();
		settle(() -> !mIms.getHwStrokesModel().hasStrokes());
		assertEquals("lo ", text());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(mEdit.getText()));
		// o then l: "ol" follows "lo" and is learned so
		o(75);
		l(110);
		settle(() -> mIms.getCnvResult() != null && "ol".equals(mIms.getCnvResult().getInput()));
		tapFirstCandidate();
		writeLo(40);
		tapFirstCandidate();
		settle(() -> mIms.getCnvResult() != null && mIms.getCnvResult().getInput().isEmpty()
				&& !mIms.getCnvResult().getCandidates(TYPES).isEmpty());
		assertEquals("lo ol lo ", text());
		tapFirstCandidate();
		assertEquals("lo ol lo ol ", text());
	}

	@Test
	public void allCandidatesPopupSelectsAnotherCharacter() {
		writeLo(40);
		// the l's tile stands under it; a tap opens all its candidates: l 1 I | ...
		MotionEvent down = MotionEvent.obtain(mTime, mTime, MotionEvent.ACTION_DOWN, 40, mHwView.getHeight() - 18, 0);
		mHwView.dispatchTouchEvent(down);
		mHwView.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime += 10, MotionEvent.ACTION_UP, 40, mHwView.getHeight() - 18, 0));
		idle();
		PopupWindow popup = shadowOf(mIms.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View cells = popup.getContentView().findViewById(RHelper.getResource("id.hwr_candidates_view"));
		cells.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime, MotionEvent.ACTION_DOWN, 64, 22, 0));
		cells.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime += 10, MotionEvent.ACTION_UP, 64, 22, 0));
		settle(() -> "1o".equals(mIms.getCnvResult().getInput()));
		assertFalse(popup.isShowing());
		assertEquals("1o", mIms.getHwrResult().getTopCandidateString());
		assertEquals("1o", text());
	}

	@Test
	public void deleteStrokeButtonDeletesLastStrokeBlockOrAll() {
		writeLo(40);
		l(150);
		o(185);
		settle(() -> "lo lo".equals(mIms.getCnvResult().getInput()));
		View button = find("id.delete_stroke");
		int[] loc = new int[2];
		button.getLocationOnScreen(loc);
		// the popup opens leftwards from the button: last stroke, last block, all
		float one = loc[0] + button.getWidth() / 2f;
		float step = mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_w")) / 3f;
		press("id.delete_stroke", one);
		settle(() -> "lo l".equals(mIms.getCnvResult().getInput()));
		press("id.delete_stroke", one - step);
		settle(() -> "lo".equals(mIms.getCnvResult().getInput()));
		assertEquals("lo", text());
		press("id.delete_stroke", one - 2 * step);
		settle(() -> !mIms.getHwStrokesModel().hasStrokes() && mIms.getCnvResult() == null);
		assertEquals("", text());
		assertEquals(View.VISIBLE, find("id.delete_backward").getVisibility());
	}

	@Test
	public void spaceBackspaceNewLineAndActionKeys() {
		writeLo(40);
		// space commits the word first
		press("id.enter_space");
		assertEquals("lo ", text());
		press("id.delete_backward");
		assertEquals("lo", text());
		press("id.new_line");
		assertEquals("lo\n", text());

		int[] action = { 0 };
		mEdit.setSingleLine();
		mEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEdit.setOnEditorActionListener((v, id, event) -> {
			action[0] = id;
			return true;
		});
		startInput(new EditorInfo());
		assertEquals(View.INVISIBLE, find("id.new_line").getVisibility());
		assertEquals(View.VISIBLE, find("id.im_action").getVisibility());
		press("id.im_action");
		assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
	}

	@Test
	public void backspaceInEmptyEditorIsHarmless() {
		press("id.delete_backward");
		press("id.delete_backward");
		assertEquals("", text());
		writeLo(40);
		assertEquals("lo", text());
	}

	@Test
	public void cursorKeysMoveTheCursor() {
		mEdit.setText("abc");
		mEdit.setSelection(3);
		idle();
		press("id.cursor_left_key");
		press("id.cursor_left_key");
		assertEquals(1, mEdit.getSelectionStart());
		press("id.cursor_right_key");
		assertEquals(2, mEdit.getSelectionStart());
		// the cursor key's popup: sliding onto its left key moves left once
		View key = find("id.cursor_key");
		int[] loc = new int[2];
		key.getLocationOnScreen(loc);
		int keyW = mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor"));
		int blank = mIms.getResources().getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor_blank"));
		float popupLeft = loc[0] + (key.getWidth() - (2 * keyW + blank)) / 2f;
		press("id.cursor_key", popupLeft + keyW * 0.75f);
		assertEquals(1, mEdit.getSelectionStart());
	}

	@Test
	public void hideKeyHidesTheInputMethod() throws Exception {
		// the system: asked by the input method to hide its window, it hides it
		Class<?> ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations");
		Object system = Proxy.newProxyInstance(ops.getClassLoader(), new Class<?>[] { ops }, (proxy, method, args) -> {
			if (method.getName().equals("hideMySoftInput")) {
				((CompletableFuture<?>) args[3]).complete(null);
				new Handler(Looper.getMainLooper()).post(() -> mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null));
			}
			return null;
		});
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mIms, "mPrivOps"), "set", ClassParameter.from(ops, system));
		assertTrue(mIms.isInputViewShown());
		find("id.hide_key").performClick();
		idle();
		assertFalse(mIms.isInputViewShown());
	}

	@Test
	public void autoSpaceBetweenLatinWords() {
		writeLo(40);
		press("id.enter_convert");
		writeLo(40);
		press("id.enter_convert");
		assertEquals("lo lo ", text());
		// a slash gets no space after it
		stroke(110, 50, 90, 70, 70, 90, 50, 110, 30, 130);
		settle(() -> mIms.getCnvResult() != null && "/".equals(mIms.getCnvResult().getInput()));
		press("id.enter_convert");
		assertTrue(text().startsWith("lo lo") && text().endsWith("/"));
	}
}
