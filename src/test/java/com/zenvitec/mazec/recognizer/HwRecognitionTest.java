/*
 * Checks handwriting recognition from strokes built in code, for en_US and, in one test, ja_JP:
 * splitting into characters and words, alternative candidates, filters, selections carried into
 * the next recognition, and cancellation. The static helpers build lines, loops and stroke sets on
 * GUIDES and run a recognition with a given filter, word coefficient and split and join positions;
 * HwRecognitionLearningTest reuses them. Each test gets a fresh recognizer and context, destroyed
 * afterwards, so selections do not carry from one test to the next.
 */
package com.zenvitec.mazec.recognizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Handwriting recognition through HwRecognizer and HwRecognitionContext, on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HwRecognitionTest {
	/** guideline top, top line, base line, guideline bottom: characters are 100 high */
	static final float[] GUIDES = { 0, 0, 100, 130 };

	private HwRecognizer mRecognizer;
	private HwRecognitionContext mContext;

	@Before
	public void setUp() {
		mRecognizer = HwRecognizer.createRecognizer(RuntimeEnvironment.getApplication(), 4, "en_US");
		mContext = mRecognizer.createContext();
	}

	@After
	public void tearDown() {
		mRecognizer.destroyContext(mContext);
		mRecognizer.destroy();
	}

	/**
	 * Ten evenly spaced points with both ends included: i/9 runs from 0 to 1, so line(10, 0, 10,
	 * 100) has y at 0, 11.1 and so on up to 100.
	 */
	static HwStroke line(float x0, float y0, float x1, float y1) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i < 10; i++) {
			points.add(new PointF(x0 + (x1 - x0) * i / 9, y0 + (y1 - y0) * i / 9));
		}
		return stroke(points);
	}

	/** A loop from its top, anticlockwise, as an o is written. */
	static HwStroke loop(float cx, float cy, float r) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i <= 20; i++) {
			double a = 2 * Math.PI * i / 20;
			// At a = 0 the point is (cx, cy - r), the top; sin grows first, so x moves left of the
			// centre, which is anticlockwise on screen; i = 20 repeats the first point and closes
			// the loop.
			points.add(new PointF((float) (cx - r * Math.sin(a)), (float) (cy - r * Math.cos(a))));
		}
		return stroke(points);
	}

	static HwStroke stroke(List<PointF> points) {
		// Every stroke uses the same black standard style.
		HwStroke stroke = new HwStroke(StrokeStyle.standartStyle(Color.BLACK, 0.4, null));
		stroke.setPoints(points);
		return stroke;
	}

	static HwStrokes strokes(HwStroke... list) {
		HwStrokes strokes = new HwStrokes();
		strokes.setGuidelinesWithTop(GUIDES[1], GUIDES[2]);
		for (HwStroke s : list) {
			strokes.addStroke(s);
		}
		return strokes;
	}

	static HwRecognitionResult recognize(HwRecognitionContext context, HwStrokes strokes, int filter, float coef,
			List<Float> split, List<Float> join, RACExecContext exec) {
		// Each recognition gets the full GUIDES array as well as the strokes' own guidelines.
		return context.recognize(new HwRecognitionContext.RecognitionParam(strokes, filter, GUIDES, coef, split, join, exec));
	}

	private HwRecognitionResult recognize(HwStrokes strokes, int filter, float coef) {
		return recognize(mContext, strokes, filter, coef, null, null, new RACExecContext());
	}

	static List<String> texts(HwCandidates candidates) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < candidates.getCount(); i++) {
			texts.add(candidates.getCandidateAt(i).text);
		}
		return texts;
	}

	/** "l o": a full-height line, a word gap and a lower-case loop. */
	private static HwStrokes lo() {
		// The line is at x 10 and the loop spans x 60 to 110 and y 50 to 100, which leaves a gap
		// from 10 to 60.
		return strokes(line(10, 0, 10, 100), loop(85, 75, 25));
	}

	@Test
	public void recognisesLAndOAsTwoCharactersWithAlternatives() {
		HwStrokes strokes = lo();
		HwRecognitionResult result = recognize(strokes, 0, 0.4f);

		assertEquals("l o", result.getTopCandidateString());
		assertEquals(2, result.getCount());
		HwCandidates l = result.getCandidates(0);
		HwCandidates o = result.getCandidates(1);
		assertEquals("l", l.getSelectedString());
		assertTrue(texts(l).containsAll(Arrays.asList("1", "I")));
		assertEquals("o", o.getSelectedString());
		assertTrue(texts(o).containsAll(Arrays.asList("0", "O")));
		// The o candidates come from the second stroke alone.
		assertArrayEquals(new long[] { strokes.getStroke(1).strokeOrder() }, o.getStrokeOrders());
		assertEquals(1, o.getTargetStrokes(strokes).strokeCount());

		// a character block each, and an empty block over the space between them
		List<StrokeBlock> blocks = result.getStrokeBlocks();
		// Three blocks, l, the gap and o; the gap's inner bounds run from the line at x 10 to the
		// loop's left edge at x 60.
		assertEquals(3, blocks.size());
		assertEquals(0, blocks.get(1).strokeOrders.length);
		assertEquals(10, blocks.get(1).innerBounds.left, 0.01);
		assertEquals(60, blocks.get(1).innerBounds.right, 0.01);
		result.destroy();
	}

	@Test
	public void splitsCharactersAndWordsByTheGapAgainstTheLineHeight() {
		// gaps of 5 (same character), 25 (next character) and 60 (next word) for a height of 100:
		// a block a word, its candidates words of a candidate a letter
		HwStrokes strokes = strokes(line(10, 0, 10, 100), line(15, 0, 15, 100), line(40, 0, 40, 100),
				line(100, 0, 100, 100));
		HwRecognitionResult result = recognize(strokes, 0, 0.4f);
		// The first word holds the lines at 10, 15 and 40, and the second holds the line at 100.
		assertEquals(2, result.getCount());
		assertEquals(3, result.getCandidates(0).getStrokeOrders().length);
		assertEquals(2, result.getCandidates(0).getSelectedString().length());
		assertEquals(2, result.getTopCandidateString().split(" ").length);
		// Three characters: the gap of 5 joins the first two lines into one.
		assertEquals(3, strokes.divideToCharStrokes().size());
		assertEquals(2, strokes.divideToWordStrokes(0.4f).size());

		// a larger word-spacing coefficient asks for a wider gap
		assertFalse(recognize(strokes, 0, 0.8f).getTopCandidateString().contains(" "));
		assertEquals(1, strokes.divideToWordStrokes(0.8f).size());
		// no words at all without one
		assertEquals(3, recognize(strokes, 0, 0).getTopCandidateString().length());

		// the user's split and join positions: split the first block, join the two words
		result = recognize(mContext, strokes, 0, 0.4f, Arrays.asList(12f), Arrays.asList(70f), new RACExecContext());
		assertEquals(2, result.getCount());
		String top = result.getTopCandidateString();
		// Five characters with the only space at index 1: a one-letter word, then three letters.
		assertEquals(5, top.length());
		assertEquals(1, top.indexOf(' '));
		assertEquals(1, top.lastIndexOf(' '));
	}

	@Test
	public void leavesOutWhatTheFilterExcludes() {
		HwStrokes strokes = lo();
		// The filter value alone changes the top string: 4 gives digits and 9 gives capitals for
		// the same strokes.
		assertEquals("1 0", recognize(strokes, 4, 0.4f).getTopCandidateString());
		assertEquals("I O", recognize(strokes, 9, 0.4f).getTopCandidateString());
		// kanji, of a language written in them
		HwRecognizer ja = HwRecognizer.createRecognizer(RuntimeEnvironment.getApplication(), 1, "ja_JP");
		HwRecognitionContext context = ja.createContext();
		// Filter 8 on ja_JP leaves only candidates in category 32, with 〇 for the loop.
		HwRecognitionResult kanji = recognize(context, strokes, 8, 0, null, null, new RACExecContext());
		assertEquals("〇", kanji.getCandidates(1).getSelectedString());
		for (HwCandidates candidates : kanji.getCandidatesList()) {
			for (String text : texts(candidates)) {
				assertEquals(text, 32, HwCharacterCategorizer.categoryForText(text, "ja_JP", 0)[0]);
			}
		}
		ja.destroyContext(context);
		ja.destroy();
	}

	@Test
	public void selectionsSteerTheResultAndTheNextRecognition() {
		HwStrokes strokes = lo();
		HwRecognitionResult result = recognize(strokes, 0, 0.4f);
		assertTrue(result.selectCandidate(1, "O"));
		// An unknown text is refused, and the selection stays O.
		assertFalse(result.selectCandidate(1, "no such candidate"));
		assertEquals("l O", result.getTopCandidateString());

		// a chosen character is kept by the next recognition of the same strokes
		mContext.setHwCandidateSelection(result.getCandidates(1), "0");
		// The selection set on the context overrides the top o in the next recognition of the same
		// strokes.
		assertEquals("l 0", recognize(strokes, 0, 0.4f).getTopCandidateString());

		// the alternative block joining both strokes, made active and kept
		HwCandidates o = result.getCandidates(1);
		// Alternatives are requested over the stroke range of the o block; the one found joins
		// both strokes into one block.
		List<List<HwCandidates>> alternatives = result.getAltCandidates(o.firstStrokeIndex(), o.lastStrokeIndex());
		assertEquals(1, alternatives.size());
		List<HwCandidates> joined = alternatives.get(0);
		assertEquals(2, joined.get(0).getStrokeOrders().length);
		assertTrue(result.setActive(joined));
		// Making the joined block active leaves the result with one block instead of two.
		assertEquals(1, result.getCount());
		mContext.setHwBlockSelection(joined);
		// setHwBlockSelection carries the joined block into the next recognition.
		assertEquals(1, recognize(strokes, 0, 0.4f).getCount());

		mContext.clearHwSelection();
		// clearHwSelection drops both the character selection and the block selection, bringing
		// back l o.
		assertEquals("l o", recognize(strokes, 0, 0.4f).getTopCandidateString());
	}

	@Test
	public void aCancelledExecContextEndsTheRecognition() {
		RACExecContext exec = new RACExecContext();
		exec.cancel();
		assertTrue(exec.isCanceled());
		// A cancelled context makes recognize return null, while a fresh context succeeds on the
		// same strokes.
		assertNull(recognize(mContext, lo(), 0, 0.4f, null, null, exec));
		assertNotNull(recognize(mContext, lo(), 0, 0.4f, null, null, new RACExecContext()));
	}
}
