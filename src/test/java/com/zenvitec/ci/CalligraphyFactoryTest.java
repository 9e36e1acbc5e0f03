package com.zenvitec.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalligraphyFactoryTest {

	static Bitmap solveAndFill(CalligraphyFactory f, RectF bounds) {
		f.solve();
		assertEquals(1, f.shapes.size());
		android.graphics.Path path = f.shapes.get(0).resolve();
		path.computeBounds(bounds, true);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		new Canvas(b).drawPath(path, paint);
		return b;
	}

	static void assertBounds(float l, float t, float r, float b, RectF bounds) {
		String s = bounds.toShortString();
		assertEquals(s, l, bounds.left, 0.3);
		assertEquals(s, t, bounds.top, 0.3);
		assertEquals(s, r, bounds.right, 0.3);
		assertEquals(s, b, bounds.bottom, 0.3);
	}

	static boolean inked(Bitmap b, int x, int y) {
		return Color.alpha(b.getPixel(x, y)) == 255;
	}

	@Test
	public void theNibIsWideAcrossItsWayThinAlongItAndSolvesFromRoiStart() {
		// a straight stroke to the right, then down, as quadratic bezier points
		List<PointF> pts = new ArrayList<PointF>(Arrays.asList(
				new PointF(20, 50), new PointF(70, 50), new PointF(120, 50)));
		CalligraphyFactory f = new CalligraphyFactory();
		f.init(pts);
		f.penWidth = 10;
		f.penRate = 2;
		RectF r = new RectF();

		// upright nib: the full width above the pen point, and half the thickness past each end
		f.penAngle = 90;
		f.roiReset();
		Bitmap b = solveAndFill(f, r);
		assertBounds(17.5f, 40, 122.5f, 50, r);
		assertTrue(inked(b, 70, 45));
		assertTrue(!inked(b, 70, 52));

		// nib along the way: only its thickness is left, and it reaches penWidth ahead
		f.penAngle = 0;
		f.roiReset();
		solveAndFill(f, r);
		assertBounds(20, 47.5f, 130, 52.5f, r);

		// points added to the live list are drawn from roiStart on
		pts.add(new PointF(120, 100));
		pts.add(new PointF(120, 150));
		f.penAngle = 90;
		f.roiReset();
		f.roiStart = 2;
		b = solveAndFill(f, r);
		assertBounds(117.5f, 40, 122.5f, 150, r);
		assertTrue(inked(b, 120, 100));
		assertTrue(!inked(b, 70, 45));
	}

	@Test
	public void aStrokeThatTurnsBackStaysFilled() {
		// right to 120, then back over the same line to 70: the winding fill keeps the overlap
		CalligraphyFactory f = new CalligraphyFactory();
		f.init(Arrays.asList(new PointF(20, 50), new PointF(70, 50), new PointF(120, 50),
				new PointF(95, 50), new PointF(70, 50)));
		f.penWidth = 10;
		f.penRate = 2;
		f.penAngle = 90;
		f.roiReset();
		RectF r = new RectF();
		Bitmap b = solveAndFill(f, r);
		assertBounds(17.5f, 40, 122.5f, 50, r);
		for (int x = 22; x < 120; x += 7) {
			assertTrue("x " + x, inked(b, x, 45));
		}
	}

	@Test
	public void aLonePointIsTheNib() {
		CalligraphyFactory f = new CalligraphyFactory();
		f.init(Arrays.asList(new PointF(50, 50)));
		f.penWidth = 10;
		f.penRate = 2;
		f.penAngle = 0;
		f.roiReset();
		RectF r = new RectF();
		solveAndFill(f, r);
		assertBounds(50, 47.5f, 60, 52.5f, r);
	}
}
