/*
 * Exercises handwritten character forms for ja_JP from the settings screen. A Z-shaped stroke is
 * registered as "乙", then seen in the list, recognised and deleted. Strokes sent in by the input
 * method are registered once a character is typed. Clearing recognition learning is checked to
 * keep registered forms. setUp resets the language manager and installs a bought ja_JP through the
 * shared settings helpers. recognizeZed builds a new recognizer each time and reads a Z at another
 * position and size, so a change in its top candidate reflects what was stored, not state held by
 * one recognizer.
 */
package com.zenvitec.mazec;

import static com.zenvitec.mazec.MazecPreferenceActivityTest.click;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.japanese;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.pressOk;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.resetLanguages;
import static com.zenvitec.mazec.MazecPreferenceActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.DialogPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.FlowLayout;
import com.zenvitec.mazec.ui.RecognizeUserCharView;
import com.zenvitec.mazec.ui.StrokeView;
import com.zenvitec.mazecapi.StrokesAndStyles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Character forms of the handwriting recognition user dictionary (ja_JP), from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeUserDictionaryTest {
	/**
	 * The Z's corners in unit coordinates in writing order: top left, top right, bottom left,
	 * bottom right; each of the three sides joins two consecutive corners.
	 */
	private static final float[][] ZED = { {0, 0}, {1, 0}, {0, 1}, {1, 1} };

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		resetLanguages();
		japanese();
	}

	/** A one-stroke Z of the given size, ten points a side. */
	private static List<PointF> zed(float x, float y, float size) {
		List<PointF> points = new ArrayList<PointF>();
		for (int side = 0; side < 3; side++) {
			for (int i = 0; i < 10; i++) {
				// t runs 0 to 0.9, so each side gives ten points without its end corner, e.g.
				// zed(20, 20, 100) goes from (20, 20) to (110, 20) and the diagonal starts at
				// (120, 20).
				float t = i / 10f;
				points.add(new PointF(x + size * (ZED[side][0] + (ZED[side + 1][0] - ZED[side][0]) * t),
						y + size * (ZED[side][1] + (ZED[side + 1][1] - ZED[side][1]) * t)));
			}
		}
		// The closing corner is added once here, making 31 points in all.
		points.add(new PointF(x + size, y + size));
		return points;
	}

	private static void write(View view, List<PointF> points) {
		// Events share down time 1000 and step 10 ms apart; the first point is DOWN, the last UP
		// and the rest MOVE, so the view records one stroke.
		long t = 1000;
		for (int i = 0; i < points.size(); i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(1000, t += 10, action, points.get(i).x, points.get(i).y, 0));
		}
	}

	private static HwStrokes strokes(List<PointF> points) {
		HwStroke stroke = new HwStroke(StrokeStyle.standartStyle(Color.BLACK, 0.4f, null));
		stroke.setPoints(points);
		HwStrokes strokes = new HwStrokes();
		strokes.setGuidelinesWithTop(0, 100);
		strokes.addStroke(stroke);
		return strokes;
	}

	/** What the ja_JP recognizer reads in a Z written elsewhere and larger. */
	private String recognizeZed() {
		// A Z drawn at 200, 10 with size 80 differs from the one registered at 20, 20 with size
		// 100, so a match shows the form is recognised beyond its exact points.
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext();
		String text = context.recognize(new HwRecognitionContext.RecognitionParam(strokes(zed(200, 10, 80)), 0,
				new float[] {0, 0, 100, 130}, 0, null, null, new RACExecContext())).getTopCandidateString();
		// The context is released before the recognizer that created it.
		recognizer.destroyContext(context);
		recognizer.destroy();
		return text;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void register(RecognizeUserDictionaryAddCharFormActivity activity, String character) {
		((EditText)activity.findViewById(RHelper.getResource("id.char_form_character"))).setText(character);
		// The idle lets the registration's toast and the activity's finish take place before the
		// test checks them.
		activity.findViewById(RHelper.getResource("id.char_form_register")).performClick();
		idle();
	}

	private static String string(String key) {
		// Messages are read from resources so the assertions match the text shown, whatever
		// language the resources hold.
		return RuntimeEnvironment.getApplication().getString(RHelper.getResource(key));
	}

	@Test
	public void aRegisteredFormIsListedRecognisedAndGoneAfterDelete() {
		// Before anything is registered, the Z must not already read as the character.
		assertNotEquals("乙", recognizeZed());

		ActivityController<MazecPreferenceActivity> settings = start();
		click(settings.get(), "pref_key_add_user_char_form");
		Intent started = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(RecognizeUserDictionaryAddCharFormActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<RecognizeUserDictionaryAddCharFormActivity> add =
				Robolectric.buildActivity(RecognizeUserDictionaryAddCharFormActivity.class, started).setup();
		StrokeView strokeView = (StrokeView)add.get().findViewById(RHelper.getResource("id.char_form_stroke_view"));
		// Writing on the stroke view through touch events, as a user would, gives exactly one
		// stroke.
		write(strokeView, zed(20, 20, 100));
		assertEquals(1, strokeView.getStrokes().strokeCount());
		register(add.get(), "乙");
		assertEquals(string("string.msg_char_form_registered"), ShadowToast.getTextOfLatestToast());
		assertTrue(add.get().isFinishing());
		// The add screen is closed before the character is recognised again.
		add.pause().stop().destroy();

		assertEquals("乙", recognizeZed());

		// the list item is enabled once the count arrives
		settings.pause().stop().restart().start().resume();
		idle();
		click(settings.get(), "pref_key_user_char_form_list");
		started = shadowOf(settings.get()).getNextStartedActivity();
		// The list intent is captured before the settings screen is destroyed.
		settings.pause().stop().destroy();
		assertEquals(RecognizeUserDictionaryListActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<RecognizeUserDictionaryListActivity> list =
				Robolectric.buildActivity(RecognizeUserDictionaryListActivity.class, started).setup();
		idle();
		FlowLayout forms = (FlowLayout)list.get().findViewById(RHelper.getResource("id.char_form_list"));
		assertEquals(1, forms.getChildCount());
		RecognizeUserCharView form = (RecognizeUserCharView)forms.getChildAt(0);
		assertEquals("乙", form.getText());

		View delete = list.get().findViewById(RHelper.getResource("id.char_form_delete"));
		// Delete stays disabled until a form is selected.
		assertFalse(delete.isEnabled());
		form.performClick();
		assertTrue(form.isSelected());
		// Selecting a form shows its stored stroke in the stroke view.
		assertEquals(1, ((StrokeView)list.get().findViewById(RHelper.getResource("id.char_form_stroke_view"))).getStrokes().strokeCount());
		delete.performClick();
		idle();
		assertEquals(0, forms.getChildCount());
		assertFalse(delete.isEnabled());
		list.pause().stop().destroy();

		// After the delete the Z no longer reads as the character, so removal reaches the
		// recognizer's data.
		assertNotEquals("乙", recognizeZed());
	}

	@Test
	public void theFormTheInputMethodSendsIsRegisteredOnceItsCharacterIsGiven() {
		// as MazecIms sends it with command 23 (REGISTER_HWR_CHAR)
		Intent intent = new Intent(mApp, RecognizeUserDictionaryAddCharFormActivity.class);
		// The strokes travel in the intent as a StrokesAndStyles built from
		// convertStrokesListToNA, and the screen shows them without any writing.
		intent.putExtra("strokes", new StrokesAndStyles(StrokeUtil.convertStrokesListToNA(Collections.singletonList(strokes(zed(0, 0, 50))))));
		ActivityController<RecognizeUserDictionaryAddCharFormActivity> add =
				Robolectric.buildActivity(RecognizeUserDictionaryAddCharFormActivity.class, intent).setup();
		StrokeView strokeView = (StrokeView)add.get().findViewById(RHelper.getResource("id.char_form_stroke_view"));
		assertEquals(1, strokeView.getStrokes().strokeCount());

		register(add.get(), "");
		assertEquals(string("string.msg_char_not_input"), ShadowToast.getTextOfLatestToast());
		// An empty character is refused with a message, and the screen stays open with its
		// strokes.
		assertFalse(add.get().isFinishing());

		register(add.get(), "乙");
		assertTrue(add.get().isFinishing());
		add.pause().stop().destroy();
		assertEquals("乙", recognizeZed());
	}

	@Test
	public void clearRecognitionLearningForgetsTheLearnedButKeepsTheRegisteredForms() {
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		// Two entries with the same strokes, learned with 1 and with 2 as their third argument;
		// only the first is counted for 1.
		recognizer.learnCharacter(new HwRecognizer.LearnCharacterParam("乙", strokes(zed(0, 0, 50)), 1, "tag"));
		recognizer.learnCharacter(new HwRecognizer.LearnCharacterParam("之", strokes(zed(0, 0, 50)), 2, "tag"));
		assertEquals(1, recognizer.getLearingCount(1));
		// Released before the screen runs the clear, and a new recognizer is built afterwards to
		// read the stored state.
		recognizer.destroy();

		ActivityController<MazecPreferenceActivity> settings = start();
		pressOk(((DialogPreference)click(settings.get(), "pref_key_clear_learn_recognition")).getDialog());
		settings.pause().stop().destroy();

		recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		assertEquals(0, recognizer.getLearingCount(1));
		// The clear removes the entry counted for 1 and leaves the one for 2.
		assertEquals(1, recognizer.getLearingCount(2));
		recognizer.destroy();
	}
}
