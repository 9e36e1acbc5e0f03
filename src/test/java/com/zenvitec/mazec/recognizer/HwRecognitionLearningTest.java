package com.zenvitec.mazec.recognizer;

import static com.zenvitec.mazec.recognizer.HwRecognitionTest.line;
import static com.zenvitec.mazec.recognizer.HwRecognitionTest.loop;
import static com.zenvitec.mazec.recognizer.HwRecognitionTest.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStrokes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Recognition learning of ja_JP through HwRecognizer, kept in the learning files of MazecConfig. */
@RunWith(RobolectricTestRunner.class)
public class HwRecognitionLearningTest {
	private final Context mApp = RuntimeEnvironment.getApplication();

	/** A one-stroke Z, a form none of the built-in shapes has. */
	private static HwStrokes zed(float x, float y, float size) {
		return strokes(HwRecognitionTest.stroke(Arrays.asList(new PointF(x, y), new PointF(x + size, y),
				new PointF(x, y + size), new PointF(x + size, y + size))));
	}

	private static String top(HwRecognitionContext context, HwStrokes strokes) {
		return HwRecognitionTest.recognize(context, strokes, 0, 0, null, null, new RACExecContext()).getTopCandidateString();
	}

	@Test
	public void aLearnedFormIsRecognisedListedAndGoneAfterDeleteAndReset() {
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext();
		assertNotEquals("乙", top(context, zed(200, 10, 80)));

		HwRecognitionLearningInfo learned = recognizer.learnCharacter(
				new HwRecognizer.LearnCharacterParam("乙", zed(0, 0, 50), 2, "tag"));
		assertEquals(0, learned.getError());
		assertEquals("乙", top(context, zed(200, 10, 80)));
		recognizer.destroyContext(context);
		recognizer.destroy();

		// it lasts: a new recognizer reads it from the learning file
		assertTrue(MazecConfig.getRecognitionExplicitLearningDictionary(mApp, "ja_JP").length() > 0);
		recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		context = recognizer.createContext();
		assertEquals(1, recognizer.getLearingCount(2));
		HwRecognitionLearningInfo listed = recognizer.getLearnedEntry(2, 0);
		assertEquals("乙", listed.getCharacter());
		assertEquals(4, listed.getStrokes().getStroke(0).countOfPoints());
		assertEquals("乙", top(context, zed(200, 10, 80)));

		assertEquals(0, recognizer.deleteLearnedEntry(listed));
		assertEquals(0, recognizer.getLearingCount(2));
		assertNotEquals("乙", top(context, zed(200, 10, 80)));

		recognizer.learnCharacter(new HwRecognizer.LearnCharacterParam("乙", zed(0, 0, 50), 2, "tag"));
		assertEquals(0, recognizer.resetLearning(2));
		assertEquals(0, recognizer.getLearingCount(2));
		assertNotEquals("乙", top(context, zed(200, 10, 80)));
		recognizer.destroyContext(context);
		recognizer.destroy();
	}

	@Test
	public void theSelectedCandidatesAreLearnedImplicitly() {
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext();
		HwStrokes lo = strokes(line(10, 0, 10, 100), loop(85, 75, 25));
		HwRecognitionResult result = HwRecognitionTest.recognize(context, lo, 0, 0, null, null, new RACExecContext());
		assertEquals("lo", result.getTopCandidateString());
		assertTrue(result.selectCandidate(1, "〇"));

		recognizer.learnSelectedRecogCand(context, "tag");
		assertEquals(1, recognizer.getLearingCount(1));
		assertEquals("〇", recognizer.getLearnedEntry(1, 0).getCharacter());
		assertEquals("l〇", top(context, lo));
		recognizer.destroyContext(context);
		recognizer.destroy();
	}
}
