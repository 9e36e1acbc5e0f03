package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;


import com.zenvitec.mazec.ui.ExtHorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Editing written ink: space inserted and deleted by a long press and a drag, a word split off
 * by dragging its result tile, and the writing area scrolled by its edge buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class InkEditTest {

	private final ImeHarness ime = new ImeHarness();
	private long mTime = 100000;

	@Before
	public void start() {
		ime.start();
	}

	@After
	public void stop() {
		ime.stop();
	}

	private void touch(int action, float x, float y) {
		ime.mHwView.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime += 10, action, x, y, 0));
	}

	/** Holds a finger down at x0 for the long press, then drags it to x1 and lifts. */
	private void holdAndDrag(float x0, float y, float x1) {
		touch(MotionEvent.ACTION_DOWN, x0, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
		touch(MotionEvent.ACTION_MOVE, x1, y);
		touch(MotionEvent.ACTION_UP, x1, y);
		ime.idle();
	}

	private float left(int stroke) {
		return ime.mIms.getHwStrokesModel().getHwStrokes().getStroke(stroke).bounds().left;
	}

	private String result() {
		// no result while the ink is recognized again
		return ime.mIms.getHwrResult() == null ? null : ime.mIms.getHwrResult().getTopCandidateString();
	}

	@Test
	public void spaceIsInsertedAndDeletedInTheInk() {
		ime.writeLo(40);
		float o = left(1);
		// a long press between l and o and a drag to the right: the o moves and is a word of its own
		holdAndDrag(50, 90, 110);
		assertTrue(left(1) > o + 30);
		ime.settle(() -> "l o".equals(result()));
		// the drag back to the left takes the space out again
		holdAndDrag(110, 90, 50);
		assertEquals(o, left(1), 3);
		ime.settle(() -> "lo".equals(result()));
	}
	@Test
	public void draggingATileMovesItsInkAndAllAfter() {
		ime.writeLo(40);
		float o = left(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// the lower button of the word's tile, held and dragged right: its word and all after it move
		// by the drag and are recognized again (where they split or join is kept for ja_JP only)
		List<?> tiles = ReflectionHelpers.getField(ime.mHwView, "mCandidateSelectors");
		Object tile = tiles.get(0);
		float x = ReflectionHelpers.<Float>getField(tile, "mButtonLeft") + 2;
		float y = ReflectionHelpers.<Float>getField(tile, "mButtonTop") + 2;
		Object before = ime.mIms.getHwrResult();
		holdAndDrag(x, y, x + 60);
		assertEquals(o + 60, left(1), 1);
		ime.settle(() -> ime.mIms.getHwrResult() != null && ime.mIms.getHwrResult() != before);
		assertEquals("lo", result());
	}

	@Test
	public void edgeButtonsScrollTheWritingArea() {
		ExtHorizontalScrollView scroller = (ExtHorizontalScrollView) ime.find("id.handwriting_scroller");
		int width = scroller.getWidth();
		// ink near the right edge scrolls the area on by itself after the preferences' delay
		ime.l(width - 20);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// what each drawn frame does
			scroller.computeScroll();
		}
		int scrolled = scroller.getScrollX();
		assertTrue(scrolled > width / 2);
		// the button at the left edge scrolls back, the one at the right edge on again
		touch(MotionEvent.ACTION_DOWN, scrolled + 5, 5);
		touch(MotionEvent.ACTION_UP, scrolled + 5, 5);
		assertEquals(0, scroller.getScrollX());
		touch(MotionEvent.ACTION_DOWN, width - 5, 5);
		touch(MotionEvent.ACTION_UP, width - 5, 5);
		assertEquals(scrolled, scroller.getScrollX());
	}
}
