package com.zenvitec.mazec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;

import com.zenvitec.mazec.ui.HandWritingView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the input method as Android does (MazecIms created, given an editor's
 * EditorInfo and input connection, and shown, which creates and starts its input view), writes
 * strokes on HandWritingView as touch events and presses the input view's buttons. Recognition
 * runs on the native stand-in. Call start() in a test's @Before and stop() in its @After.
 */
public class ImeHarness {

	public Activity mActivity;
	public EditText mEdit;
	public ServiceController<MazecIms> mController;
	public MazecIms mIms;
	public InputMethod mInputMethod;
	public InputMethodSession mSession;
	public HandWritingView mHwView;
	private final int[] mSelection = { -1, -1, -1, -1 };
	public long mTime;

	/** Starts the input method on an editor in an activity, as Android does. */
	public void start() {
		// the startup update check goes to this machine, where nothing answers
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:9/");
		// the process-wide language manager of an earlier test holds that test's application
		ReflectionHelpers.setStaticField(LangResouceManager.class, "mInstance", null);

		mActivity = Robolectric.setupActivity(Activity.class);
		mEdit = new EditText(mActivity);
		mActivity.setContentView(mEdit);
		mEdit.requestFocus();

		mController = Robolectric.buildService(MazecIms.class).create();
		mIms = mController.get();
		mInputMethod = mIms.onCreateInputMethodInterface();
		mSession = mIms.onCreateInputMethodSessionInterface();
		// the system gives the input method's window its token
		ReflectionHelpers.callInstanceMethod(mIms.getWindow(), "setToken",
				ClassParameter.from(IBinder.class, new Binder()));
		startInput(new EditorInfo());
	}

	/** Hides and destroys the input method, and waits for its background thread to end. */
	public void stop() {
		mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null);
		idle();
		mController.destroy();
		settle(() -> BackgroundTaskHandler.getHandler() == null);
	}

	/** Starts input on the editor and shows the input view, as the input method manager does. */
	public void startInput(EditorInfo info) {
		InputConnection ic = mEdit.onCreateInputConnection(info);
		info.packageName = mActivity.getPackageName();
		mInputMethod.startInput(ic, info);
		mInputMethod.showSoftInputWithToken(0, null, new Binder(), null);
		settle(() -> "en_US".equals(mIms.getLanguage()));
		// each start builds a new input view
		mHwView = (HandWritingView) find("id.handwriting_view");
	}

	public View find(String id) {
		return mIms.getInputView().findViewById(RHelper.getResource(id));
	}

	/** Runs the main looper and the background thread until done holds. */
	public void settle(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			SystemClock.sleep(0);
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
	public void idle() {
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

	public void stroke(float... xy) {
		long down = mTime += 100;
		mHwView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length - 2; i += 2) {
			mHwView.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		mHwView.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 10, MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** A vertical line from the top line to the base line, an l. */
	public void l(float x) {
		float[] xy = new float[20];
		for (int i = 0; i < 10; i++) {
			xy[2 * i] = x;
			xy[2 * i + 1] = 50 + 80 * i / 9f;
		}
		stroke(xy);
	}

	/** A loop from its top, anticlockwise, an o. */
	public void o(float cx) {
		float[] xy = new float[42];
		for (int i = 0; i <= 20; i++) {
			double a = 2 * Math.PI * i / 20;
			xy[2 * i] = (float) (cx - 20 * Math.sin(a));
			xy[2 * i + 1] = (float) (110 - 20 * Math.cos(a));
		}
		stroke(xy);
	}

	/** Writes "lo" at x and waits for its recognition and prediction. */
	public void writeLo(float x) {
		l(x);
		o(x + 35);
		settle(() -> mIms.getHwrResult() != null && "lo".equals(mIms.getHwrResult().getTopCandidateString())
				&& mIms.getCnvResult() != null && "lo".equals(mIms.getCnvResult().getInput()));
		// the tiles follow the result half a second later
		for (int i = 0; i < 12; i++) {
			idle();
		}
	}

	public void touch(View v, int action, float screenX, float screenY) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		MotionEvent e = MotionEvent.obtain(mTime, mTime += 10, action, screenX, screenY, 0);
		e.offsetLocation(-loc[0], -loc[1]);
		v.dispatchTouchEvent(e);
	}

	/** Presses a button at its centre and lifts at the screen point given (the centre if none). */
	public void press(String id, float... upAt) {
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
	public void tapFirstCandidate() {
		View bar = find("id.cnv_candidates_bar_panel");
		int[] loc = new int[2];
		bar.getLocationOnScreen(loc);
		touch(bar, MotionEvent.ACTION_DOWN, loc[0] + 5, loc[1] + 10);
		touch(bar, MotionEvent.ACTION_UP, loc[0] + 5, loc[1] + 10);
		idle();
	}

	public String text() {
		return mEdit.getText().toString();
	}

	/** Taps the key of the keyboard shown that sends code. */
	public void key(int code) {
		android.inputmethodservice.KeyboardView kv = (android.inputmethodservice.KeyboardView) find("id.keyboard");
		for (android.inputmethodservice.Keyboard.Key k : kv.getKeyboard().getKeys()) {
			if (k.codes[0] == code) {
				float x = kv.getPaddingLeft() + k.x + k.width / 2f, y = kv.getPaddingTop() + k.y + k.height / 2f;
				long down = mTime += 100;
				kv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
				kv.dispatchTouchEvent(MotionEvent.obtain(down, mTime += 10, MotionEvent.ACTION_UP, x, y, 0));
				idle();
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	/** Gives the editor's window focus, as the system does; the editor drops key events without it. */
	public void focusWindow() {
		ReflectionHelpers.callInstanceMethod(mEdit.getViewRootImpl(), "windowFocusChanged",
				ClassParameter.from(boolean.class, true));
		idle();
	}

	/** the input method's requests to the system, by name, once watchSystem() is called */
	public final java.util.List<String> mSystemCalls = new java.util.ArrayList<>();
	private static Object sImm;

	/**
	 * Plays the system's side of the input method's requests, recording them in mSystemCalls: the
	 * input-method manager's calls (the input-method picker) and the input method's own requests
	 * (hiding itself, which hides the input view as the system does).
	 */
	public void watchSystem() throws ReflectiveOperationException {
		Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		if (sImm == null) {
			sImm = ReflectionHelpers.callStaticMethod(invoker, "getService");
		}
		Class<?> imm = Class.forName("com.android.internal.view.IInputMethodManager");
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", java.lang.reflect.Proxy.newProxyInstance(
				imm.getClassLoader(), new Class<?>[] { imm }, (proxy, m, args) -> {
					mSystemCalls.add(m.getName());
					return m.invoke(sImm, args);
				}));
		Class<?> ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations");
		Object privOps = java.lang.reflect.Proxy.newProxyInstance(ops.getClassLoader(), new Class<?>[] { ops }, (proxy, m, args) -> {
			mSystemCalls.add(m.getName());
			for (Object arg : args != null ? args : new Object[0]) {
				if (arg instanceof java.util.concurrent.CompletableFuture) {
					((java.util.concurrent.CompletableFuture<Object>) arg).complete(null);
				}
			}
			if (m.getName().equals("hideMySoftInput")) {
				new android.os.Handler(Looper.getMainLooper()).post(
						() -> mInputMethod.hideSoftInputWithToken(0, null, new Binder(), null));
			}
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(mIms, "mPrivOps"), "set",
				ClassParameter.from(ops, privOps));
	}

	/** The window manager makes the input method's window visible or not, as on a device. */
	public void windowVisible(boolean visible) {
		ReflectionHelpers.callInstanceMethod(mIms.getWindow().getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, visible));
		idle();
	}
}
