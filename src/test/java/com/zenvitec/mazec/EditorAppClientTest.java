package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velrelor.common.stroke.MMJHandwriteStrokes;
import com.zenvitec.mazec.ui.HandWritingView;
import com.zenvitec.mazecapi.Strokes;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The two editor-app protocols (options in EditorInfo.privateImeOptions, commands through
 * onAppPrivateCommand, replies through performPrivateCommand) and stroke mode, with an editor
 * that records the commands the input method sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAppClientTest {

	private static final String N7 = "com.velrelor.mazec.action.";
	private static final String NA = "com.zenvitec.mazecapi.";

	private final ImeHarness ime = new ImeHarness();
	private final List<String> mActions = new ArrayList<>();
	private final List<Bundle> mData = new ArrayList<>();

	@Before
	public void start() {
		ime.start();
	}

	@After
	public void stop() {
		ime.stop();
	}

	/** Starts input on an editor of an app that gives these options and records what it is sent. */
	private void startClient(String options) {
		ime.mEdit = new EditText(ime.mActivity) {
			@Override
			public boolean onPrivateIMECommand(String action, Bundle data) {
				mActions.add(action);
				mData.add(data);
				return true;
			}
		};
		ime.mEdit.setPrivateImeOptions(options);
		ime.mActivity.setContentView(ime.mEdit);
		ime.mEdit.requestFocus();
		ime.startInput(new EditorInfo());
		// each start of the input view makes a new handwriting panel
		ime.mHwView = (HandWritingView) ime.find("id.handwriting_view");
	}

	/** The data of the last command of this name sent to the editor, null if none was. */
	private Bundle sent(String action) {
		int i = mActions.lastIndexOf(action);
		return i < 0 ? null : mData.get(i);
	}

	private void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int strokeCount(List<MMJHandwriteStrokes> list) {
		int n = 0;
		for (MMJHandwriteStrokes s : list) {
			n += s.strokeCount();
		}
		return n;
	}

	@Test
	public void sevenNotesStrokeModeCommitsOnButtonAndAfterThePause() {
		PreferenceManager.getDefaultSharedPreferences(ime.mIms).edit()
				.putBoolean("auto_commit_enabled", true).putInt("auto_commit_delay", 1500).commit();
		startClient("com.velrelor.mazec=0.8&input_mode=1");
		assertEquals(MazecIms.INPUT_MODE_STROKE, ime.mIms.getInputMode());
		assertEquals(Boolean.TRUE, sent(N7 + "reedit_supported").get("data"));
		assertNotNull(sent(N7 + "mazec_start"));

		// the button commits the ink as strokes, one piece a word, and it becomes the reference
		ime.l(40);
		ime.o(75);
		ime.l(200);
		ime.idle();
		assertEquals(View.VISIBLE, ime.find("id.enter_stroke").getVisibility());
		ime.press("id.enter_stroke");
		ArrayList<MMJHandwriteStrokes> committed = sent(N7 + "commit_strokes").getParcelableArrayList("data");
		assertEquals(2, committed.size());
		assertEquals(3, strokeCount(committed));
		assertFalse(ime.mIms.getHwStrokesModel().hasStrokes());
		assertEquals(1, ime.mIms.getRefStrokes().strokeCount());
		assertEquals("", ime.text());

		// after the preferences' pause, not before, the ink goes by itself
		mActions.clear();
		mData.clear();
		ime.l(40);
		wait(1200);
		assertNull(sent(N7 + "commit_strokes"));
		wait(400);
		assertEquals(1, strokeCount(sent(N7 + "commit_strokes").getParcelableArrayList("data")));
	}
	@Test
	public void sevenNotesReeditSetStrokesAndReference() {
		startClient("com.velrelor.mazec=0.8&input_mode=1");
		ime.l(40);
		ime.o(75);
		ime.press("id.enter_stroke");
		ArrayList<MMJHandwriteStrokes> written = sent(N7 + "commit_strokes").getParcelableArrayList("data");

		// re-edit takes text mode and shows its label; the strokes the app sends back are recognized
		ime.mSession.appPrivateCommand(N7 + "start_reedit", null);
		assertTrue(ime.mIms.isInReedit());
		assertEquals(2, sent(N7 + "input_mode_changed").getInt("data"));
		assertEquals(View.VISIBLE, ime.find("id.in_reedit_label").getVisibility());
		Bundle strokes = new Bundle();
		strokes.putParcelableArrayList("data", written);
		ime.mSession.appPrivateCommand(N7 + "set_strokes", strokes);
		assertEquals(1, sent(N7 + "result_of_set_strokes").getInt("data"));
		ime.settle(() -> ime.mIms.getHwrResult() != null && "lo".equals(ime.mIms.getHwrResult().getTopCandidateString()));

		// in stroke mode with no ink, skip asks the app for the next target
		Bundle mode = new Bundle();
		mode.putInt("data", MazecIms.INPUT_MODE_STROKE);
		ime.mSession.appPrivateCommand(N7 + "set_input_mode", mode);
		ime.mIms.clearStrokes();
		ime.idle();
		assertEquals(View.VISIBLE, ime.find("id.skip_reedit").getVisibility());
		ime.press("id.skip_reedit");
		assertNotNull(sent(N7 + "skip_reedit"));

		// the text at the cursor's ink is shown as reference, and goes with none
		Bundle ref = new Bundle();
		ref.putParcelable("data", written.get(0));
		ime.mSession.appPrivateCommand(N7 + "cursor_changed", ref);
		assertEquals(2, ime.mIms.getRefStrokes().strokeCount());
		ime.mSession.appPrivateCommand(N7 + "text_changed", new Bundle());
		assertNull(ime.mIms.getRefStrokes());

		ime.mSession.appPrivateCommand(N7 + "end_reedit", null);
		assertFalse(ime.mIms.isInReedit());
		assertEquals(View.GONE, ime.find("id.in_reedit_label").getVisibility());
	}
}
