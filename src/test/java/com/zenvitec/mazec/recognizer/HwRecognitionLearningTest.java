/*
 * Teaches the ja_JP handwriting recognizer a Z shape as 乙 and checks the learning through fresh
 * recognizers, which read the learning files that MazecConfig names. RecognitionUserDictionary
 * reports each operation to its receivers. The Results adapter keeps the last value of each
 * report, and the test idles the main looper before reading them. The second test learns from a
 * selected candidate through HwRecognizer directly.
 */
package com.zenvitec.mazec.recognizer;

import static com.zenvitec.mazec.recognizer.HwRecognitionTest.line;
import static com.zenvitec.mazec.recognizer.HwRecognitionTest.loop;
import static com.zenvitec.mazec.recognizer.HwRecognitionTest.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.RecognitionUserDictionary;
import com.zenvitec.mazec.RecognizerUserDictionaryResultReceiverAdapter;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.stroke.HwStrokes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Recognition learning of ja_JP, kept in the learning files of MazecConfig. */
@RunWith(RobolectricTestRunner.class)
public class HwRecognitionLearningTest {
	private final Context mApp = RuntimeEnvironment.getApplication();

	/** A one-stroke Z, a form none of the built-in shapes has. */
	private static HwStrokes zed(float x, float y, float size) {
		// The four corners, top left, top right, bottom left and bottom right, make one stroke; x
		// and y place it and size scales it, so the shape can be learned small and recognized
		// larger somewhere else.
		return strokes(HwRecognitionTest.stroke(Arrays.asList(new PointF(x, y), new PointF(x + size, y),
				new PointF(x, y + size), new PointF(x + size, y + size))));
	}

	private static String top(HwRecognitionContext context, HwStrokes strokes) {
		// Recognizes with filter 0, a word coefficient of 0 and no split or join positions, and
		// returns the top string.
		return HwRecognitionTest.recognize(context, strokes, 0, 0, null, null, new RACExecContext()).getTopCandidateString();
	}

	/** Gathers what RecognitionUserDictionary hands its receivers. */
	static class Results extends RecognizerUserDictionaryResultReceiverAdapter {
		/**
		 * The starting values differ from the 0 the checks expect, so a report that never arrives
		 * makes those checks fail.
		 */
		int cleared = -2, implicitCount = -1, explicitCount = -1;
		HwRecognitionLearningInfo learned, deleted;
		List<HwRecognitionLearningInfo> entries;

		@Override
		public void clearImplicitLearnCharsResult(RecognitionUserDictionary sender, int result) { cleared = result; }
		@Override
		public void getLearnCharNumberResult(RecognitionUserDictionary sender, int implicitCount, int implicitLimit,
				int explicitCount, int explicitLimit) {
			this.implicitCount = implicitCount;
			this.explicitCount = explicitCount;
		}
		@Override
		public void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info) { learned = info; }
		@Override
		public void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info) { deleted = info; }
		@Override
		public void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> list) { entries = list; }
	}

	/**
	 * Builds and destroys its own recognizer on each call, so the result shows what is stored at
	 * that moment.
	 */
	private static String topOfNewRecognizer(Context app, HwStrokes strokes) {
		HwRecognizer recognizer = HwRecognizer.createRecognizer(app, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext();
		String top = top(context, strokes);
		recognizer.destroyContext(context);
		recognizer.destroy();
		return top;
	}

	@Test
	public void aLearnedFormIsRecognisedListedAndGoneAfterDeleteAndReset() throws Exception {
		// ja_JP bought (by test code alone) and its language data in place
		LbInAppPurchaseUtils.purchasedProduct(mApp, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA);
		File dir = new File(MazecConfig.getLanguageBaseDirectory(mApp), "ja_JP");
		dir.mkdirs();
		Files.write(new File(dir, "manifest.json").toPath(), "{\"version\": \"1.0\"}".getBytes("UTF-8"));
		RecognitionUserDictionary dictionary = RecognitionUserDictionary.create("ja_JP", mApp);
		Results results = new Results();
		dictionary.addResultReceiver(results);
		// Before learning, the Z is not read as 乙.
		assertNotEquals("乙", topOfNewRecognizer(mApp, zed(200, 10, 80)));

		// Type 2 is the explicit learning: the entry is listed by getLearnedEntries(2), and
		// explicitCount falls to 0 once it is deleted.
		dictionary.learnChar(2, "乙", zed(0, 0, 50), "reading");
		dictionary.dispose();
		// The learn result reaches the receiver only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, results.learned.getError());
		// kept in the learning file: a new recognizer reads it
		assertTrue(MazecConfig.getRecognitionExplicitLearningDictionary(mApp, "ja_JP").length() > 0);
		// The Z learned at size 50 at the origin is read as 乙 when it is drawn at size 80
		// somewhere else.
		assertEquals("乙", topOfNewRecognizer(mApp, zed(200, 10, 80)));

		dictionary.getLearnedEntries(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.entries.size());
		assertEquals("乙", results.entries.get(0).getCharacter());
		// The stored entry keeps the four points of the learned stroke.
		assertEquals(4, results.entries.get(0).getStrokes().getStroke(0).countOfPoints());
		dictionary.deleteLearnedEntry(results.entries.get(0));
		dictionary.getLearnCharNumber();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, results.deleted.getError());
		assertEquals(0, results.explicitCount);
		// After the deletion a new recognizer no longer reads 乙.
		assertNotEquals("乙", topOfNewRecognizer(mApp, zed(200, 10, 80)));

		// Type 1 is the implicit learning, the kind that clearImplicitLearnChars removes below.
		dictionary.learnChar(1, "乙", zed(0, 0, 50), "reading");
		assertEquals("乙", topOfNewRecognizer(mApp, zed(200, 10, 80)));
		dictionary.clearImplicitLearnChars();
		dictionary.getLearnCharNumber();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing reports 0, and the implicit count falls to 0.
		assertEquals(0, results.cleared);
		assertEquals(0, results.implicitCount);
		assertNotEquals("乙", topOfNewRecognizer(mApp, zed(200, 10, 80)));
		dictionary.dispose();
	}

	@Test
	public void theSelectedCandidatesAreLearnedImplicitly() {
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mApp, 1, "ja_JP");
		HwRecognitionContext context = recognizer.createContext();
		HwStrokes lo = strokes(line(10, 0, 10, 100), loop(85, 75, 25));
		HwRecognitionResult result = HwRecognitionTest.recognize(context, lo, 0, 0, null, null, new RACExecContext());
		// For ja_JP with a word coefficient of 0, the two strokes read as lo with no space.
		assertEquals("lo", result.getTopCandidateString());
		// The second character, at index 1, is selected as 〇 before learning.
		assertTrue(result.selectCandidate(1, "〇"));

		// The selected candidates are learned as type 1 entries, which the count and the entry
		// lookup for type 1 then show.
		recognizer.learnSelectedRecogCand(context, "tag");
		assertEquals(1, recognizer.getLearingCount(1));
		assertEquals("〇", recognizer.getLearnedEntry(1, 0).getCharacter());
		// The same context now reads the strokes as l〇 without the selection being set again.
		assertEquals("l〇", top(context, lo));
		recognizer.destroyContext(context);
		recognizer.destroy();
	}
}
