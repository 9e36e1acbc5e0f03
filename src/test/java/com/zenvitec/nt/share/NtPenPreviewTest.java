/*
 * Checks that NtPenPreview.createPenPreview renders a sample stroke for a calligraphy pen and a
 * fountain pen. Each style is built as an NtPenStyle, rendered through the shared instance from
 * getInstance(true), and passed to assertSample. That check requires every fully opaque pixel to
 * equal the pen colour exactly, and counts opaque pixels per fifth of the width.
 */
package com.zenvitec.nt.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NtPenPreviewTest {

	/**
	 * The sample runs across the middle of the preview, from its left to its right fifth, in the
	 * pen's colour.
	 */
	static void assertSample(String what, Bitmap b, int color) {
		int w = b.getWidth(), h = b.getHeight();
		int[] columns = new int[5];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = b.getPixel(x, y);
				// Partly transparent antialiased edge pixels are skipped, so only solid ink must
				// match the colour.
				if (Color.alpha(c) == 255) {
					assertEquals(what, color, c);
					// x * 5 / w picks the fifth; for w = 120, x 0..23 falls in column 0 and x
					// 96..119 in column 4.
					columns[x * 5 / w]++;
				}
			}
		}
		for (int i = 1; i < 4; i++) {
			// The threshold divides first: for w = 120 it is 120 / 5 * 2 = 48 opaque pixels per
			// inner fifth.
			assertTrue(what + " column " + i + ": " + columns[i], columns[i] > w / 5 * 2);
		}
		// The outer fifths together must hold fewer opaque pixels than the middle one, so the
		// sample keeps off the edges.
		assertTrue(what + " margins", columns[0] + columns[4] < columns[2]);
	}

	@Test
	public void drawsACalligraphyAndAFountainSample() {
		NtPenStyle calli = new NtPenStyle();
		calli.setType("calligraphy");
		calli.setLineColor(Color.rgb(20, 40, 200));
		calli.setLineAlpha(1);
		calli.setLineWidth(5.0f);
		calli.setPenAngle(45.0f);
		calli.setPenRate(2.0f);
		Bitmap b = NtPenPreview.getInstance(true).createPenPreview(calli, 9, 60);
		assertEquals(120, b.getWidth());
		assertSample("calligraphy", b, Color.rgb(20, 40, 200));

		NtPenStyle fountain = new NtPenStyle();
		fountain.setType("fountainpen");
		fountain.setLineColor(Color.rgb(200, 30, 30));
		fountain.setLineAlpha(1);
		fountain.setLineWidth(5.0f);
		fountain.trans = 0.33f;
		fountain.beginStay = 1.5f; fountain.beginStayRate = 0.2f; fountain.beginStayDelta = 35;
		fountain.beginRun = 0.9f; fountain.beginRunRate = 0.2f; fountain.beginRunDelta = 35;
		fountain.endStay = 1.2f; fountain.endStayRate = 0.2f; fountain.endStayDelta = 35;
		fountain.endRun = 1.2f; fountain.endRunRate = 0.2f; fountain.endRunDelta = 35;
		fountain.tailStay = 0.9f; fountain.tailStayRate = 0.2f; fountain.tailStayDelta = 35;
		fountain.tailRun = 0.9f; fountain.tailRunRate = 0.2f; fountain.tailRunDelta = 35;
		b = NtPenPreview.getInstance(true).createPenPreview(fountain, 9, 60);
		assertSample("fountain", b, Color.rgb(200, 30, 30));
	}
}
