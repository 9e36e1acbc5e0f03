/*
 * Turns reducedPoints into a chain of quadratic Bezier control points in bezierPoints: a start
 * point, then a control and end pair per curve. penAttrArray gets four header entries, then one
 * weight per curve from the skipped-point count. update can run repeatedly as reducedPoints grows,
 * with cursor marking the next triple. solve resets and rebuilds, or hands the same lists to
 * Q2bInterpolator2 when hidden-point records are found.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Q2bInterpolator {

	public List<PointF> reducedPoints;
	public List<Byte> segmentAttr;
	public List<Byte> penAttr;

	public List<PointF> bezierPoints;
	public List<Number> penAttrArray;
	
	static final int DENSITY_RECORD_UNKNOWN = -1;
	static final int DENSITY_RECORD_NONE = -2;
	/**
	 * Offset past records preceding the go/stop bytes; NONE without penAttr or its 0xf0 signature.
	 * With LineReducer's layout it is 1, so go/stop are read at 2 and 3 and segment bytes from 4.
	 */
	int densityRecordOff;
	boolean hasHiddenPointRecord;
	
	public double supplementAngle = 90;
	public double equalitySupplementAngle = 90;
	int cursor;
	
	public void reset() {
		this.cursor = 0;
		this.bezierPoints.clear();
		this.penAttrArray.clear();
		this.densityRecordOff = DENSITY_RECORD_UNKNOWN;
	}
	
	/**
	 * Runs once per reset; if CI.isHiddenHeadRecord or CI.isHiddenTailRecord accepts a byte, off
	 * moves past CI.hiddenRecordSize of it.
	 */
	void setDensityRecordOff() {
		if (this.densityRecordOff != DENSITY_RECORD_UNKNOWN) {
			// already done.
			return;
		}
		this.densityRecordOff = DENSITY_RECORD_NONE;
		this.hasHiddenPointRecord = false;
		if (this.penAttr == null) {
			return;
		}
		byte signature = this.penAttr.get(0);
		if (signature != (byte)0xf0) {
			return;
		}
		this.hasHiddenPointRecord = false;
		int off = 1;
		byte head = this.penAttr.get(off);
		if (CI.isHiddenHeadRecord(head)) {
			this.hasHiddenPointRecord = true;
			off = 1 + CI.hiddenRecordSize(head);
		}
		byte tail = this.penAttr.get(off);
		if (CI.isHiddenTailRecord(tail)) {
			this.hasHiddenPointRecord = true;
			off += CI.hiddenRecordSize(tail);
		}
		this.densityRecordOff = off;
	}
	
	int reducedCount(int index) {
		if (this.densityRecordOff == DENSITY_RECORD_NONE) {
			return 0;
		}
		int idx = 3 + this.densityRecordOff + index;
		if (idx >= this.penAttr.size()) {
			return 0;
		}
		// Bits 2-5 of the segment byte: 61 gives 61>>2 & 15 = 15; a missing byte counts as 0.
		int att = this.penAttr.get(idx);
		int n = 0x0f & (att >> 2);
		return n;
	}
	
	void updateGoStop() {
		if (this.densityRecordOff == DENSITY_RECORD_NONE) {
			return;
		}
		this.penAttrArray.set(0, this.penAttr.get(1 + this.densityRecordOff));
		this.penAttrArray.set(1, this.penAttr.get(2 + this.densityRecordOff));
	}
	
	void addReduceCount(int n) {
		// Weight n/2 + 1: 15 skipped points give 8.5, none give 1.0.
		double d = n / 2.0 + 1;
		this.penAttrArray.add(d);
	}

	public void update(boolean force) {
		
		int n = this.reducedPoints.size();

		// The first call seeds the start point and four header entries; updateGoStop overwrites
		// the first two on each call.
		if (this.bezierPoints.isEmpty()) {
			if (n == 0) {
				return;
			}
			this.bezierPoints.add(this.reducedPoints.get(0));
			this.penAttrArray.add(new Byte((byte)0));
			this.penAttrArray.add(new Byte((byte)0));
			this.penAttrArray.add(new Float(0));	// float
			this.penAttrArray.add(new Float(0));
		} 
		
		this.setDensityRecordOff();
		this.updateGoStop();
		
		// Forced short strokes: two points give one curve, three give three curves, each with one
		// weight.
		if (force && n >= 2 && n <= 3) {
			if (n == 2) {
				PointF a0 = this.reducedPoints.get(0);
				PointF a1 = this.reducedPoints.get(1);
				PointF mid = CI.im(a0, a1, 0.5f);
				this.bezierPoints.add(mid);
				this.addReduceCount(this.reducedCount(0));
			} else {
				PointF a0 = this.reducedPoints.get(0);
				PointF a1 = this.reducedPoints.get(1);
				PointF a2 = this.reducedPoints.get(2);
				this.bezierPoints.add(CI.im(a0, a1, 0.4f));
				this.bezierPoints.add(CI.im(a0, a1, 0.8f));
				this.bezierPoints.add(a1);
				this.bezierPoints.add(CI.im(a1, a2, 0.2f));
				this.bezierPoints.add(CI.im(a1, a2, 0.6f));
				this.addReduceCount(this.reducedCount(0));
				this.addReduceCount(0);
				this.addReduceCount(this.reducedCount(1));
			}
			this.bezierPoints.add(this.reducedPoints.get(n - 1));
			return;
		}
		if (n <= 2) {
			return;
		}
		// The first triple ends at index 2; cursor++ lets the next call resume after the last
		// triple done.
		if (this.cursor == 0) {
			this.cursor = 2;
		}
		for (int i = this.cursor; i < n; i++) {
			PointF a0 = this.reducedPoints.get(i - 2);
			PointF a1 = this.reducedPoints.get(i - 1);
			PointF a2 = this.reducedPoints.get(i);

			PointF mid = CI.im(a0, a1, 0.5f);
			this.bezierPoints.add(mid);

			float d1 = (float) CI.dist(a0, a1);
			float d2 = (float) CI.dist(a1, a2);

			double theta = CI.angle(a0, a1, a2);

			if (theta < 0) {
				theta = -theta;
			}

			// Both sharp branches add two curves, the second weighted 0. With equal default limits
			// the second branch is reached only if supplementAngle is set lower.
			if (theta > this.equalitySupplementAngle) {
				// One fiftieth of the shorter side: d1=100, d2=50 give ratio 1 and parameters 0.99
				// and 0.02.
				float ratio;
				if (d1 > d2) {
					ratio = d2 / 50.0f;
				} else {
					ratio = d1 / 50.0f;
				}
				mid = CI.im(a0, a1, (d1 - ratio) / d1);
				this.bezierPoints.add(mid);
				this.bezierPoints.add(a1);
				mid = CI.im(a1, a2, ratio / d2);
				this.bezierPoints.add(mid);
				this.addReduceCount(this.reducedCount(i - 2));
				this.addReduceCount(0);
			} else if (theta > this.supplementAngle) {
				mid = CI.im(a0, a1, 0.98f);
				this.bezierPoints.add(mid);
				this.bezierPoints.add(a1);

				mid = CI.im(a1, a2, 0.02f);
				this.bezierPoints.add(mid);
				this.addReduceCount(this.reducedCount(i - 2));
				this.addReduceCount(0);
			} else {
				mid = new PointF((a0.x + a1.x * 2 + a2.x) / 4,
						(a0.y + a1.y * 2 + a2.y) / 4);
				this.bezierPoints.add(mid);
				this.addReduceCount(this.reducedCount(i - 2));
			}
			this.cursor++;
		}

		if (force) {
			PointF a0 = this.reducedPoints.get(n - 2);
			PointF a1 = this.reducedPoints.get(n - 1);
			PointF mid = CI.im(a0, a1, 0.5f);
			this.bezierPoints.add(mid);
			this.bezierPoints.add(a1);
			this.addReduceCount(this.reducedCount(n - 2));
		}
	}

	public void solve() {
		// bezierPoints and penAttrArray must be assigned beforehand; reset makes densityRecordOff
		// recompute, keeping hasHiddenPointRecord current.
		this.reset();
		this.setDensityRecordOff();
		if (this.hasHiddenPointRecord) {
			Q2bInterpolator2 q = new Q2bInterpolator2();
			
			q.reducedPoints = this.reducedPoints;
			q.penAttr = this.penAttr;
			q.bezierPoints = this.bezierPoints;
			q.penAttrArray = this.penAttrArray;
			q.supplementAngle = this.supplementAngle;
			q.equalitySupplementAngle = this.equalitySupplementAngle;
			
			q.solve();
			
		} else {
			this.update(true);
		}
	}
	
	public List<PointF> getRestoredPoints(double lambda) {
		List<PointF> points = new ArrayList<PointF>();
		PointF p0 = this.bezierPoints.get(0);
		points.add(p0);
		// Each curve's length is estimated by two CI.dist chords through CI.bezier at 0.5; d=23,
		// lambda=10 gives n=3, adding parameters 1/3 and 2/3, then the end.
		for (int i = 1; i < this.bezierPoints.size(); i += 2) {
			PointF p1 = this.bezierPoints.get(i);
			PointF p2 = this.bezierPoints.get(i + 1);
			
			PointF m = CI.bezier(p0, p1, p2, 0.5f);
			
			double d = 
					CI.dist(p0, m) +
					CI.dist(m, p2);
			int n = (int)(d / lambda) + 1;
			for (int j = 1; j < n; j++) {
				PointF r = CI.bezier(p0, p1, p2, ((float)j) / n);
				points.add(r);
			}
			points.add(p2);
			p0 = p2;
		}
		return points;
	}

	public float searchNearestParam(PointF q) {
		float param = -1;
		double d_min = 0;
		// Result is curve index plus local parameter, 1.25 for t=0.25 on the second curve; ties
		// keep the earlier curve, and -1 means no curve.
		for (int i = 0; i < this.bezierPoints.size() / 2; i++) {
			PointF p0 = this.bezierPoints.get(i * 2);
			PointF p1 = this.bezierPoints.get(i * 2 + 1);
			PointF p2 = this.bezierPoints.get(i * 2 + 2);

			float t = CI.nearestParamOnBezier(q, p0, p1, p2);
			PointF r = CI.bezier(p0, p1, p2, t);
			double d = CI.dist(q, r);
			if (param == -1 || d < d_min) {
				d_min = d;
				param = i + t;
			}
		}
		return param;
	}
	
	public PointF searchNearest(PointF q) {
		float param = this.searchNearestParam(q);
		return CI.bezier(this.bezierPoints, param);
	}
}
