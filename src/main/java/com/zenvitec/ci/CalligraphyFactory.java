package com.zenvitec.ci;

import android.graphics.PointF;

import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the filled outline of a flat nib drawn along quadratic Bezier points. Even indices are
 * on-curve points and odd indices are control points, as in FountainFactory. The nib reaches
 * penWidth from the pen point at penAngle degrees (counter-clockwise on the screen) and is
 * penWidth / penRate thick, so a stroke is widest across the nib and thinnest along it.
 */
public class CalligraphyFactory {
	/** the live list: points appended later are drawn by the next solve */
	public List<PointF> bezierPoints;
	/** penAngle in degrees; penRate is the nib's length over its thickness, e.g. 2 */
	public double penWidth = 7, penAngle, penRate = 2;
	/** paint type of the nib (StrokeConstants.CALLIPAINTTYPE_*); every type has the same outline */
	public int type;
	/** first on-curve index that solve draws from */
	public int roiStart;
	/** solve adds one shape, the outline from roiStart to the last point */
	public List<Path> shapes = new ArrayList<Path>();

	/** length of the curve covered by one step of the nib */
	static final double SAMPLING_DISTANCE = 2;

	public void init(List<PointF> bezierPoints) {
		this.bezierPoints = bezierPoints;
		roiReset();
	}

	public void roiReset() {
		roiStart = 0;
		shapes.clear();
	}

	/**
	 * Each step along the curve adds the hull of the nib at its two ends; a lone point is the nib
	 * itself. The hulls all turn the same way, so the winding fill joins them into one shape.
	 */
	public void solve() {
		int c = bezierPoints.size();
		if (c == 0) {
			return;
		}
		Path p = Path.create();
		// An odd roiStart would be a control point; the segment it belongs to starts one before.
		int from = roiStart - roiStart % 2;
		PointF prev = bezierPoints.get(from);
		if (from + 2 >= c) {
			addHull(p, nib(prev), null);
		}
		for (int i = from; i + 2 < c; i += 2) {
			PointF p0 = bezierPoints.get(i), p1 = bezierPoints.get(i + 1), p2 = bezierPoints.get(i + 2);
			int n = (int) ((CI.dist(p0, p1) + CI.dist(p1, p2)) / SAMPLING_DISTANCE) + 1;
			for (int j = 1; j <= n; j++) {
				PointF q = CI.bezier(p0, p1, p2, ((float) j) / n);
				addHull(p, nib(prev), nib(q));
				prev = q;
			}
		}
		shapes.add(p);
	}

	/**
	 * Corners of the nib at pt: from pt to pt + penWidth along penAngle, penWidth / penRate thick.
	 */
	PointF[] nib(PointF pt) {
		double a = penAngle * Math.PI / 180;
		float dx = (float) (Math.cos(a) * penWidth), dy = (float) (-Math.sin(a) * penWidth);
		float h = (float) (penWidth / penRate / 2);
		float nx = (float) (Math.sin(a) * h), ny = (float) (Math.cos(a) * h);
		return new PointF[] {
				new PointF(pt.x - nx, pt.y - ny),
				new PointF(pt.x + dx - nx, pt.y + dy - ny),
				new PointF(pt.x + dx + nx, pt.y + dy + ny),
				new PointF(pt.x + nx, pt.y + ny),
		};
	}

	static double cross(PointF o, PointF a, PointF b) {
		return (double) (a.x - o.x) * (b.y - o.y) - (double) (a.y - o.y) * (b.x - o.x);
	}

	/**
	 * Adds the convex hull of both corner sets (b may be null) as one closed polygon. The
	 * monotone chain walks every hull in the same turning direction.
	 */
	static void addHull(Path path, PointF[] a, PointF[] b) {
		int n = a.length + (b == null ? 0 : b.length);
		PointF[] pts = Arrays.copyOf(a, n);
		if (b != null) {
			System.arraycopy(b, 0, pts, a.length, b.length);
		}
		Arrays.sort(pts, new Comparator<PointF>() {
			@Override
			public int compare(PointF p, PointF q) {
				return p.x != q.x ? Float.compare(p.x, q.x) : Float.compare(p.y, q.y);
			}
		});
		PointF[] hull = new PointF[n * 2];
		int k = 0;
		// lower chain left to right, then upper chain right to left
		for (int i = 0; i < n; i++) {
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) {
				k--;
			}
			hull[k++] = pts[i];
		}
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) {
				k--;
			}
			hull[k++] = pts[i];
		}
		// The last point repeats the first.
		path.moveTo(hull[0].x, hull[0].y);
		for (int i = 1; i < k - 1; i++) {
			path.lineTo(hull[i].x, hull[i].y);
		}
		path.close();
	}
}
