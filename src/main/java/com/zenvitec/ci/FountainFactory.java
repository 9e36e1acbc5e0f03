/*
 * Builds an outline Path for a pen stroke stored as a quadratic Bezier chain, where even indices
 * of bezierPoints are on-curve points and odd indices are their control points. Each on-curve
 * point gets a direction in angles and a cumulative length in distances. widthOnBezier turns point
 * spacing and position along the stroke into a half-width, and createPathMain offsets every point
 * sideways by it on both sides, then joins the two sides with round caps. createPath(from, to,
 * isCutter) serves a stroke still being drawn, while createPath() first splits and filters copies
 * of the stroke and builds the path from those.
 */
package com.zenvitec.ci;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FountainFactory {
	/**
	 * Alternating on-curve and control points; a stroke of k segments holds 2k+1 points.
	 */
	public List<PointF> bezierPoints;
	/**
	 * Index 0 is the head flag and 1 the velocity flag; 2 and 3 are offsets added to the head and
	 * tail distances; from index 4 on there is one reduce factor per segment.
	 */
	public List<Number> penAttrArray;
	public double penWidth = 7, zoom = 1;
	public double highDensityFatness = 3,
				strongCouplingDistance = 5,
				weakCouplingDistance = 20,
				mu = 1.5, mu0 = 1, nu = 0.9, nu0 = 0.9, omega = 1.5, omega0 = 1.3,
				omega0Delta = 35,omegaDelta = 35, nu0Delta = 35, nuDelta = 35, mu0Delta = 35, muDelta = 35,
				omega0Rate = 0.2,omegaRate = 0.2, nu0Rate = 0.2, nuRate = 0.2, mu0Rate = 0.2, muRate = 0.2,
				headNoiseFilterRate = 1.5,tailNoiseFilterRate = 1;
	/**
	 * Upper bound on the head taper length while isDrawing is set.
	 */
	public double drawingMaxDelta = 50;
	/**
	 * One direction in radians per on-curve point, indexed by point index / 2.
	 */
	List<Double> angles = new ArrayList<Double>();
	/**
	 * Cumulative length up to each on-curve point: entry 0 is 0 and the last entry is the whole
	 * stroke length. The list only grows, so reset() must clear it when the points change.
	 */
	List<Double> distances = new ArrayList<Double>();
	/**
	 * Index of the last point whose angle was computed; the next update restarts two indices
	 * earlier, so the former end point is recomputed with its new neighbour.
	 */
	int solvedAngle;
	/**
	 * Selects the live-drawing taper rules in widthOnBezier; each createPath overload sets it.
	 */
	boolean isDrawing;

	public FountainFactory(){}

	public void reset(){ solvedAngle = 0 ; distances.clear();}

	/**
	 * Derivative of the quadratic Bezier p0, p1, p2 at parameter d.
	 */
	PointF dBezier(PointF p0 , PointF p1 , PointF p2, float d){
		return new PointF(
				(2*p1.x - 2*p0.x) + 2*d*(p2.x - 2*p1.x+p0.x),
				(2*p1.y - 2*p0.y) + 2*d*(p2.y - 2*p1.y+p0.y)
		);
	}
	double angle(PointF v1 , PointF v2){
		return Math.atan2(v2.y - v1.y , v2.x - v1.x);
	}
	/**
	 * End points use the chord to their single on-curve neighbour. Interior points take the
	 * incoming chord plus half of CI.angle, which is converted here from degrees to radians. A NaN
	 * from CI.angle leaves just the incoming chord.
	 */
	double angleFromBezier(int i){
		if (i == 0){
			if (bezierPoints.size() == 1){ return 0; }
			return angle(bezierPoints.get(i) , bezierPoints.get(i+2));
		}
		if (i == bezierPoints.size() - 1){
			return angle(bezierPoints.get(i-2) , bezierPoints.get(i));
		}
		double ret = angle(bezierPoints.get(i-2) , bezierPoints.get(i));
		double alpha = CI.angle(
				bezierPoints.get(i-2) , bezierPoints.get(i) , bezierPoints.get(i+2)
				);
		if (!Double.isNaN(alpha)){
			ret += alpha * 2 * Math.PI / 360 / 2;
		}
		return ret;
	}
	void updateAnglesFromBezier(){
		int c = bezierPoints.size();
		// (c + 1) / 2 on-curve points, so 7 points give 4 angle slots.
		int m = (c + 1) / 2;
		while (angles.size() < m){
			angles.add(null);
		}
		int b = (solvedAngle - 2);
		if (b < 0 ){ b = 0;}
		for(int i = b; i <= c ; i += 2){
			angles.set(i / 2,angleFromBezier(i));
		}
		solvedAngle = c - 1;
	}
	void updateDistancesFromBezier(){
		int m = ((bezierPoints.size() + 1) / 2);
		while (distances.size() < m){
			double base = 0;
			if (distances.size() == 0){
				base = 0;
			}
			else{
				// Adds the CI.dist value between on-curve points 2k-2 and 2k to the previous
				// total, where k is the index of the entry being added.
				base = distances.get(distances.size() - 1) +
						CI.dist(bezierPoints.get(2 * distances.size() - 2) , bezierPoints.get(2 * distances.size()));
			}
			distances.add(base);
		}
	}
	/**
	 * Reduce factor of segment i, stored after the four header entries.
	 */
	double reduceFactor(int i){
		int n = i + 4;
		return  penAttrArray.get(n).doubleValue();
	}
	double distance(int i){
		int k = i/2;
		// Points beyond the computed entries fall back to the last known distance.
		if (k >= distances.size()){k = distances.size() - 1;}
		return distances.get(k);
	}
	/**
	 * Spacing d is the mean of the neighbouring chord lengths, each divided by its segment's
	 * reduce factor; an end point uses its one side. With zoom 1, d below 10 gives fatness 3, d of
	 * 40 or more gives 1, and d = 25 gives 3 - 15/30 * 2 = 2. Head and tail tapers then scale
	 * fatness, and the return maps fatness 3 to penWidth / 2.
	 */
	float widthOnBezier(int i){
		PointF p = bezierPoints.get(i);
		double d = -1 , e = -1;
		if (i >= 1){ d = CI.dist(p , bezierPoints.get(i - 2)) / reduceFactor((i - 2)/2);}
		if (i < bezierPoints.size() - 1){  e = CI.dist(p , bezierPoints.get(i + 2)) / reduceFactor(i/2) ;}
		if (d > 0 && e >= 0){
			d = (d + e) / 2;
		}
		else if (d > 0){}
		else{ d = e; }

		double w = strongCouplingDistance * 2 * zoom , u = weakCouplingDistance * 2 * zoom ;

		double fatness = 0;
		if (d < w){ fatness = highDensityFatness;  }
		else if (d >= u ){ fatness = 1; }
		else{
			fatness = highDensityFatness - (d - w) / (u - w) * (highDensityFatness - 1);
		}

		boolean isHead = false;
		boolean isVelocity = false;
		if (penAttrArray.get(0).byteValue() == 1){
			isHead = true;
		}
		if (penAttrArray.get(1).byteValue() == 1){
			isVelocity = true;
		}

		// Whole stroke length, used to size the tapers when not drawing.
		double zr = distances.get(distances.size() - 1);
		// y is the head taper length: a fixed delta while drawing, otherwise the rate times the
		// stroke length, capped at that delta.
		double y = 0, z = 0, gamma = 0;
		if (isHead){
			gamma = mu;
			if (isDrawing){
				y = muDelta;
			}
			else{
				y = muRate * zr;
				if (y > muDelta){ y = muDelta; }
			}
		}
		else{
			gamma = mu0;
			if (isDrawing){
				y = mu0Delta;
			}
			else{
				y = mu0Rate * zr;
				if (y > mu0Delta){ y = mu0Delta; }
			}

		}
		if (isDrawing){
			if (y > drawingMaxDelta){ y = drawingMaxDelta; }
		}
		z = distance(i) + penAttrArray.get(2).floatValue();
		// The factor falls linearly from gamma at the head to 1 at length y; with mu 1.5 and y 35,
		// z = 17.5 gives 1.25.
		if (z < y){fatness *= gamma - (gamma - 1) / y * z;}

		// The tail taper applies only when not drawing; here z is measured back from the stroke
		// end, plus the offset in entry 3.
		if (!isDrawing){
			double beta = 0;
			if (isHead){
				if (isVelocity){
					beta = omega;
					y = zr * omegaRate;
					if (y > omegaDelta){ y = omegaDelta;}
				}
				else{
					beta = nu;
					y = zr * nuRate;
					if (y > nuDelta){ y = nuDelta;}
				}
			}
			else{
				if (isVelocity){
					beta = omega0;
					y = zr * omega0Rate;
					if (y > omega0Delta){ y = omega0Delta;}
				}
				else{
					beta = nu0;
					y = zr * nu0Rate;
					if (y > nu0Delta){ y = nu0Delta;}
				}
			}
			z = zr - distance(i) + penAttrArray.get(3).floatValue();
			if (z < y){fatness *= beta - (beta - 1) / y * z;}
		}

		return (float)(fatness * penWidth / highDensityFatness / 2);
	}

	PointF vector(int i){
		double a = angles.get(i);
		return new PointF((float)Math.cos(a) , (float)Math.sin(a));
	}
	/**
	 * Turns sideways offset points into alternating on-curve and control points for quadTo. With
	 * four or more inputs, the interior inputs become control points and the CI.im values at 0.5
	 * between neighbours become on-curve points, giving 2c - 3 entries. Two inputs give three
	 * entries and three inputs give seven.
	 */
	List<PointF> quickInterpolate(List<PointF> points){
		List<PointF> ret = new ArrayList<PointF>();
		ret.add(points.get(0));
		int c = points.size();
		if (c == 2){
			ret.add(CI.im(points.get(0), points.get(1), 0.5f));
		}
		else if(c == 3){
			PointF p0 = points.get(0) , p1 = points.get(1) , p2 = points.get(2);
			ret.add(CI.im(p0, p1, 0.4f));
			ret.add(CI.im(p0, p1, 0.8f));
			ret.add(p1);
			ret.add(CI.im(p1, p2, 0.2f));
			ret.add(CI.im(p1, p2, 0.6f));
		}
		else{
			for(int i = 1 ; i <= c-3 ; ){
				PointF p = points.get(i);
				ret.add(p);
				++i;
				ret.add(CI.im(p, points.get(i), 0.5f));
			}
			ret.add(points.get(points.size() - 2));
		}
		ret.add(points.get(points.size() - 1));
		return ret;
	}

	/**
	 * Signed turn in degrees from angle fp to angle tp, wrapped into -180..180: for -10° to 10°,
	 * the angles map to 350 and 10, 10 - 350 = -340, and adding 360 gives 20.
	 */
	double dAngle(int fp , int tp){
		double d = angles.get(tp) * 360.0 / 2.0 / Math.PI;
		double e = angles.get(fp) * 360.0 / 2.0 / Math.PI;
		if (d < 0){d += 360;}
		if (e < 0){e += 360;}
		d = d - e;
		if (d > 180){ d -= 360;}
		else if (d < -180){ d += 360; }
		return d;
	}

	/**
	 * Builds one side forward and the other backward, links them and closes the outline. A cutter
	 * trims two interpolated points at the tail, and also at the head when fp >= 5. It then omits
	 * the tail cap, and omits the head cap where the head was trimmed.
	 */
	Path createPathMain(int fp , int tp , boolean isCutter){
		List<PointF> pl = null;
		int tn = 0 , bn = 0;

		updateAnglesFromBezier();
		updateDistancesFromBezier();

		Path p = Path.create();

		// 全体が一筆描画の場合
		if (fp == 0 && tp == bezierPoints.size() - 1 && !isCutter){
			float r = widthOnBezier(fp);
			// A stroke shorter than 1.2 times its head half-width is drawn as a dot of that
			// radius.
			if (r * 1.2 > distances.get(distances.size() - 1)){
				PointF pc = bezierPoints.get(0);
				p.addArc(new RectF(pc.x - r, pc.y - r, pc.x + r, pc.y + r), 0, 360);
				return p;
			}
		}

		if (isCutter){
			if (fp >= 5){ tn = 2; }
			bn = 2;
		}

		pl = new ArrayList<PointF>();
		for(int i = fp ; i <= tp ;i = i + 2){
			PointF pt = bezierPoints.get(i);
			PointF v = vector(i / 2);
			float w = widthOnBezier(i);
			// At interior points turning more than 80° one way, this side's width is halved; the
			// return side halves for turns below -80°.
			if(i != fp && i != tp){
				double da = dAngle(i/2 , i/2 + 1);
				if (da > 80.0){
					w = w / 2f;
				}
			}
			// Offsets the point perpendicular to the direction (cos a, sin a) by w.
			pl.add(new PointF(pt.x  - v.y * w, pt.y + v.x * w));
		}
		pl = quickInterpolate(pl);
		// sp and ep are the first and last kept on-curve points of this side after trimming tn and
		// bn.
		PointF sp = pl.get(tn), ep = pl.get(pl.size()  - 1 - bn);
		p.moveTo(sp.x, sp.y);

		// Each pair (i-1, i) gives the control point and end point of one quadratic.
		for(int i = tn + 2 ; i <= pl.size() - 1 - bn ; i = i + 2){
			PointF pt1 = pl.get(i - 1), pt2 = pl.get(i);
		   p.quadTo(pt1.x,pt1.y , pt2.x , pt2.y);
		}

		pl.clear();
		for(int i = tp ; i >= fp ;i = i - 2){
			PointF pt = bezierPoints.get(i);
			PointF v = vector(i / 2);
			float w = widthOnBezier(i);
			if(i != fp && i != tp){
				double da = dAngle(i / 2 , i / 2 + 1);
				if (da < -80.0){
					w = w / 2f;
				}
			}
			pl.add(new PointF(pt.x  + v.y * w, pt.y - v.x * w));
		}
		pl = quickInterpolate(pl);
		// The backward side starts at the tail, so it trims bn at its start and tn at its end.
		PointF sp2 = pl.get(bn), ep2 = pl.get(pl.size() - 1 - tn);

		if (isCutter){
			p.lineTo(sp2.x, sp2.y);
		}
		else{
			p.lineTo(sp2.x, sp2.y);
		}
		for(int i = bn + 2 ; i <= pl.size() - 1 - tn ; i = i + 2){
			PointF pt1 = pl.get(i - 1), pt2 = pl.get(i);
		   p.quadTo(pt1.x,pt1.y , pt2.x , pt2.y);
		}
		// Without head trimming, the outline returns to sp before closing.
		if (tn == 0){
			p.lineTo(sp.x, sp.y);
		}
		p.close();

		// Tail cap: a half circle on the chord from ep to sp2, starting at the chord's angle plus
		// 180° and sweeping -180°.
		if (!isCutter){
			float a = (float)(angle(ep , sp2)/Math.PI*180);
			float b = (float)(CI.dist(ep, sp2) / 2);
			PointF c = CI.im(ep, sp2, 0.5f);

			p.addArc(new RectF(c.x-b, c.y-b, c.x+b, c.y+b), a + 180, -180);
		}

		// Head cap, built the same way between ep2 and sp.
		if (tn == 0){
			float a = (float)(angle(ep2 , sp) / Math.PI * 180);
			float b = (float)(CI.dist(ep2, sp) / 2);
			PointF c = CI.im(ep2, sp, 0.5f);
			p.addArc(new RectF(c.x-b, c.y-b, c.x+b, c.y+b), a + 180, -180);
		}

		return p;
	}

	/**
	 * Live path for a stroke in progress: the head taper uses its fixed length and no tail taper
	 * is applied.
	 */
	public Path createPath(int from , int to , boolean isCutter){
		isDrawing = true;
		return createPathMain(from , to , isCutter);
	}


	List<PointF> newBezierPoints;
	List<Number> newPenAttrArray;
	/**
	 * Splits the segment containing cumulative length d at fraction t of that segment's distance
	 * span, inserting two points. Its reduce factor p is shared as t*p and (1-t)*p, so t 0.25 and
	 * p 8 give 2 and 6. distances must match newBezierPoints' segments and hold an entry above d
	 * for distances.get(f + 1).
	 */
	void splitNewBezier(double d){
		int f = 0;
		while (f < distances.size()){
			if (distances.get(f) > d) { break;}
			f++;
		}
		// f is now the last segment whose start distance is not above d.
		f--;
		float t = (float)((d - distances.get(f)) / (distances.get(f + 1) - distances.get(f))) ;
		PointF fPoint = newBezierPoints.get(f * 2);
		PointF cPoint = newBezierPoints.get(f * 2 + 1);
		PointF tPoint = newBezierPoints.get(f * 2 + 2);
		newBezierPoints.add(f * 2 + 1 , CI.im(fPoint, cPoint, t));
		newBezierPoints.set(f * 2 + 2 , CI.bezier(fPoint, cPoint, tPoint, t));
		newBezierPoints.add(f * 2 + 3 , CI.im(cPoint, tPoint, t));

		double p = newPenAttrArray.get(4 + f).doubleValue();
		newPenAttrArray.set(4 + f , t * p);
		newPenAttrArray.add(5 + f,  p * (1 - t));
	}

	/**
	 * Works on copies, so bezierPoints and penAttrArray stay unchanged. Splits where the tail and
	 * head tapers begin, using the lengths widthOnBezier uses when not drawing. Then merges end
	 * segments that fall within the end widths scaled by the noise filter rates.
	 */
	void fullStrokeAdjustment(){
		newBezierPoints = new ArrayList<PointF>(bezierPoints);
		newPenAttrArray = new ArrayList<Number>(penAttrArray);
		updateAnglesFromBezier();
		updateDistancesFromBezier();

		int headType = 0;
		int velocityType = 0;
		if (penAttrArray.get(0).byteValue() == 1){headType = 1;}
		if (penAttrArray.get(1).byteValue() == 1){velocityType = 1;}
		double zr = distances.get(distances.size() - 1);

		double y = 0;
		if (headType == 1){
			if (velocityType == 1){
				y = zr * omegaRate;
				if (omegaDelta < y){y = omegaDelta;}
			}
			else{
				y = zr * nuRate;
				if (nuDelta < y){y = nuDelta;}
			}
		}
		else{
			if (velocityType == 1){
				y = zr * omega0Rate;
				if (omega0Delta < y){y = omega0Delta;}
			}
			else{
				y = zr * nu0Rate;
				if (nu0Delta < y){y = nu0Delta;}
			}
		}
		// The tail split comes first. A head split at a smaller distance then still finds its
		// segment at unchanged indices; in the tail split's segment it splits the shortened piece.
		double tailSplit = -1;
		// No split is made when the tail taper length is zero.
		if (y != 0){
			tailSplit = zr - y;
			splitNewBezier(zr-y);
		}
		if (headType == 1){
			y = zr * muRate;
			if (muDelta < y){ y = muDelta;}
		}
		else{
			y = zr * mu0Rate;
			if (mu0Delta < y){ y = mu0Delta;}
		}
		if (y != 0){
			// The head split needs segment starts that match newBezierPoints after the tail split,
			// so the tail split distance is added to a temporary copy.
			List<Double> keptDistances = distances;
			if (tailSplit >= 0){
				distances = new ArrayList<Double>(distances);
				distances.add(tailSplit);
				Collections.sort(distances);
			}
			splitNewBezier(y);
			distances = keptDistances;
		}

		// Widths come from the original points, since bezierPoints is not swapped yet.
		double minHeadWidth = widthOnBezier(0) * headNoiseFilterRate;
		PointF nP = bezierPoints.get(0);
		while (true){
			if (newBezierPoints.size() <= 3){ break; }
			// While the second on-curve point lies within minHeadWidth of the first, drop the
			// first control point and that point, and fold segment 1's reduce factor into segment
			// 0. A single three-point segment is always kept.
			if (!(CI.dist(nP , newBezierPoints.get(2)) < minHeadWidth)){
				break;
			}
			newBezierPoints.remove(1);
			newBezierPoints.remove(1);
			newPenAttrArray.set(4 , newPenAttrArray.get(4).doubleValue() + newPenAttrArray.get(5).doubleValue());
			newPenAttrArray.remove(5);
		}
		double minTailWidth = widthOnBezier(bezierPoints.size() - 1) * tailNoiseFilterRate;
		nP = bezierPoints.get(bezierPoints.size() - 1);
		while (true){
			if (newBezierPoints.size() <= 3){ return; }
			// Same merge at the tail, folding the last reduce factor into the one before it.
			if (!(CI.dist(nP , newBezierPoints.get(newBezierPoints.size() - 3)) < minTailWidth)){
				break;
			}
			newBezierPoints.remove(newBezierPoints.size() - 2);
			newBezierPoints.remove(newBezierPoints.size() - 2);
			newPenAttrArray.set(newPenAttrArray.size() - 2 , newPenAttrArray.get(newPenAttrArray.size() - 1).doubleValue() + newPenAttrArray.get(newPenAttrArray.size() - 2).doubleValue());
			newPenAttrArray.remove(newPenAttrArray.size() - 1);
		}
	}

	// 微調整とノイズフィルタリングをしてからパスを生成する
	public Path createPath(){
		// isDrawing false switches widthOnBezier to the finished-stroke tapers.
		isDrawing = false;
		fullStrokeAdjustment();
		List<PointF> keptPointArray = bezierPoints;
		List<Number> keptReduceFactorArray = penAttrArray;
		bezierPoints = newBezierPoints;
		penAttrArray = newPenAttrArray;
		// Clears distances and solvedAngle so both are rebuilt for the adjusted points.
		reset();
		Path p = createPathMain(0, bezierPoints.size() - 1 , false);
		// Restoring the original lists lets later calls still see the unadjusted stroke.
		bezierPoints = keptPointArray;
		penAttrArray = keptReduceFactorArray;
		return p;
	}
}
