/*
 * Cuts a stroke to the span between two parameters on its visible Bézier chain and rebuilds the
 * stroke's data for that span. cut runs a fresh Q2bInterpolator2 on the inputs and maps start and
 * end onto the full chain, hidden ends included. It then writes new hidden head and tail records,
 * the pen attribute bytes, the 2-bit segment attributes and the new reduced points into the
 * cutted* lists. penAttrDataApplyMatrix separately transforms the hidden points stored inside a
 * pen attribute byte list.
 */
package com.zenvitec.ci;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class StrokeCutter {
	
	//入力
	public List<PointF>	reducedPoints;			// 縮小化された点のリスト
	public List<Byte>	penAttr;				// ペン情報
	public List<Byte>	segmentAttr;			// セグメント情報
	
	//出力
	public List<PointF> cuttedReducedPoints;
	public List<Byte>   cuttedPenAttr;
	public List<Byte>   cuttedSegmentAttr;
	
	Q2bInterpolator2 ip;
	
	/**
	 * Runs on every cut, so ip reflects the current inputs; the output lists are created here
	 * because solve clears them.
	 */
	void setupInterpolator(){
		ip = new Q2bInterpolator2();
		ip.reducedPoints	= this.reducedPoints;
		ip.penAttr 			= this.penAttr;
		ip.bezierPoints 	= new ArrayList<PointF>();
		ip.penAttrArray		= new ArrayList<Number>();
		ip.solve();
	}
	
	/**
	 * Callers add the result to a segment index, so it serves as a position within real segment
	 * index.
	 */
	float nearestParamOnRealBezier(  PointF p,int index ) {
		return CI.nearestParamOnBezier( p,
				ip.realBezierPoints.get(index * 2),
				ip.realBezierPoints.get(index * 2 + 1),
				ip.realBezierPoints.get(index * 2 + 2) );
	}

	// bezierPoints 上のパラメータを realBezierPoints 上のパラメータに変換する
	//
	float convertParam(float p) {
		int		i	= (int)p;
		PointF	pt	= CI.bezier(ip.bezierPoints, p);
		float	pp;

		if ( ip.hiddenHead != null ) {
			int		h1	= (int)ip.hiddenHead.param;
			float	h0	= h1;

			p += h0;
			// h1 is whole, so (int)p after the shift is i + h1 and this holds only for i = 0. That
			// is the partial first segment, whose real parameter is found by projecting pt.
			if (h1 == i + (int)p)
				return h0 + nearestParamOnRealBezier( pt, h1);
		}

		if (ip.hiddenTail != null) {
			int		t1	= (int)ip.hiddenTail.param;

			if (t1 == (ip.realBezierPoints.size() - 1) / 2)
				t1--;

			// The partial tail segment is projected the same way; full segments keep the shifted p
			// unchanged.
			if (t1 <= (int)p) {
				pp = t1 + nearestParamOnRealBezier( pt, t1);
			} else
				pp = p;
		} else
			pp = p;

		return pp;
	}

	// cuttedSegmentAttr の i 番目に 2bit の線分属性 n を書き込む
	//
	void putSegmentAttr( int i, int n) {
		// Four 2-bit fields share a byte; e.g. i = 5 is byte 1, bits 2 and 3. At most one byte is
		// appended, so fields are written in ascending order, as cut does.
		int		ind0		= i / 4;
		int		ind1		= i % 4;
		if(cuttedSegmentAttr.size() <= ind0){
			cuttedSegmentAttr.add((byte)0);
		}
		
		int temp	= cuttedSegmentAttr.get(ind0).byteValue();
		temp	&= ~(3 << (ind1 * 2));
		temp	|= n << (ind1 * 2);
		cuttedSegmentAttr.set(ind0, (byte)temp);
	}

	// segmentAttr から i 番目の 2bit の線分属性を読み出す。範囲外なら 2 を返す
	//
	int segmentAttr(int i) {
		int		ind0		= i / 4;
		int		ind1		= i % 4;

		if(ind0>=segmentAttr.size()) return 2;
		
		return (segmentAttr.get(ind0) >> (ind1 * 2)) & 3;
	}

	// 始点からの長さをもとめる。各bezier区間の端点間の距離で近似している
	//
	float offset(double p) {		// 整数部＋小数部のパラメータ
		// Sums the chords between segment end points, which sit at even indices; e.g. p = 2.5 adds
		// chords 0–2 and 2–4 plus half of chord 4–6.
		float	s	= 0;
		int index=0;

		while (p > 1) {
			PointF	p0	= ip.bezierPoints.get(index);
			index += 2;
			PointF	p1	= ip.bezierPoints.get(index);
			s += CI.dist(p0, p1);

			p -= 1.;
		}
		{
			PointF	p0	= ip.bezierPoints.get(index);
			PointF	p1	= ip.bezierPoints.get(index + 2);
			s += CI.dist(p0, p1) * p;
		}
		return s;
	}

	// start, end 縮小点の開始、終了インデックス（小数点）
	//
	public void cut(float start, float end) {

		setupInterpolator();
		
		cuttedReducedPoints = new ArrayList<PointF>();
		cuttedSegmentAttr = new ArrayList<Byte>();
		cuttedPenAttr = new ArrayList<Byte>();
		
		cuttedPenAttr.add((byte)0xf0);	// flags
		
		float				ss, ee;
		int					fi, ti;
		int					ri;		// ペン属性をコピーする縮小点の開始インデックス
		int					re;		// ペン属性をコピーする縮小点の終了インデックス
		int					hp;		// 先頭の不可視点のパラメータの整数部
		PointF				pt;
		HiddenPointsRecord	h;
		
		ss	= convertParam( start);
		ee	= convertParam( end);

		// 縮小点インデックスfi..ti
		int fm = ip.followPointIndexes.get((int)ss);
		// fm is the reduced point the start segment leads to, and fi is the point before it.
		fi	= fm - 1;

		// hiddenHead
		{
			h	= new HiddenPointsRecord();
			h.magic	= 5;	// head
			h.param	= ss - (int)ss;
			// Adds the length cut off before start to any offset the stroke already had.
			h.offset = offset( start) + ip.hiddenHeadOffset();

			// Keeping one extra point ahead of fi puts one more segment before the start in the
			// new chain, hence param++.
			if (fi != 0) {	// 先頭の縮小点ではない
				// head2
				h.magic	= 6;	// head2
				ri = fi - 1;
				h.param++;
			} else {
				ri = fi;
			}
			
			// After a corner split, two segments share a follow index, so one more segment lies
			// ahead of the start.
			if ((int)ss != 0 && fm == ip.followPointIndexes.get((int)ss - 1)) {// このbezierは同じ点から始まっていた
				h.param++;
			}

			hp = (int)h.param;
			pt	= ip.realReducedPoints.get(ri);
			h.point1	= pt;
			if (CI.isHiddenPoint2Record(h.magic)) {
				pt	= ip.realReducedPoints.get(ri + 1);
				h.point2 = pt;
			} 
			h.toBytes(cuttedPenAttr);
		}
		
		// hiddenTail
		{
			// ee at the exact end equals the segment count, so it is clamped to the last segment.
			ti	= (int)ee;
			if (ti == ip.followPointIndexes.size())
				ti--;
			ti	= ip.followPointIndexes.get(ti) - 1;
			ti++;

			h.magic	= 7;	// tail
			// Rebases the end parameter so that old segment (int)ss becomes new segment hp.
			h.param	= ee - (int)ss + hp;
			// Old tail offset plus the length cut after end, which is the total visible length
			// minus the length up to end.
			h.offset	= ip.hiddenTailOffset() + offset(((ip.bezierPoints.size() - 1) / 2)) - offset(end);
			
			pt	= ip.realReducedPoints.get(ti);
			h.point1	= pt;
			re = ti;
			// If ti is not the last real point, the next one is kept as point2.
			if (ti != ip.realReducedPoints.size() - 1) {// hiddenPoint2があるケース
				h.magic	= 8;	// tail2
				re = ti + 1;
				pt	= ip.realReducedPoints.get(re);
				h.point2 = pt;
			}
			h.toBytes( cuttedPenAttr);
		}

		// １次 pen属性を設定する
		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos));
		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+1));
		cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+2));
		
		for(int i=ri;i<re;i++){
			cuttedPenAttr.add(ip.penAttr.get(ip.penAttrPos+3 + i));
		}

		// 線分属性情報の書き込み
		if (ip.hiddenHead != null && CI.isHiddenPoint2Record(ip.hiddenHead.magic)) {
			fi--;
		}

		// The output points are the curve point at ss, realReducedPoints fm..ti-1 and the curve
		// point at ee, so there are ti - fm + 1 segments, each needing one attribute.
		for (int i = 0; i < ti - fm + 1; i++) {
			putSegmentAttr(i, segmentAttr( i + fi));
		}

		// ss and ee are real-chain parameters, so the end points are evaluated on
		// realBezierPoints.
		cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints,ss));
	
		cuttedReducedPoints.addAll(ip.realReducedPoints.subList(fm, ti));
		
		cuttedReducedPoints.add(CI.bezier(ip.realBezierPoints,ee));
	}

	static void applyMatrix(PointF pt, Matrix m) {
		float[] v = {pt.x, pt.y};
		// Android's mapPoints transforms the array in place, and the PointF is updated from it.
		m.mapPoints(v);
		pt.x = v[0];
		pt.y = v[1];
	}
	
	// ペンアトリビュートデータの不可視点に行列を適用する
	//
	public static void penAttrDataApplyMatrix(List<Byte> penAttr, Matrix m) {
		int i=0;
		penAttr.get(i++).byteValue();							// flags

		byte head = penAttr.get(i);
		
		if(CI.isHiddenHeadRecord(head)){
			// The head record starts right after the flags byte, at index 1.
			HiddenPointsRecord hiddenHead = new HiddenPointsRecord(penAttr, 1);

			applyMatrix(hiddenHead.point1,m);
			if(CI.isHiddenPoint2Record(head)) applyMatrix(hiddenHead.point2,m);
			
			List<Byte> hp = new ArrayList<Byte>();
			// Writing the re-encoded bytes back from i leaves i on the byte where the tail is
			// read, which needs the encoding to keep the record's length.
			hiddenHead.toBytes(hp);
			for(byte b: hp){
				penAttr.set(i++, b);
			}

		}

		byte tail = penAttr.get(i);
		
		if(CI.isHiddenTailRecord(tail)){
			HiddenPointsRecord hiddenTail = new HiddenPointsRecord(penAttr, i);

			applyMatrix(hiddenTail.point1,m);
			if(CI.isHiddenPoint2Record(tail)) applyMatrix(hiddenTail.point2,m);
			
			List<Byte> hp = new ArrayList<Byte>();
			hiddenTail.toBytes(hp);
			for(byte b: hp){
				penAttr.set(i++, b);
			}

		}		
	}
}
