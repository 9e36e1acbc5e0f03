/*
 * Exercises ConvertEngine: prediction by prefix and by what followed the last committed word,
 * conversion of a reading into words, learning through commit, user words, cancellation, and
 * dictionaries shared by engines of one language. Each test gets a fresh en_US engine and
 * RACConfig in setUp, and tearDown releases both. The JNI class is constructed first so that
 * RACConfig can be created. The texts helper flattens a ConvertResult's candidates in the group
 * order it is given, and predict asks for groups 0 to 4 with no recognition result.
 */
package com.zenvitec.mazec.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvitec.mazec.ConversionJobsTest;
import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of prediction, conversion and learning that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConvertEngineTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private RACConfig mConfig;
	private ConvertEngine mEngine;

	@Before
	public void setUp() {
		// RACConfig's natives come with the recognizer's library, which the input method has
		// always loaded by then
		new MazecRACLibJNI();
		mConfig = new RACConfig();
		mEngine = ConvertEngine.createConverter(mContext, "en_US");
	}

	@After
	public void tearDown() {
		mEngine.destroy();
		mConfig.dispose();
	}

	/**
	 * The group numbers go straight to getCandidates, so the same result can be read in different
	 * orders.
	 */
	private static List<String> texts(ConvertResult result, int... order) {
		List<String> texts = new ArrayList<String>();
		for (MmjiWord word : result.getCandidates(order)) {
			texts.add(word.getCandidate());
		}
		return texts;
	}

	private List<String> predict(String reading) {
		return texts(mEngine.predict(mConfig, reading, null, new RACExecContext()), 0, 1, 2, 3, 4);
	}

	private void learn(String... words) {
		for (String word : words) {
			// Each word is committed with its own text as the reading and with learning on; a
			// repeated word is learned again, which ranks it higher, as hello does in the prefix
			// test.
			mEngine.commit(mConfig, new MmjiWord(word, word), true);
		}
	}

	@Test
	public void theGroupsComeInTheCallersOrder() {
		learn("l ok");
		HwRecognizer recognizer = HwRecognizer.createRecognizer(mContext, 4, "en_US");
		HwRecognitionContext context = recognizer.createContext();
		HwRecognitionResult recognized = context.recognize(new HwRecognitionContext.RecognitionParam(
				ConversionJobsTest.lo(), 0, ConversionJobsTest.GUIDES, 0.4f, null, null, new RACExecContext()));

		ConvertResult result = mEngine.predict(mConfig, "l o", recognized, new RACExecContext());
		result.addAditionalCandidate(new MmjiWord("extra", "l o"));
		List<String> bar = texts(result, 0, 1, 2, 3, 4);
		// Swapping groups 1 and 3 moves the learned word to just before the additional candidate,
		// which stays last, as the index check below shows.
		List<String> reedit = texts(result, 0, 3, 2, 1, 4);
		recognizer.destroyContext(context);
		recognizer.destroy();

		// the input, the learned word, the recognizer's other strings, the additional one
		assertEquals(Arrays.asList("l o", "l ok"), bar.subList(0, 2));
		assertTrue(bar.toString(), bar.subList(2, bar.size() - 1).containsAll(Arrays.asList("1 o", "l 0", "l O")));
		assertEquals("extra", bar.get(bar.size() - 1));
		assertEquals(bar.size(), reedit.size());
		assertEquals(reedit.size() - 2, reedit.indexOf("l ok"));
		// lastIndexOf gives 0, so the input appears only once, at the front, and not again among
		// the recognizer's strings.
		assertEquals(1, bar.lastIndexOf("l o") + 1);
		assertEquals(1, result.getCandidates(new int[] { 0 }).get(0).getWordType());
	}

	@Test
	public void wordsStartingWithTheInputComeMostUsedFirst() {
		mEngine.addUserWord(new MmjiWord("help", "help"));
		learn("hello", "hello", "helium", "world");

		// hello, committed twice, comes before helium, committed once; help, a user word never
		// committed, comes after both; world does not start with hel and is left out; the input
		// leads.
		assertEquals(Arrays.asList("hel", "hello", "helium", "help"), predict("hel"));
		// the input itself is not proposed twice
		assertEquals(Arrays.asList("hello", "helium", "help"), predict("he").subList(1, 4));
		// An input that is itself a learned word gives that word once.
		assertEquals(Arrays.asList("hello"), predict("hello"));
	}

	@Test
	public void anEmptyReadingProposesWhatFollowedTheLastWordUntilTheSequenceBreaks() {
		learn("a", "b", "a", "c", "a", "b", "a");
		// The last learned word is a; b followed a twice and c once, so b comes first.
		assertEquals(Arrays.asList("b", "c"), predict(""));

		mEngine.breakSequence();
		// After breakSequence there is no last word, so an empty reading proposes nothing.
		assertEquals(Arrays.asList(), predict(""));

		// without learning the sequence is followed but nothing is written
		mEngine.commit(mConfig, new MmjiWord("x", "x"), false);
		mEngine.commit(mConfig, new MmjiWord("y", "y"), false);
		mEngine.commit(mConfig, new MmjiWord("x", "x"), false);
		assertEquals(Arrays.asList(), predict(""));

		// a reset ends the sequence too
		mEngine.reset();
		learn("y");
		mEngine.commit(mConfig, new MmjiWord("x", "x"), false);
		// y was learned after the reset, but the last word, x, has no learned follower, so nothing
		// is proposed.
		assertEquals(Arrays.asList(), predict(""));
	}

	@Test
	public void convertGivesTheWordsReadAsTheInputThenTheInput() {
		mEngine.addUserWord(new MmjiWord("漢字", "かんじ"));
		mEngine.addUserWord(new MmjiWord("感じる", "かんじる"));
		mEngine.commit(mConfig, new MmjiWord("感じ", "かんじ"), true);

		ConvertResult result = mEngine.convert(mConfig, "かんじ", new RACExecContext());
		// In group order 0, 3, 1, 2, 4 the committed 感じ comes before the user word 漢字, and the
		// reading itself is last; 感じる, read as かんじる, is not an exact match and is left out.
		assertEquals(Arrays.asList("感じ", "漢字", "かんじ"), texts(result, 0, 3, 1, 2, 4));
		assertEquals(1, result.getCandidates(new int[] { 4 }).get(0).getWordType());
		assertEquals("かんじ", result.getInput());
	}

	@Test
	public void aCancelledRequestGivesNoResult() {
		RACExecContext exec = new RACExecContext();
		exec.cancel();
		// A cancelled exec context makes predict and convert return null instead of a result, for
		// an empty reading too.
		assertNull(mEngine.predict(mConfig, "hel", null, exec));
		assertNull(mEngine.predict(mConfig, "", null, exec));
		assertNull(mEngine.convert(mConfig, "hel", exec));
	}

	@Test
	public void enginesOfOneLanguageShareItsDictionary() {
		ConvertEngine other = ConvertEngine.createConverter(mContext, "en_US");
		other.addUserWord(new MmjiWord("Mazec", "mazec"));
		// The same user word is added twice but kept once, as the count of 1 below shows.
		other.addUserWord(new MmjiWord("Mazec", "mazec"));
		learn("hello");
		other.destroy();

		// The word that the other engine added before it was destroyed is seen here, because both
		// engines use the en_US dictionary.
		assertEquals(1, mEngine.userWords().length);
		assertEquals("mazec", mEngine.userWords()[0].getReading());
		mEngine.clearLearnWords();
		// clearLearnWords removes hello, so he proposes only the input, while the user word stays.
		assertEquals(Arrays.asList("he"), predict("he"));
		assertEquals(1, mEngine.userWords().length);

		// only ja_JP and en_US have one: the others' engines keep no words
		ConvertEngine french = ConvertEngine.createConverter(mContext, "fr_FR");
		// addUserWord returns false for fr_FR and stores nothing.
		assertFalse(french.addUserWord(new MmjiWord("Mazec", "mazec")));
		assertEquals(0, french.userWords().length);
		french.destroy();
	}
}
