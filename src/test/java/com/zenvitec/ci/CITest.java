/*
 * Robolectric tests for the stroke-curve code. A zigzag is reduced by LineReducer, cut by
 * StrokeCutter and read back through Q2bInterpolator, and the piece must start and end where the
 * whole curve is at the cut params. HiddenPointsRecord bytes must match the kinds and sizes the CI
 * checks report. Further tests check what CI.bezier, CI.nearestParamOnBezier and CI.angle return
 * for fixed points. The helpers set the public input and output lists on each object before
 * running it.
 */
package com.zenvitec.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CITest {

	/**
	 * Uses a tolerance of 0.01 per axis and adds " x" or " y" to the label, so a failure names the
	 * axis.
	 */
	static void assertPoint(String what, PointF expected, PointF actual) {
		assertEquals(what + " x", expected.x, actual.x, 0.01);
		assertEquals(what + " y", expected.y, actual.y, 0.01);
	}

	/** a zigzag pen stroke reduced by LineReducer, with its pen attributes */
	static LineReducer reducedZigzag() {
		// Six legs of 20 points between seven corners give 120 points. The k-th point gets time
		// k*10 ms; for example leg 0 at i = 10 is (20, 15) at 100 ms.
		List<PointF> points = new ArrayList<PointF>();
		List<Long> times = new ArrayList<Long>();
		float[][] corners = { { 0, 0 }, { 40, 30 }, { 80, 0 }, { 120, 30 }, { 160, 0 }, { 200, 30 }, { 240, 0 } };
		for (int c = 0; c + 1 < corners.length; c++) {
			for (int i = 0; i < 20; i++) {
				points.add(new PointF(corners[c][0] + (corners[c + 1][0] - corners[c][0]) * i / 20,
						corners[c][1] + (corners[c + 1][1] - corners[c][1]) * i / 20));
				times.add((long) times.size() * 10);
			}
		}
		// Each leg stops before its own end corner, so the final corner (240, 0) is appended to
		// make 121 points.
		points.add(new PointF(240, 0));
		times.add((long) times.size() * 10);
		LineReducer r = new LineReducer();
		// reducePoints writes into these lists, so they must exist before the call.
		r.reducedPoints = new ArrayList<PointF>();
		r.segmentAttr = new ArrayList<Byte>();
		r.penAttr = new ArrayList<Byte>();
		r.reducePoints(points, times);
		return r;
	}

	static Q2bInterpolator interpolate(List<PointF> reduced, List<Byte> segmentAttr, List<Byte> penAttr) {
		Q2bInterpolator q = new Q2bInterpolator();
		q.reducedPoints = reduced;
		q.segmentAttr = segmentAttr;
		q.penAttr = penAttr;
		// Both output lists start empty and solve fills them.
		q.bezierPoints = new ArrayList<PointF>();
		q.penAttrArray = new ArrayList<Number>();
		q.solve();
		return q;
	}

	@Test
	public void theRecordsStrokeCutterWritesAreReadBackAsTheCutPiece() {
		LineReducer r = reducedZigzag();
		// a stroke LineReducer writes has no record: its slot is 0
		assertEquals((byte) 0xf0, (byte) r.penAttr.get(0));
		assertFalse(CI.isHiddenHeadRecord(r.penAttr.get(1)));
		assertFalse(CI.isHiddenTailRecord(r.penAttr.get(1)));
		List<PointF> whole = interpolate(r.reducedPoints, r.segmentAttr, r.penAttr).bezierPoints;
		// The curve alternates end and control points, so n points hold (n - 1) / 2 segments; for
		// example 13 points give 6.
		int segments = (whole.size() - 1) / 2;
		assertTrue(segments >= 6);

		StrokeCutter cutter = new StrokeCutter();
		cutter.reducedPoints = r.reducedPoints;
		cutter.segmentAttr = r.segmentAttr;
		cutter.penAttr = r.penAttr;
		// With 6 segments, start 2.25 lies a quarter into the third segment and end is 3.5. The
		// assertion of at least 6 segments keeps start below end.
		float start = 2.25f, end = segments - 2.5f;
		cutter.cut(start, end);

		// a cut inside the stroke keeps a second hidden point at both ends
		List<Byte> pa = cutter.cuttedPenAttr;
		byte head = pa.get(1);
		assertTrue(CI.isHiddenHeadRecord(head));
		assertFalse(CI.isHiddenTailRecord(head));
		assertTrue(CI.isHiddenPoint2Record(head));
		assertFalse(CI.isHiddenOldRecord(head));
		// The tail record follows the head directly, at the head's offset plus its size.
		byte tail = pa.get(1 + CI.hiddenRecordSize(head));
		assertTrue(CI.isHiddenTailRecord(tail));
		assertFalse(CI.isHiddenHeadRecord(tail));
		assertTrue(CI.isHiddenPoint2Record(tail));
		// each record holds reduced points of the whole stroke
		HiddenPointsRecord h = new HiddenPointsRecord(pa, 1);
		HiddenPointsRecord t = new HiddenPointsRecord(pa, 1 + CI.hiddenRecordSize(head));
		for (PointF p : new PointF[] { h.point1, h.point2, t.point1, t.point2 }) {
			// PointF.equals compares coordinates exactly, so each hidden point must be one of the
			// reduced points unchanged.
			assertTrue(p.toString(), r.reducedPoints.contains(p));
		}

		// read back, the piece runs from the curve point at start to the one at end
		List<PointF> piece = interpolate(cutter.cuttedReducedPoints, cutter.cuttedSegmentAttr, pa).bezierPoints;
		// Each end of the re-interpolated piece is compared with the whole curve at the same
		// param, within 0.01.
		assertPoint("start", CI.bezier(whole, start), piece.get(0));
		assertPoint("end", CI.bezier(whole, end), piece.get(piece.size() - 1));
	}

	@Test
	public void everyRecordKindIsAsLongAsHiddenPointsRecordWritesIt() {
		// Magic 0 means no record. Each of 1 to 8 must be exactly one of head or tail, and the
		// bytes toBytes writes must equal hiddenRecordSize.
		for (byte magic = 0; magic <= 8; magic++) {
			HiddenPointsRecord h = new HiddenPointsRecord();
			h.magic = magic;
			h.point1 = new PointF(1, 2);
			h.param = 0.5f;
			List<Byte> bytes = new ArrayList<Byte>();
			h.toBytes(bytes);
			boolean record = CI.isHiddenHeadRecord(magic) || CI.isHiddenTailRecord(magic);
			assertEquals("magic " + magic, magic != 0, record);
			assertFalse("magic " + magic, CI.isHiddenHeadRecord(magic) && CI.isHiddenTailRecord(magic));
			if (record) {
				assertEquals("magic " + magic, CI.hiddenRecordSize(magic), bytes.size());
			}
		}
		// 0xf0, the empty-slot value seen above, must count as neither kind.
		assertFalse(CI.isHiddenHeadRecord((byte) 0xf0) || CI.isHiddenTailRecord((byte) 0xf0));
	}

	@Test
	public void bezierChainsMeetTheirPointsAtSegmentEnds() {
		PointF p0 = new PointF(0, 0), c0 = new PointF(10, 20), p1 = new PointF(20, 0),
				c1 = new PointF(30, -20), p2 = new PointF(40.3f, 0.7f);
		List<PointF> chain = Arrays.asList(p0, c0, p1, c1, p2);
		assertPoint("t 0", p0, CI.bezier(p0, c0, p1, 0));
		assertPoint("t 1", p1, CI.bezier(p0, c0, p1, 1));
		// At t = 0.5 the point is 0.25·p0 + 0.5·c0 + 0.25·p1 = (0 + 5 + 5, 0 + 10 + 0) = (10, 10).
		assertPoint("mid", new PointF(10, 10), CI.bezier(p0, c0, p1, 0.5f));
		assertPoint("param 0", p0, CI.bezier(chain, 0));
		assertPoint("param 1", p1, CI.bezier(chain, 1));
		// the segment count is the end of the last segment
		assertPoint("param 2", p2, CI.bezier(chain, 2));
		// Param 1.5 picks segment 1, the one starting at p1, at t = 0.5.
		assertPoint("param 1.5", CI.bezier(p1, c1, p2, 0.5f), CI.bezier(chain, 1.5f));

		PointF q = CI.bezier(p0, c0, p1, 0.3f);
		// A point taken at t = 0.3 must map back to 0.3 within 0.02. (25, 0) lies past p1 along x,
		// so the expected param is the segment end, 1.
		assertEquals(0.3, CI.nearestParamOnBezier(q, p0, c0, p1), 0.02);
		assertEquals(1, CI.nearestParamOnBezier(new PointF(25, 0), p0, c0, p1), 0.02);
	}

	@Test
	public void theTurnAtTheMiddlePointIsSignedInDegrees() {
		PointF a = new PointF(0, 0), b = new PointF(1, 0);
		// Heading from a along +x, turning up to (1, 1) is +90 and down to (1, -1) is -90. Going
		// back to (0, -1) heads along (-1, -1), which is -135. A zero-length second leg must give
		// NaN.
		assertEquals(90, CI.angle(a, b, new PointF(1, 1)), 1e-9);
		assertEquals(-90, CI.angle(a, b, new PointF(1, -1)), 1e-9);
		assertEquals(-135, CI.angle(a, b, new PointF(0, -1)), 1e-9);
		assertTrue(Double.isNaN(CI.angle(a, b, new PointF(1, 0))));
	}
}
