package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;

import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prediction and learning as the input method drives them: requests go to BackgroundTaskHandler
 * (messages 53, 102, 106) and the results come back to MazecIms, which the candidate bar reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionJobsTest {

	/** guideline top, top line, base line, guideline bottom */
	public static final float[] GUIDES = { 0, 0, 100, 130 };

	private ServiceController<MazecIms> mController;
	private MazecIms mIms;

	@Before
	public void setUp() throws Exception {
		mController = startIms();
		mIms = mController.get();
	}

	/** Ends the input method and with it the background thread, which the next test starts anew. */
	@After
	public void tearDown() {
		mController.destroy();
	}

	/**
	 * Starts the input method and waits until it has installed its first language and made that
	 * language's context on the background thread.
	 */
	static ServiceController<MazecIms> startIms() throws Exception {
		ServiceController<MazecIms> controller = Robolectric.buildService(MazecIms.class).create();
		MazecIms ims = controller.get();
		// the language is set once the installed files are reloaded, not when they are on disk
		for (int i = 0; !"en_US".equals(ims.getLanguage()) && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("en_US", ims.getLanguage());
		drain();
		return controller;
	}

	/** Waits for the background thread to handle what was sent so far, then for the replies. */
	static void drain() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		BackgroundTaskHandler.getHandler().post(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the candidate bar shows: the groups in the bar's order. */
	static List<String> candidates(MazecIms ims) {
		List<String> list = new ArrayList<String>();
		for (MmjiWord word : ims.getCnvResult().getCandidates(new int[] { 0, 1, 2, 3, 4 })) {
			list.add(word.getCandidate());
		}
		return list;
	}

	static HwStroke stroke(float[] xy) {
		List<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new PointF(xy[i], xy[i + 1]));
		}
		HwStroke stroke = new HwStroke(StrokeStyle.standartStyle(Color.BLACK, 0.4, null));
		stroke.setPoints(points);
		return stroke;
	}

	/** "l o": a full-height line, a word gap and a lower-case loop written from its top. */
	public static HwStrokes lo() {
		float[] line = new float[20];
		for (int i = 0; i < 10; i++) {
			line[2 * i] = 10;
			line[2 * i + 1] = i * 100 / 9f;
		}
		float[] loop = new float[42];
		for (int i = 0; i <= 20; i++) {
			double a = 2 * Math.PI * i / 20;
			loop[2 * i] = (float) (85 - 25 * Math.sin(a));
			loop[2 * i + 1] = (float) (75 - 25 * Math.cos(a));
		}
		HwStrokes strokes = new HwStrokes();
		strokes.setGuidelinesWithTop(GUIDES[1], GUIDES[2]);
		strokes.addStroke(stroke(line));
		strokes.addStroke(stroke(loop));
		return strokes;
	}

	@Test
	public void aRecognitionIsPredictedWithTheRecognizersOtherStrings() throws Exception {
		mIms.sendMessage(53, new HwRecognitionContext.RecognitionParam(lo(), 0, GUIDES, 0.4f, null, null,
				new RACExecContext()), mIms);
		drain();	// 53: recognized, then 102 sent for the top string
		drain();	// 102: predicted

		List<String> candidates = candidates(mIms);
		assertEquals("l o", candidates.get(0));
		assertEquals(1, mIms.getCnvResult().getCandidates(new int[] { 0 }).get(0).getWordType());
		assertTrue(candidates.toString(), candidates.containsAll(Arrays.asList("1 o", "l 0", "l O")));
		assertEquals("l o", mIms.getCnvResult().getInput());
	}

	@Test
	public void theVersionQueryGetsTheVersionCandidate() throws Exception {
		mIms.onEvent(MazecIms.MAZEC_CMD_PREDICT, "?Ver Sion?", null);
		drain();

		List<String> candidates = candidates(mIms);
		assertEquals(2, candidates.size());
		assertEquals("?Ver Sion?", candidates.get(0));
		assertTrue(candidates.get(1), candidates.get(1).matches("\\d+\\.\\d\\d\\(stand-in recognizer 1\\.0\\)"));
	}

	@Test
	public void afterACommitTheWordLearnedNextIsProposed() throws Exception {
		mIms.commitConvertCandidate(new MmjiWord("hello", "hello"));
		mIms.commitConvertCandidate(new MmjiWord("world", "world"));
		drain();
		assertEquals(Arrays.asList(), candidates(mIms));

		mIms.commitConvertCandidate(new MmjiWord("hello", "hello"));
		drain();
		assertEquals(Arrays.asList("world"), candidates(mIms));
	}

	@Test
	public void aCancelledRecognitionGetsNoReply() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		BackgroundTaskHandler.getHandler().post(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		mIms.sendMessage(53, new HwRecognitionContext.RecognitionParam(lo(), 0, GUIDES, 0.4f, null, null,
				new RACExecContext()), mIms);
		mIms.cancelRecognition();
		hold.countDown();
		drain();
		drain();

		assertNull(mIms.getHwrResult());
		assertNull(mIms.getCnvResult());
	}
}
