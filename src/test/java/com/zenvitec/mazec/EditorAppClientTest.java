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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
	@Test
	public void noteAnytimePensStrokesReeditAndConversion() throws InterruptedException {
		startClient("com.zenvitec.mazec-api?ver=2&input_mode=stroke&acs=false");
		Bundle started = sent(NA + "client_notify.input_start");
		assertEquals(2, started.getInt("ver"));
		assertTrue(started.getBoolean("support_reedit") && started.getBoolean("support_stroke2text"));
		assertEquals(MazecIms.INPUT_MODE_STROKE, ime.mIms.getInputMode());

		// the first default pen draws opaque black
		ime.l(40);
		ime.o(75);
		ime.press("id.enter_stroke");
		StrokesAndStyles written = sent(NA + "client_action.commit").getParcelable("stroke_data");
		Strokes word = written.getStrokesList().get(0);
		assertEquals(2, word.getStrokeCount());
		assertEquals(0xFF000000, word.iterator().next().getStyle().getLineColor());

		// the app's pen set and current pen, and the app's back colour
		NtPenStyle pen = new NtPenStyle();
		pen.setType("standard");
		pen.setLineColor(0xFF0000FF);
		pen.setLineAlpha(1.0f);
		pen.setLineWidth(3.0f);
		ArrayList<NtPenStyle> pens = new ArrayList<>(ime.mIms.getPenStyles());
		pens.add(pen);
		Bundle props = new Bundle();
		props.putParcelableArrayList("pen_set", pens);
		props.putInt("cur_pen_index", 5);
		props.putInt("back_color", 0xFFFFFFE0);
		ime.mSession.appPrivateCommand(NA + "action.set_properties", props);
		assertEquals(6, ime.mIms.getPenStyles().size());
		assertEquals(pen, ime.mIms.getCurrentPenStyle());
		assertEquals(0xFFFFFFE0, ime.mIms.getBackgroundColor());
		ime.l(40);
		ime.press("id.enter_stroke");
		StrokesAndStyles blue = sent(NA + "client_action.commit").getParcelable("stroke_data");
		assertEquals(0xFF0000FF, blue.getStrokesList().get(0).iterator().next().getStyle().getLineColor());

		// re-edit: the strokes sent back are counted and recognized; in stroke mode skip moves on
		Bundle reedit = new Bundle();
		reedit.putBoolean("reediting", true);
		ime.mSession.appPrivateCommand(NA + "action.reediting", reedit);
		assertEquals(View.VISIBLE, ime.find("id.in_reedit_label").getVisibility());
		assertEquals("text", sent(NA + "client_notify.properties_changed").getString("input_mode"));
		Bundle strokes = new Bundle();
		strokes.putParcelable("stroke_data", written);
		ime.mSession.appPrivateCommand(NA + "action.set_strokes", strokes);
		assertEquals(1, sent(NA + "action_reply.set_strokes").getInt("count"));
		ime.settle(() -> ime.mIms.getHwrResult() != null && "lo".equals(ime.mIms.getHwrResult().getTopCandidateString()));
		Bundle mode = new Bundle();
		mode.putString("input_mode", "stroke");
		ime.mSession.appPrivateCommand(NA + "action.set_properties", mode);
		ime.mIms.clearStrokes();
		ime.idle();
		ime.press("id.skip_reedit");
		assertTrue(mActions.contains(NA + "client_action.skip_reedit"));
		reedit.putBoolean("reediting", false);
		ime.mSession.appPrivateCommand(NA + "action.reediting", reedit);
		assertFalse(ime.mIms.isInReedit());

		// reference strokes at the cursor
		ime.mSession.appPrivateCommand(NA + "notify.cursor_changed", strokes);
		assertEquals(2, ime.mIms.getRefStrokes().strokeCount());

		// strokes to text, as a service: the text and the strokes split by block, in English a word
		ime.mSession.appPrivateCommand(NA + "action.convert_strokes", strokes);
		ime.settle(() -> sent(NA + "action_reply.convert_strokes") != null);
		Bundle converted = sent(NA + "action_reply.convert_strokes");
		assertEquals("lo", converted.getString("text"));
		StrokesAndStyles split = converted.getParcelable("stroke_data");
		assertEquals(1, split.getStrokesList().size());
		assertEquals(2, split.getStrokesList().get(0).getStrokeCount());

		// input that ends before the text comes back drops the late text
		mActions.clear();
		ime.mSession.appPrivateCommand(NA + "action.convert_strokes", strokes);
		ime.startInput(new EditorInfo());
		CountDownLatch done = new CountDownLatch(1);
		BackgroundTaskHandler.getHandler().post(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		ime.idle();
		assertFalse(mActions.contains(NA + "action_reply.convert_strokes"));
	}
	@Test
	public void unknownValuesFromAnAppChangeNothing() {
		startClient("com.zenvitec.mazec-api?ver=2&input_mode=ink&filter=greek&acs_delay=soon&stroke_input=false");
		assertEquals(MazecIms.INPUT_MODE_TEXT, ime.mIms.getInputMode());
		assertEquals(0, ime.mIms.getPrefs().getFilter("en_US"));
		// stroke mode for an app that takes no strokes, a filter it has no name for
		Bundle props = new Bundle();
		props.putString("input_mode", "stroke");
		props.putString("filter", "greek");
		props.putInt("cur_pen_index", 9);
		ime.mSession.appPrivateCommand(NA + "action.set_properties", props);
		assertEquals(MazecIms.INPUT_MODE_TEXT, ime.mIms.getInputMode());
		assertEquals(0, ime.mIms.getPrefs().getFilter("en_US"));
		assertEquals(0, ime.mIms.getCurrentPenIndex());
		// strokes commands whose data holds no strokes
		ime.mSession.appPrivateCommand(NA + "action.set_strokes", new Bundle());
		assertEquals(0, sent(NA + "action_reply.set_strokes").getInt("count"));
		ime.mSession.appPrivateCommand(NA + "notify.cursor_changed", new Bundle());
		ime.mSession.appPrivateCommand(NA + "action.convert_strokes", new Bundle());
		ime.writeLo(40);
	}
}
