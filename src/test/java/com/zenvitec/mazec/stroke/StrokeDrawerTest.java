package com.zenvitec.mazec.stroke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenvitec.mazec.ui.StrokeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A stroke written on a StrokeView with each pen kind that StrokeDrawerFactory makes: ink lands
 * along it in the style's colour while it is written and after it ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrokeDrawerTest {
	static final int INK = Color.rgb(200, 20, 40);
	static final int W = 400, H = 288;

	@Test
	public void eachPenDrawsTheWrittenStrokeInItsColour() {
		StrokeFountainProperties fountain = new StrokeFountainProperties(0.330, 1.5, 0.2, 35.0, 0.9, 0.2, 35.0, 1.2, 0.2, 35.0, 1.2, 0.2, 35.0, 0.9, 0.2, 35.0, 0.9, 0.2, 35.0);
		StrokeStyle[] styles = {
				StrokeStyle.sevenNotes1ageStrokeStyle(INK, StrokeConstants.LINEWIDTHTYPE_BOLD),
				StrokeStyle.standartStyle(INK, 0.8, null),
				StrokeStyle.calligraphyStyle(0, 45, 2.0, INK, 0.8, null),
				StrokeStyle.fountainStyle(INK, 0.8, null, fountain),
		};
		List<PointF> wave = new ArrayList<PointF>();
		for (int x = 60; x <= 340; x += 4) {
			wave.add(new PointF(x, (float) (150 + 50 * Math.sin((x - 60) / 45.0))));
		}
		for (StrokeStyle style : styles) {
			String pen = "pen type " + style.getPenType();
			StrokeView view = new StrokeView(RuntimeEnvironment.getApplication());
			view.layout(0, 0, W, H);
			view.setStrokeStyle(style);
			float width = view.getAbsoluteLineWidth(style);
			assertTrue(pen + " width " + width, width > 6 && width < 20);

			long t = SystemClock.uptimeMillis();
			touch(view, MotionEvent.ACTION_DOWN, wave.get(0), t);
			for (int i = 1; i < wave.size(); i++) {
				touch(view, MotionEvent.ACTION_MOVE, wave.get(i), t + i * 16);
			}
			// while written: the first half is drawn already
			assertInkAlong(pen + " while written", render(view), wave, 5, wave.size() / 2, width);

			touch(view, MotionEvent.ACTION_UP, wave.get(wave.size() - 1), t + wave.size() * 16);
			assertEquals(1, view.getStrokes().strokeCount());
			assertInkAlong(pen + " ended", render(view), wave, 5, wave.size() - 5, width);
		}
	}

	static void touch(StrokeView view, int action, PointF p, long time) {
		MotionEvent e = MotionEvent.obtain(time, time, action, p.x, p.y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	static Bitmap render(StrokeView view) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	static boolean isInk(int c) {
		return Color.alpha(c) > 0 && Color.red(c) > 120 && Color.green(c) < 80 && Color.blue(c) < 90;
	}

	static double distTo(List<PointF> path, float x, float y) {
		double d = Double.MAX_VALUE;
		for (PointF p : path) {
			d = Math.min(d, Math.hypot(p.x - x, p.y - y));
		}
		return d;
	}

	/**
	 * Every point of wave from..to has ink within a few pixels, all ink lies within the line width
	 * of the wave, and the opaque ink is the style's colour.
	 */
	static void assertInkAlong(String what, Bitmap b, List<PointF> wave, int from, int to, float width) {
		for (PointF p : wave.subList(from, to)) {
			boolean near = false;
			for (int dy = -3; dy <= 3 && !near; dy++) {
				for (int dx = -3; dx <= 3 && !near; dx++) {
					near = isInk(b.getPixel((int) p.x + dx, (int) p.y + dy));
				}
			}
			assertTrue(what + ": no ink at " + p, near);
		}
		List<PointF> path = new ArrayList<PointF>();
		for (int i = 0; i + 1 < wave.size(); i++) {
			// the wave with a point every pixel
			PointF a = wave.get(i), c = wave.get(i + 1);
			for (float s = 0; s < 1; s += 0.2f) {
				path.add(new PointF(a.x + (c.x - a.x) * s, a.y + (c.y - a.y) * s));
			}
		}
		int opaque = 0;
		double far = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = b.getPixel(x, y);
				if (!isInk(c)) {
					continue;
				}
				far = Math.max(far, distTo(path, x, y));
				if (Color.alpha(c) == 255) {
					opaque++;
					// where antialiased edges of two shapes overlap a channel may round off by a few
					assertTrue(what + ": colour " + Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(INK)) <= 4
							&& Math.abs(Color.green(c) - Color.green(INK)) <= 4 && Math.abs(Color.blue(c) - Color.blue(INK)) <= 4);
				}
			}
		}
		assertTrue(what + ": " + opaque + " opaque pixels", opaque > (to - from) * width);
		assertTrue(what + ": ink " + far + " px off a stroke of width " + width, far <= width + 2);
	}
}
