/*
 * Turns a stroke's reduced points and its pen attribute bytes into a chain of quadratic Bézier
 * segments. createRealReducedPoints parses the optional hidden head and tail records from penAttr
 * and puts their points in place of the first and last reduced points. solveRealBezierPoints then
 * lays out the chain, where segment k uses control points 2k, 2k+1 and 2k+2, and records one
 * follow index and one measured-point count per segment. solve runs both in that order, then trims
 * the chain to the hidden records' parameters and fills bezierPoints and penAttrArray, which must
 * already exist because it clears them. penAttrPos is shared state set by the parse and read by
 * the later steps.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

class Q2bInterpolator2 {
	List<PointF>	reducedPoints;			// 縮小化された点のリスト
	List<Byte>		penAttr;				// ペン情報
	List<Number>	penAttrArray;			// ２次bezier分割後のペン情報

	HiddenPointsRecord	hiddenHead;			// 始点にある不可視点
	HiddenPointsRecord	hiddenTail;			// 終点にある不可視点
	
	List<PointF>		realReducedPoints;	// 不可視点を含む縮小点列
	List<PointF>		realBezierPoints;	// ２次のbezier曲線の制御点列
	List<PointF>		bezierPoints;		// curve曲線の制御点列
	List<Integer>		reducedCounts;		// 各区間の縮小点の数を記録する
	List<Integer>		followPointIndexes;	// 各bezier曲線が続く縮小点のインデックスを保持する

	// 鋭角と判断する折れ線の補角
	// 
	double	supplementAngle = 90.;
	
	// 点が等しいと判断する補角
	//
	double	equalitySupplementAngle = 90.;

	/**
	 * Index in penAttr just past the flags byte and any hidden records. The base pen bytes sit at
	 * offsets 0 to 2 from here and the per-point bytes start at offset 3. Valid only after
	 * createRealReducedPoints.
	 */
	int		penAttrPos;

	// 不可視点を含む縮小点列を作る。不可視点の属性によって追加の点を加える
	//
	void createRealReducedPoints() {
		realReducedPoints = new ArrayList<PointF>();

		penAttrPos = 0;

		// The flags byte is read only to step past it, so header parsing starts at index 1.
		penAttr.get(penAttrPos++).byteValue();						// flags
		
		// hiddenを取り出す
		hiddenHead = null;
		byte header = penAttr.get(penAttrPos).byteValue();
		if (CI.isHiddenHeadRecord(header)) {
			hiddenHead = new HiddenPointsRecord(penAttr, penAttrPos);

			// Advancing past the head record lets the tail test read the byte that follows it.
			penAttrPos += CI.hiddenRecordSize(header);

			// The head record's points stand in for reducedPoints[0], which start = 1 skips below.
			realReducedPoints.add(hiddenHead.point1);
			if (CI.isHiddenPoint2Record(header)) {
				realReducedPoints.add(hiddenHead.point2);
			}
		}
		
		hiddenTail = null;
		header = penAttr.get(penAttrPos).byteValue();
		if (CI.isHiddenTailRecord(header)) {
			hiddenTail = new HiddenPointsRecord(penAttr, penAttrPos);

			penAttrPos += CI.hiddenRecordSize(header);
		}

		// 区間の頭 -> 区間の後
		int start	= hiddenHead != null ? 1 : 0;
		int end		= reducedPoints.size() - 1;
		// end is inclusive; a tail record drops the last reduced point in favour of its own
		// points.
		if (hiddenTail != null) {
			end--;
		}
		
		// With both records and four reduced points, start is 1 and end is 2, so subList(1, 3)
		// keeps points 1 and 2.
		realReducedPoints.addAll(reducedPoints.subList(start, end + 1));

		if (hiddenTail != null) {
			realReducedPoints.add(hiddenTail.point1);

			if (CI.isHiddenPoint2Record(hiddenTail.magic)) {
				realReducedPoints.add(hiddenTail.point2);
			}
		}
	}
	
	// 縮小点の圧縮状態から実データに戻して返す。
	// 縮小点 i と縮小点 i + 1 の間の計測点の数を返す。
	//
	int reducedCount(int i) {
		// Bits 2 to 5 of the per-point byte hold the count, giving 0 to 15; e.g. byte 0b00110100
		// yields 13.
		return (penAttr.get(penAttrPos + 3 + i).byteValue() >> 2) & 0x0f;
	}
				
	// 初期制御点 reducedPoints からベジェを構築するために必要な制御点列を構築する
	// 
	void solveRealBezierPoints() {
		realBezierPoints	= new ArrayList<PointF>();	// 各bezier曲線の制御点
		reducedCounts		= new ArrayList<Integer>();
		followPointIndexes	= new ArrayList<Integer>();
		
		// Even indices are segment end points and odd ones control points, so the list has odd
		// length and (size-1)/2 segments; each segment adds one entry to followPointIndexes and
		// one to reducedCounts.
		final int	n	= realReducedPoints.size();
		
		realBezierPoints.add(realReducedPoints.get(0));
		if (n == 2) {
			// ２点だけの場合
			
			PointF	p  = realReducedPoints.get(0);				// 始点
			PointF	pz = realReducedPoints.get(1);				// 終点

			// Two points give one straight segment with its control at the midpoint.
			realBezierPoints.add(CI.im(p, pz, 0.5f));	// 中間点
			
			followPointIndexes.add(1);
			reducedCounts.add(reducedCount(0));
		} else if (n == 3) {
			// ３点の場合
			
			PointF	p  = realReducedPoints.get(0);		// 始点
			PointF	pm = realReducedPoints.get(1);		// 中間点
			PointF	pz = realReducedPoints.get(2);		// 終点
			
			// Three points become three segments: a leg into pm, a short corner segment using pm
			// itself as control with count 0, and a leg out.
			realBezierPoints.add(CI.im(p, pm, 0.4f));
			followPointIndexes.add(1);
			reducedCounts.add(reducedCount(0));

			realBezierPoints.add(CI.im(p, pm, 0.8f));
			realBezierPoints.add(pm);					// 2番目の制御点
			followPointIndexes.add(2);
			reducedCounts.add(0);
			realBezierPoints.add(CI.im(pm, pz, 0.2f));
			realBezierPoints.add(CI.im(pm, pz, 0.6f));

			followPointIndexes.add(2);
			reducedCounts.add(reducedCount(1));
		} else {
			// ４点以上の場合
		
			PointF	p		= null;					// 始点
			PointF	pm		= null;					// 中間点
			PointF	pz		= null;					// 終点

			for (int i = 2; i < n; i++) {
				p  = realReducedPoints.get(i - 2);
				pm = realReducedPoints.get(i - 1);
				pz = realReducedPoints.get(i);

				// The midpoint of leg p–pm is the control point of the segment that ends near pm.
				realBezierPoints.add(CI.im(p, pm, 0.5f));
				
				followPointIndexes.add(i - 1);
				reducedCounts.add(reducedCount(i - 2));
				
				float	d1	= (float)CI.dist(p, pm);
				float	d2	= (float)CI.dist(pm, pz);
				
				double	a	= CI.angle(p, pm, pz);
				if (a < 0) a = -a;

				// Only the angle's size matters here, so its sign was dropped above.
				if (a > equalitySupplementAngle) {	// 補角がequalitySupplementAngleより大きい場合 ≒等しい点
					// Both new end points sit ratio, the shorter leg divided by 50, away from pm;
					// e.g. d1=100 and d2=50 give ratio 1, dd0 0.99 and dd1 0.02.
					float ratio = (d1 > d2) ? d2 / 50.f : d1 / 50.f;
					float dd0 = (d1 - ratio) / d1;
					float dd1 = ratio / d2;
					
					realBezierPoints.add(CI.im(p, pm, dd0));
					realBezierPoints.add(pm);
					followPointIndexes.add(i);
					reducedCounts.add(0);
					realBezierPoints.add(CI.im(pm, pz, dd1));
				} else if (a > supplementAngle){		// 補角がsupplementAngleより大きい場合 鋭角
					realBezierPoints.add(CI.im(p, pm, 0.98f));
					realBezierPoints.add(pm);
					followPointIndexes.add(i);
					reducedCounts.add(0);
					realBezierPoints.add(CI.im(pm, pz, 0.02f));
				} else {
					// 通常の制御点をとる
					realBezierPoints.add(new PointF((p.x + pm.x * 2 + pz.x) / 4, (p.y + pm.y * 2 + pz.y) / 4));
				}
			}
			// The last segment uses the midpoint of the final leg as control and ends on the last
			// point.
			realBezierPoints.add(CI.im(pm, pz, 0.5f));
			followPointIndexes.add(n - 1);
			reducedCounts.add(reducedCount(n - 2));
		}
		realBezierPoints.add(realReducedPoints.get(n - 1));	// 最後の制御点
	}

	void solve() {
		createRealReducedPoints();
		solveRealBezierPoints();
		
		bezierPoints.clear();
		penAttrArray.clear();
		
		// Entries 0 and 1 copy two base pen bytes, and entries 2 and 3 hold the head and tail
		// offsets. From index 4 there is one weight per output segment.
		penAttrArray.add(penAttr.get(penAttrPos + 1));
		penAttrArray.add(penAttr.get(penAttrPos + 2));
		penAttrArray.add(0.f);
		penAttrArray.add(0.f);
		
		float	param1 = 0;
		// The default end falls just short of the segment count so that (int) picks the last
		// segment; e.g. 7 control points give 3 - 1e-5, index 2.
		float	param2 = realBezierPoints.size() / 2 - 1e-5f;
		
		if (hiddenHead != null) {
			param1 = hiddenHead.param;
			// Old-format records leave the offset at 0.
			if (!CI.isHiddenOldRecord(hiddenHead.magic)) {
				penAttrArray.set(2, hiddenHead.offset);
			}
		}
		if (hiddenTail != null) {
			param2 = hiddenTail.param;
			if (!CI.isHiddenOldRecord(hiddenTail.magic)) {
				penAttrArray.set(3, hiddenTail.offset);
			}
		}
		
		int	index1	= (int) param1;
		int	index2	= (int) param2;

		// A parameter exactly at the chain's end, e.g. 3.0 with three segments, moves to segment 2
		// with fraction 1.
		if (index2 == (realBezierPoints.size() - 1) / 2) {
			// 最後の点
			index2--;
		}
		
		if (index1 == index2) {
			// 分割が一つのみの場合
			PointF	p1	= realBezierPoints.get(index1 * 2);
			PointF	p2	= realBezierPoints.get(index1 * 2 + 1);
			PointF	p3	= realBezierPoints.get(index1 * 2 + 2);
			
			// When both ends fall in one segment, the curve is evaluated at each end and a
			// straight segment joins them, with its control at the midpoint.
			PointF	p1x	= CI.bezier(p1, p2, p3, param1 - index1);
			PointF	p3x	= CI.bezier(p1, p2, p3, param2 - index2);
			
			bezierPoints.add(p1x);
			bezierPoints.add(CI.im(p1x, p3x, 0.5f));
			bezierPoints.add(p3x);

			// The weight is reducedCount/2 + 1 scaled by the piece's share of the chord, with +1
			// guarding zero lengths; count 4, with a piece that is half of a 99 chord, gives 3 *
			// 50.5 / 100 ≈ 1.52.
			penAttrArray.add((reducedCounts.get(index1) / 2. + 1) * (CI.dist(p1x, p3x) + 1) / (CI.dist(p1, p3) + 1));
		} else {
			// 複数の分割の場合

			if (hiddenHead != null) {
				// 先頭（部分的なbezier）
				PointF	p1	= realBezierPoints.get(index1 * 2);
				PointF	p2	= realBezierPoints.get(index1 * 2 + 1);
				PointF	p3	= realBezierPoints.get(index1 * 2 + 2);
				
				PointF	p1x	= CI.bezier(p1, p2, p3, param1 - index1);
				float	dd	= param1 - index1;
				
				bezierPoints.add(p1x);
				// This is a de Casteljau split: the second half at dd runs from p1x, with control
				// lerp(p2, p3, dd), to p3, and p3 comes from the subList below.
				bezierPoints.add(CI.im(p2, p3, dd));
				
				penAttrArray.add((reducedCounts.get(index1) / 2. + 1) * (CI.dist(p1x, p3) + 1) / (CI.dist(p1, p3) + 1));

				// The head segment is already emitted, so full segments start after it.
				index1++;
			}
			
			if (hiddenTail != null) {
				// The tail segment is emitted separately, so it is left out of the full segments.
				index2--;
			}

			// Copies segments index1..index2 with their shared end points. If head and tail sit in
			// adjacent segments, e.g. 0.5 and 1.5, index1 becomes 1 and index2 0, so only point 2
			// is copied and the loop adds no weight.
			bezierPoints.addAll(realBezierPoints.subList(index1 * 2, index2 * 2 + 3));
			
			for (int i = index1; i <= index2; i++) {
				penAttrArray.add((reducedCounts.get(i) / 2. + 1));
			}
			
			if (hiddenTail != null) {
				// 最後（部分的なbezier）
				index2 = (int) hiddenTail.param;
				if (index2 == (realBezierPoints.size() - 1) / 2) {	// 最後の点
					index2--;
				}
				float	dd			= hiddenTail.param - index2;

				PointF	p1	= realBezierPoints.get(index2 * 2);
				PointF	p2	= realBezierPoints.get(index2 * 2 + 1);
				PointF	p3	= realBezierPoints.get(index2 * 2 + 2);
				
				// This is the first half of the split: control lerp(p1, p2, dd), ending on the
				// curve at dd; p1 is already the last entry of bezierPoints.
				PointF	p1x = CI.im(p1, p2, dd);
				PointF	p2x	= CI.bezier(p1, p2, p3, dd);
				
				bezierPoints.add(p1x);
				bezierPoints.add(p2x);
				
				penAttrArray.add((reducedCounts.get(index2) / 2. + 1) * (CI.dist(p1, p2x) + 1) / (CI.dist(p1, p3) + 1));
			}
		}
	}
	
	float hiddenHeadOffset() {
		// Old-format records count as offset 0, matching penAttrArray entries 2 and 3.
		return hiddenHead != null && !CI.isHiddenOldRecord(hiddenHead.magic) ? hiddenHead.offset : 0;
	}

	float hiddenTailOffset() {
		return hiddenTail != null && !CI.isHiddenOldRecord(hiddenTail.magic) ? hiddenTail.offset : 0;
	}

}
