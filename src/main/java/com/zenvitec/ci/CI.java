package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

/**
 * Static geometry helpers for the curve classes, and the tests of the hidden-point records that
 * follow the 0xf0 flags byte of a pen attribute list. The turning angle, the bezier point, the
 * distance and the nearest search are the ones CurveInterpolator and LineReducer compute.
 */
public final class CI {

	/*
	 * Hidden-point record magics. StrokeCutter writes 5 to 8; a record without offset, the old
	 * form, is never written any more and is taken to use 1 to 4 in the same order. 0 is no record.
	 */
	static final byte HIDDEN_OLD_HEAD	= 1;
	static final byte HIDDEN_OLD_HEAD2	= 2;
	static final byte HIDDEN_OLD_TAIL	= 3;
	static final byte HIDDEN_OLD_TAIL2	= 4;
	static final byte HIDDEN_HEAD		= 5;
	static final byte HIDDEN_HEAD2		= 6;
	static final byte HIDDEN_TAIL		= 7;
	static final byte HIDDEN_TAIL2		= 8;

	/** magic, point1, point2, param and offset: 1 + 6 floats, as HiddenPointsRecord.toBytes writes */
	static final int HIDDEN_RECORD_SIZE		= 25;
	/** an old record has no offset */
	static final int HIDDEN_OLD_RECORD_SIZE	= 21;

	private CI() {}

	/**
	 * internal division point a + (b - a) * t
	 */
	public static PointF im(PointF a, PointF b, float t) {
		return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}

	public static double dist(PointF a, PointF b) {
		return LineReducer.dist(a, b);
	}

	/**
	 * signed turn at b in degrees, -180 to 180; NaN when an edge has zero length
	 */
	public static double angle(PointF a, PointF b, PointF c) {
		return CurveInterpolator.angle(a, b, c);
	}

	public static PointF bezier(PointF p0, PointF p1, PointF p2, float t) {
		return CurveInterpolator.bezier(p0, p1, p2, t);
	}

	/**
	 * point of a quadratic chain [P0, C0, P1, C1, ..., Pn] at param = segment index + t. A param of
	 * n gives Pn.
	 */
	public static PointF bezier(List<PointF> pts, float param) {
		int i = (int) param;
		int last = (pts.size() - 1) / 2 - 1;
		if (i > last) {
			i = last;
		}
		return bezier(pts.get(i * 2), pts.get(i * 2 + 1), pts.get(i * 2 + 2), param - i);
	}

	/**
	 * parameter t in [0, 1] of the point of p0-p1-p2 nearest q
	 */
	public static float nearestParamOnBezier(PointF q, PointF p0, PointF p1, PointF p2) {
		return CurveInterpolator.searchNearestParamOnBezier(q, p0, p1, p2);
	}

	public static boolean isHiddenHeadRecord(byte magic) {
		return magic == HIDDEN_HEAD || magic == HIDDEN_HEAD2
				|| magic == HIDDEN_OLD_HEAD || magic == HIDDEN_OLD_HEAD2;
	}

	public static boolean isHiddenTailRecord(byte magic) {
		return magic == HIDDEN_TAIL || magic == HIDDEN_TAIL2
				|| magic == HIDDEN_OLD_TAIL || magic == HIDDEN_OLD_TAIL2;
	}

	/**
	 * the record carries a second hidden point
	 */
	public static boolean isHiddenPoint2Record(byte magic) {
		return magic == HIDDEN_HEAD2 || magic == HIDDEN_TAIL2
				|| magic == HIDDEN_OLD_HEAD2 || magic == HIDDEN_OLD_TAIL2;
	}

	/**
	 * the record has the old form, without offset
	 */
	public static boolean isHiddenOldRecord(byte magic) {
		return HIDDEN_OLD_HEAD <= magic && magic <= HIDDEN_OLD_TAIL2;
	}

	/**
	 * bytes of the record, the magic byte included
	 */
	public static int hiddenRecordSize(byte magic) {
		return isHiddenOldRecord(magic) ? HIDDEN_OLD_RECORD_SIZE : HIDDEN_RECORD_SIZE;
	}
}
