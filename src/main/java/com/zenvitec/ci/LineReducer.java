/*
 * Simplifies a stroke of points, with optional timestamps, to fewer kept vertices and labels each
 * segment between them. Kept indexes collect in reducedIndexes through addIndex. They come either
 * from recursive farthest-point splitting against a chord with tolerance delta (reduce) or from a
 * forward scan (findNext), which addPoint can drive one point at a time. Once the end index is
 * appended, insertLinearMarker copies the kept points into reducedPoints and packs segment types
 * into segmentAttr and, when penAttr is set, into bytes after a four-byte header. Chord
 * coefficients, maxDist and lastAddedIndex are shared scratch state, so each run starts with
 * reducePoints or initSequential.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class LineReducer {

	/**
	 * A point at least delta from the current chord is kept; the noise and length limits below are
	 * multiples of it.
	 */
	public double delta = 0.95;

	public double linearThreshold = .03;
	public double linearCancelThreshold = .03;

	/**
	 * The second kept index must be at least delta*headingNoiseFactor (1.9 by default) from the
	 * first, later ones delta*continuousNoiseFactor (0, so no filter), and kept points within
	 * delta*tailingNoiseFactor of the end are dropped.
	 */
	public double headingNoiseFactor = 2;
	public double continuousNoiseFactor = 0;
	public double tailingNoiseFactor = 2;
	/**
	 * After a non-straight segment isCancelAngle multiplies this by curvePriority, giving 268.4
	 * with the defaults; that exceeds 180, so every turn then qualifies.
	 */
	public double curvedLimitAngle = 67.1053;
	public double minimumLineLength = 0;

	public double curvePriority = 4;

	static final int lambda = 15;

	static final double first_t = 0.1;
	static final double last_t = 0.05;

	boolean isSequentialReduce = false;

	List<Integer> reducedIndexes;
	List<PointF> orgPoints;
	List<Long> orgTimes;
	public List<PointF> reducedPoints;
	public List<Byte> segmentAttr;
	public List<Byte> penAttr;

	double maxDist;
	double lineA;
	double lineB;
	double lineC;

	int lastAddedIndex;
	int sequentialStart;

	boolean isPrevLinearlized;

	/**
	 * utility
	 */
	static double dist(PointF p, PointF q) {
		double x = p.x - q.x;
		double y = p.y - q.y;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * utility
	 */
	double distIndex(int s, int t) {
		return dist(orgPoints.get(s), orgPoints.get(t));
	}

	/**
	 * utility
	 */
	void addIndex(int t) {
		// The first index is always accepted; a later t too close to lastAddedIndex is silently
		// skipped.
		int i = reducedIndexes.size();
		if (i == 1) {
			if (distIndex(lastAddedIndex, t) < delta * headingNoiseFactor) {
				return;
			}
		} else if (i > 1) {
			if (distIndex(lastAddedIndex, t) < delta * continuousNoiseFactor) {
				return;
			}
		}

		lastAddedIndex = t;
		reducedIndexes.add(t);
	}

	/**
	 * The normal (-dy, dx) and lineC put p on the line; coincident endpoints give a zero normal,
	 * which is why reduce handles closed spans separately.
	 */
	void makeEquation(int i, int j) {
		PointF p = orgPoints.get(i);
		PointF q = orgPoints.get(j);
		double a = q.x - p.x;
		double b = q.y - p.y;
		lineA = -b;
		lineB = a;
		lineC = b * p.x - a * p.y;
	}

	/**
	 * Signed perpendicular distance: chord (0,0)-(4,0) gives coefficients 0, 4, 0, and point (1,2)
	 * gives 8/4 = 2.
	 */
	double distToLine(int k) {
		PointF r = orgPoints.get(k);
		double t = lineA * r.x + lineB * r.y + lineC;
		double s = lineA * lineA + lineB * lineB;
		return t / Math.sqrt(s);
	}

	double distToLineAbs(int i) {
		double d = distToLine(i);
		if (d < 0) {
			return -d;
		} else {
			return d;
		}
	}

	/**
	 * Spans of six or more are first sampled at every third index, then only from three before to
	 * three after the best sample, clipped at j, is scanned fully; i=0, j=10 with sample 6 best
	 * rescans 4 to 8. No interior point returns -1 with maxDist 0.
	 */
	int findFarest(int i, int j) {
		int farest = -1;
		double dmax = 0;

		if (j - i >= 6) {
			for (int k = i + 3; k < j; k += 3) {
				double d = this.distToLineAbs(k);
				if (farest == -1 || dmax < d) {
					dmax = d;
					farest = k;
				}
			}
			i = farest - 3;
			int end = farest + 3;
			if (end < j) {
				j = end;
			}
		}
		for (int k = i + 1; k < j; k++) {
			double d = this.distToLineAbs(k);
			if (farest == -1 || dmax < d) {
				dmax = d;
				farest = k;
			}
		}

		this.maxDist = dmax;
		return farest;
	}

	/**
	 * Extends the chord end from i+2 until an interior point deviates by delta or more and returns
	 * it; otherwise returns the last index, which callers read as no split yet.
	 */
	int findNext(int i) {
		int j;
		for (j = i + 2; j < this.orgPoints.size(); j++) {
			this.makeEquation(i, j);
			int k = this.findFarest(i, j);
			if (this.maxDist >= this.delta) {
				return k;
			}
		}
		return this.orgPoints.size() - 1;
	}

	int findEuclidFarest(PointF origin, int i, int j) {
		int farest = -1;
		double dmax = 0;
		if (j - i >= 6) {
			for (int k = i + 3; k < j; k += 3) {
				double d = this.dist(origin, this.orgPoints.get(k));
				if (farest == -1 || dmax < d) {
					dmax = d;
					farest = k;
				}
			}
			i = farest - 3;
			int end = farest + 3;
			if (end < j) {
				j = end;
			}
		}
		for (int k = i + 1; k < j; k++) {
			double d = this.dist(origin, this.orgPoints.get(k));
			if (farest == -1 || dmax < d) {
				dmax = d;
				farest = k;
			}
		}

		this.maxDist = dmax;
		return farest;
	}

	void reduce(int i, int j) {
		if (i == j || i + 1 == j) {
			return;
		}
		PointF p = this.orgPoints.get(i);
		PointF q = this.orgPoints.get(j);
		if (p.x == q.x && p.y == q.y) {
			// start == end
			int k = this.findEuclidFarest(p, i, j);
			this.reduce(i, k);
			this.addIndex(k);
			this.reduce(k, j);
			return;
		}
		this.makeEquation(i, j);
		int k = this.findFarest(i, j);
		if (this.maxDist >= this.delta) {
			this.reduce(i, k);
			this.addIndex(k);
			this.reduce(k, j);
		} else {
			// All points are within delta of the chord, but one farther from the chord midpoint
			// than half the chord is still kept: chord (0,0)-(10,0) and point (12,0.1) give about
			// 7 from (5,0), more than 5.
			PointF m = new PointF((p.x + q.x) / 2, (p.y + q.y) / 2);
			k = this.findEuclidFarest(m, i, j);
			if (this.maxDist > this.distIndex(i, j) / 2) {
				this.addIndex(k);
			}
		}
	}

	/**
	 * Four 2-bit types per byte: segment 5 goes to byte 1, bits 2-3, masked out before the new
	 * type is ORed in. Only one byte is appended, so segments must be written in order from 0.
	 */
	void putSegmentAttr(int index, int t, int c) {
		int i1 = index / 4;
		if (this.segmentAttr.size() <= i1) {
			this.segmentAttr.add((byte) 0);
		}
		int i2 = index % 4;
		this.segmentAttr.set(i1,
				(byte) (this.segmentAttr.get(i1) & (byte) (~(3 << i2 * 2))
						| (byte) (t << i2 * 2)));
		// One byte per segment after the four header bytes: type in bits 0-1, skipped count capped
		// at 15 in bits 2-5, so t=1, c=20 gives 1 | 15<<2 = 61.
		if (this.penAttr != null) {
			index += 1 + 3;
			c = c > 15 ? 15 : c;
			byte att = (byte) (t | c << 2);
			if (index == this.penAttr.size()) {
				this.penAttr.add(att);
			} else {
				this.penAttr.set(index, att);
			}
		}
	}
	
	void addReduced(int i, boolean is_linear) {
		this.reducedPoints.add(this.orgPoints.get(i));

		// The new point closes segment n-2. Type 0 is straight, 1 curved over skipped original
		// points, 2 curved between adjacent ones; c counts the skipped points.
		int n = this.reducedPoints.size();
		int index = n - 2;

		if (index != -1) {
			int t = 2;
			if (is_linear) {
				t = 0;
			} else if (i != this.lastAddedIndex + 1) {
				t = 1;
			}
			int c = i - this.lastAddedIndex - 1;
			this.putSegmentAttr(index, t, c);
		}
		this.lastAddedIndex = i;
	}
	
	double angle(int a, int b, int c) {
		PointF p = this.orgPoints.get(a);
		PointF q = this.orgPoints.get(b);
		PointF r = this.orgPoints.get(c);
		
		return CI.angle(p, q, r);
	}

	boolean isLinear(int i, int j, double d) {
		this.makeEquation(i, j);
		this.findFarest(i, j);
		boolean b = (this.maxDist / d < this.linearThreshold);
		return b;
	}

	boolean isCancelAngle(double angle) {
		double t = this.curvedLimitAngle;
		if (!this.isPrevLinearlized) {
			t *= this.curvePriority;
		}
		if (t > 180) {
			return true;
		}
		return (-t < angle && angle < t);
	}
	
	/**
	 * Grows a window around i, each step taking the neighbour with the smaller CI.dist from point
	 * i (ties go forward), until both side distances add up to lambda. Returns the time between
	 * the window ends divided by 1000, or 0 if the stroke runs out first.
	 */
	double stayTimeFor(int i) {
		long r = lambda;
		
		PointF p = this.orgPoints.get(i);
		int i0 = i;
		double d0 = 0;
		int i1 = i;
		double d1 = 0;
		
		while (d0 + d1 < r) {
			int i0n = i0 - 1;
			double d0n;
			if (i0n >= 0) {
				d0n = CI.dist(p, this.orgPoints.get(i0n));
			} else {
				d0n = Double.MAX_VALUE;
			}
			
			int i1n = i1 + 1;
			double d1n;
			if (i1n < this.orgPoints.size()) {
				d1n = CI.dist(p, this.orgPoints.get(i1n));
			} else {
				d1n = Double.MAX_VALUE;
			}
			
			if (d0n == Double.MAX_VALUE && d1n == Double.MAX_VALUE) {
				return 0;
			} else if (d0n < d1n) {
				i0 = i0n; d0 = d0n;
			} else {
				i1 = i1n; d1 = d1n;
			}
		}
		long t0 = this.orgTimes.get(i0);
		long t1 = this.orgTimes.get(i1);
		
		double t = (t1 - t0) / 1000.0;
		
		return t;
	}
	
	void updateGoStop() {
		if (this.penAttr == null) {
			return;
		}
		if (this.orgPoints.size() > 0 && this.orgPoints.size() == this.orgTimes.size()) {
			double t = stayTimeFor(0);
			byte s_head = t > first_t ? (byte)1 : (byte)0;
			this.penAttr.set(2, s_head);
			
			int tail = this.orgPoints.size() - 1;
			t = stayTimeFor(tail);
			byte s_tail = t > last_t ? (byte)1 : (byte)0;
			this.penAttr.set(3, s_tail);
		}
	}
	
	/**
	 * Rebuilds reducedPoints on every call and needs at least two indexes, the first 0. A segment
	 * is straight when isLinear holds, it is longer than minimumLineLength*delta and it is not
	 * cancelled by a qualifying turn next to a long enough neighbour; end segments check only
	 * their inner turn.
	 */
	void insertLinearMarker() {
		this.reducedPoints.clear();

		updateGoStop();
		
		this.addReduced(0, false);
		if (this.reducedIndexes.size() == 2) {
			this.addReduced(this.reducedIndexes.get(
					this.reducedIndexes.size() - 1), false);
			return;
		}

		int i = 0;
		int j = this.reducedIndexes.get(1);
		int k = this.reducedIndexes.get(2);

		double d_i_j = this.distIndex(i, j);
		double d_j_k = this.distIndex(j, k);

		double angle_ij = this.angle(i, j, k);

		this.isPrevLinearlized = true;
		boolean is_linear = (this.isLinear(i, j, d_i_j))
				&& (d_i_j > this.minimumLineLength * this.delta)
				&& !(this.isCancelAngle(angle_ij) && (d_j_k > this.linearCancelThreshold * d_i_j));
		this.addReduced(j, is_linear);

		// After the shift, i-j is the segment being labelled, d_j_k its length, d_i_j and d_l1d2
		// the previous and next lengths, angle_ij and angle_ijk the turns at i and j.
		for (int m = 3; m < this.reducedIndexes.size(); m++) {
			i = j;
			j = k;
			k = this.reducedIndexes.get(m);

			double d_l1d2 = this.distIndex(j, k);

			double angle_ijk = this.angle(i, j, k);

			this.isPrevLinearlized = is_linear;
			is_linear = (this.isLinear(i, j, d_j_k))
					&& (d_j_k > this.minimumLineLength * this.delta)
					&& !((this.isCancelAngle(angle_ij) && (d_i_j > this.linearCancelThreshold
							* d_j_k)) && (this.isCancelAngle(angle_ijk) && (d_l1d2 > this.linearCancelThreshold
							* d_j_k)));
			this.addReduced(j, is_linear);

			d_i_j = d_j_k;
			d_j_k = d_l1d2;
			angle_ij = angle_ijk;
		}

		this.isPrevLinearlized = is_linear;
		is_linear = (this.isLinear(j, k, d_j_k))
				&& (d_j_k > this.minimumLineLength * this.delta)
				&& !(this.isCancelAngle(angle_ij) && (d_i_j > d_j_k
						* this.linearCancelThreshold));
		this.addReduced(k, is_linear);
	}

	/**
	 * reducedPoints and segmentAttr are cleared, not created, so they must be assigned beforehand;
	 * bytes 2 and 3 of the penAttr header take the stay flags.
	 */
	void reset() {
		this.reducedPoints.clear();
		this.segmentAttr.clear();
		if (this.penAttr != null) {
			this.penAttr.clear();
			this.penAttr.add((byte) 0xf0);
			this.penAttr.add((byte) 0);
			this.penAttr.add((byte) 0);
			this.penAttr.add((byte) 0);
		}
		this.reducedIndexes = new ArrayList<Integer>();
		this.orgPoints = new ArrayList<PointF>();
		this.orgTimes = new ArrayList<Long>();
	}

	/**
	 * reduce point list to Douglas-Peucker algorithm expand interpolated point
	 * list around reduced point list
	 */
	public List<PointF> reducePoints(List<PointF> points, List<Long> times) {
		// The same reducedPoints list is returned every time, so this clears what the previous
		// call returned.
		this.reset();

		this.orgPoints.addAll(points);
		if (times != null) {
			this.orgTimes.addAll(times);
		}

		if (points.size() <= 2) {
			this.reducedPoints.addAll(points);
			return this.reducedPoints;
		}

		int tail = this.orgPoints.size() - 1;

		this.addIndex(0);
		
		if (this.isSequentialReduce) {
			int i = 0;
			while (true) {
				i = this.findNext(i);
				if (i == tail) {
					break;
				} else {
					this.addIndex(i);
				}
			}
		} else {
			this.reduce(0, tail);
		}

		// remove tailing noisy point
		while (this.reducedIndexes.size() > 1) {
			// Index 0 always survives because the loop stops at one index.
			double d_tail = this.distIndex(this.reducedIndexes
					.get(this.reducedIndexes.size() - 1), tail);

			if (d_tail < this.delta * this.tailingNoiseFactor) {
				this.reducedIndexes.remove(this.reducedIndexes.size() - 1);
			} else {
				break;
			}
		}
		this.reducedIndexes.add(tail);

		this.insertLinearMarker();

		return this.reducedPoints;
	}

	public List<PointF> reducePoints(List<PointF> points) {
		return this.reducePoints(points, null);
	}

	public void initSequential() {
		this.reset();
		this.isSequentialReduce = true;
		this.sequentialStart = 0;
	}

	public void addPoint(PointF point, long time, boolean is_tail) {
		this.orgPoints.add(point);
		// A time of -1 records none; once the lists differ in length, updateGoStop leaves the
		// flags at zero.
		if (time != -1) {
			this.orgTimes.add(time);
		}
		int tail = this.orgPoints.size() - 1;

		if (tail == 0) {
			this.addIndex(0);
		} else if (is_tail) {

			if (tail <= 1) {
				this.reducedPoints.clear();
				this.reducedPoints.addAll(this.orgPoints);
				return;
			}

			// remove tailing noisy point
			while (this.reducedIndexes.size() > 1) {
				double d_tail = this.distIndex(this.reducedIndexes
						.get(this.reducedIndexes.size() - 1), tail);

				if (d_tail < this.delta * this.tailingNoiseFactor) {
					this.reducedIndexes
							.remove(this.reducedIndexes.size() - 1);
				} else {
					break;
				}
			}
			this.reducedIndexes.add(tail);

		} else if (tail != 1) {
			// Scans from the last split over all points so far; a result equal to tail means no
			// new split yet.
			int m = this.findNext(this.sequentialStart);
			if (m != tail) {
				this.addIndex(m);
				this.sequentialStart = m;
			}
		}

		if (this.reducedIndexes.size() >= 2) {
			this.insertLinearMarker();
		}
	}

	public void addPoint(PointF point, boolean is_tail) {
		this.addPoint(point, -1, is_tail);
	}
}
