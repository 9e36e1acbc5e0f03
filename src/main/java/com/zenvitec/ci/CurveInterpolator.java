package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the polyline in reducedPoints into a chain of quadratic Bezier segments. bezierPoints
 * holds the start point followed by (control, end) pairs, so its size is odd and every reader
 * walks it two at a time from index 1.
 */
public class CurveInterpolator {
	
	//-----------------------------------------------------------
	// Properties
	//-----------------------------------------------------------
	/*
	 * input variables
	 */
	List<PointF> reducedPoints;
	/**
	 * Each Byte packs four 2-bit segment attributes. Segment n sits in byte n / 4 at bit offset (n
	 * % 4) * 2.
	 */
	List<Byte> segmentAttr;
	
	/*
	 * output variables
	 */
	public List<PointF> bezierPoints = new ArrayList<PointF>();
	
	/*
	 * intermediate variables for internal processing
	 */
	int cursor;				/// points to the head position of the processing 4-point itemset.
	/**
	 * When isRestart is false, the last end point written is reducedPoints[cursor + 1]. When it is
	 * true, the last end point is reducedPoints[cursor]. step() keeps this true for every return
	 * code.
	 */
	boolean isRestart;		/// true: restart the processing from beginning after divide two-sided Bezier into two one-sided Bezier
	
	/** 
	 * constants for control points deployment strategy
	 */
	static final int DRAW_TO_P2 = 0;
	static final int DRAW_TO_P3 = 1;
	static final int RESTART_FROM_P2 = 2;
	
	/**
	 * parameters for the algorithm
	 * 
	 * delta is the closeness coefficient to allow the control point to have.
	 * a reflected control point is used only when its distance to the segment does not exceed delta * leaveFactor.
	 * 
	 * theta is the drastic change criteria.
	 * it is an angle threshold to split the bezier curve when the turn angle at P2 made by P1, P2, P3 exceeds theta.
	 * 
	 * leaveFactor is a factor multiplied to delta to make the closeness criteria more coarse.
	 * 
	 * noiseAcceptor is a criteria for a noised gesture distinguish.
	 * it is threshold for last edge vs another edge ratio which is the limit to concede the last portion to be in the same curve.
	 * if the last edge length is smaller than the other edge divided by the noiseAcceptor, 
	 * the curve is regarded to be broken in front of the edge, and divided into two bezier.
	 *   
	 * curvePriority is the priority factor to curve period to cope against the sharp turn.
	 * it is multiplied to theta after a curved segment when both turns bend to the same side, widening the angle threshold.
	 * 
	 * eccentricity is multiplied to leaveFactor for segments whose attribute is RESTART_FROM_P2,
	 * which further relaxes the closeness criteria for them.
	 */
	public double delta = 0.95;				//default: 0.95
	public double theta = 75;				//default: 75
	public double leaveFactor = 4.0;		//default: 4.0
	public double noiseAcceptor= 8.0;		//default: 8
	public double curvePriority = 4.0;		//default: 4.0
	public double eccentricity = 20.0;		//default: 20
	
	public void init(List<PointF> pts, List<Byte> attr) {
		reducedPoints = pts;
		segmentAttr = attr;
		bezierPoints.clear();
		cursor = 0;
		isRestart = true;
	}
	
	/**
	 * add the point to the bezier point buffer
	 * @param pt
	 */
	void addPoint(PointF pt) {
		bezierPoints.add(pt);
	}
	
	/**
	 * add the point to the bezier point buffer
	 * @param x
	 * @param y
	 */
	void addPoint(float x, float y){
		addPoint(new PointF(x, y));
	}
	
	/**
	 * places the midpoint of points n and n + 1 as the control point and point n + 1 as the end point
	 * @param n
	 */
	void cp2(int n) {
		PointF p2 = reducedPoints.get(n);
		PointF p3 = reducedPoints.get(n + 1);
		addPoint((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f);
		addPoint(p3);
	}
	
	/**
	 * get segment's attribute with boundary check
	 * @param n
	 * @return
	 */
	int getSegmentAttr(int n){
		if (segmentAttr != null){
			// For example, n = 6 reads byte 1, bits 4-5. Sign extension of a negative Byte only
			// fills the high bits, and the 0x03 mask removes them.
			int seg = n / 4;
			int pos = n % 4;
			if (seg < segmentAttr.size())
				return (segmentAttr.get(seg) >> (pos * 2)) & 0x03;
		}
		// A missing list or a segment past its end counts as RESTART_FROM_P2. That also makes
		// leaveFactorOf apply eccentricity to it.
		return RESTART_FROM_P2;
	}
	
	/**
	 * checks whether the segment starting at n is linear
	 * @param n
	 * @return
	 */
	boolean isLinear(int n){
		return getSegmentAttr(n) == DRAW_TO_P2;
	}

	/**
	 * checks whether a turn done by three points is mostly sharp or not.
	 * P1 to P2 is the input stream's head and the curvePriority factor is taken into account
	 * @param angle
	 * @return
	 */
	boolean isSharpTurn(double angle, int n, boolean isStratight){
		double range = theta;
		if (n >= 2 && ! isLinear(n-1) && isStratight){
			range *= curvePriority;
			// With the defaults, 75 * 4 = 300 is clamped to 180. Since angle() never goes beyond
			// +-180, such a turn is never sharp.
			if (range > 180)
				range = 180;
		}
		// An angle exactly at +-range is not sharp. A NaN angle fails both comparisons, so it
		// counts as sharp.
		if (-range <= angle && angle <= range)
			return false;
		return true;
	}
	boolean isSharpTurn(double angle, int n){
		return isSharpTurn(angle, n, true);
	}
	
	/**
	 * compute the angle created by pt1-pt2-pt3 
	 * @param pt1
	 * @param pt2
	 * @param pt3
	 * @return
	 */
	static double angle(PointF pt1, PointF pt2, PointF pt3){
		double x0 = pt2.x - pt1.x;
		double y0 = pt2.y - pt1.y;
		double x1 = pt3.x - pt2.x;
		double y1 = pt3.y - pt2.y;

		double innerProd = x0 * x1 + y0 * y1;
		double outerProd = x0 * y1 - x1 * y0;

		double norm0 = Math.sqrt(x0 * x0 + y0 * y0);
		double norm1 = Math.sqrt(x1 * x1 + y1 * y1);
		double norm = norm0 * norm1;

		double outerArcsin = Math.asin(outerProd / norm) * 180.0 / Math.PI;

		double innerArcosin = Math.acos(innerProd / norm) * 180.0 / Math.PI;

		// acos gives the size of the turn in 0..180, and the sign of the cross product gives its
		// side. For example, (0,0),(1,0),(1,1) gives 90. A zero-length edge makes norm 0 and
		// yields NaN.
		return outerArcsin < 0.0 ? innerArcosin * -1.0 : innerArcosin;
	}
	
	/**
	 * compute distance of two points
	 * @param x
	 * @param y
	 * @return
	 */
	static double dist(double x, double y){
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * computes a control point candidate for the segment p1-p2 from the tangent direction at p2.
	 * falls back to the midpoint of p1 and p2.
	 * @param p1
	 * @param p2
	 * @param p3
	 * @return
	 */
	PointF cpReflect3(PointF p1, PointF p2, PointF p3) {
		// lengths of the two edges
		double axisx = dist(p2.x - p1.x, p2.y - p1.y);
		double axisy = dist(p3.x - p2.x, p3.y - p2.y);
		
		// edge directions weighted by the length of the opposite edge
		double tgtlx = (p3.x - p2.x) * axisx + (p1.x - p2.x) * axisy;
		double tgtly = axisx * (p3.y - p2.y) + axisy * (p1.y - p2.y);

		// we must prevent zero divide.
		
		double intkx = (p1.x + p2.x) / 2.0f;
		double intky = (p1.y + p2.y) / 2.0f;

		// The candidate is where the tangent at p2 meets the perpendicular bisector of p1-p2, so
		// it is equidistant from p1 and p2. If the tangent is undefined or parallel to that
		// bisector, the midpoint is kept.
		if (!isNearlyZero(tgtly)) {
			double denom = p2.x - p1.x - (p2.y - p1.y) * tgtlx / tgtly;
			if (!isNearlyZero(denom)) {
				intkx = (((p1.y - p2.y) * (p2.y + p2.x * tgtlx / tgtly - intky)) + (p2.x - p1.x) * intkx) / denom;
				intky = p2.y - tgtlx * (intkx - p2.x) / tgtly;
			}
		}else if(!isNearlyZero(tgtlx)){
			double denom = p2.y - p1.y - (p2.x - p1.x) * tgtly / tgtlx;
			if (!isNearlyZero(denom)) {
				intky = ((((p1.x - p2.x) * (p2.x + p2.y * tgtly / tgtlx - intkx)) + (p2.y - p1.y) * intky) / denom);
				intkx = p2.x - tgtly * (intky - p2.y) / tgtlx;
			}
		}
		
		return new PointF((float) intkx, (float) intky);
	}
	
	/**
	 * calculate distance of the point to the line defined by the two points
	 * @param pa
	 * @param pb
	 * @param pd
	 * @return
	 */
	double distToLine(PointF pa, PointF pb, PointF pd){
		double dx = pb.x - pa.x;
		double dy = pb.y - pa.y;
		double a = -dy;
		double c = dy * pa.x - pa.y * dx;
		double ret = (pd.x * a + pd.y * dx + c) / dist(a, dx);
		
		if (ret < 0.0) ret = -ret;
		return ret;
	}
	
	/**
	 * return suited leaveFactor. eccentricity is considered
	 * @return
	 */
	double leaveFactorOf(int n) {
		int attr = getSegmentAttr(n);
		if (attr == RESTART_FROM_P2)
			return leaveFactor * eccentricity;
		else
			return leaveFactor;
	}
	
	/**
	 * places the control point for the segment p1-p2 judging from the three points starting at n.
	 * @param n
	 */
	void cp3(int n) {
		PointF p1 = reducedPoints.get(n);
		PointF p2 = reducedPoints.get(n + 1);
		PointF p3 = reducedPoints.get(n + 2);
		
		// a linear segment needs no ledify
		if (isLinear(n)){
			addPoint((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
			addPoint(p2);
			return;
		}
		
		double angle = angle(p1, p2, p3);
	
		// a sharp turn doesn't ledify the curve and uses the midpoint as control point
		if (isSharpTurn(angle, n)) {
			cp2(n);
		} else {
			//by reflection, calc the terminal point of the control point after reflecting
			PointF reflectedPoint = cpReflect3(p1, p2, p3);
			// when it is far from the segment, we don't ledify the curve
			if (distToLine(p1, p2, reflectedPoint) > delta * leaveFactorOf(n)) {
				cp2(n);
			} else {
				addPoint(reflectedPoint);
				addPoint(p2);
			}
		}
	}

	/**
	 * places the control point for the segment p2-p3 judging from the three points starting at n.
	 * @param n
	 */
	void cp3e(int n) {
		PointF p1 = reducedPoints.get(n);
		PointF p2 = reducedPoints.get(n + 1);
		PointF p3 = reducedPoints.get(n + 2);
		if (isSharpTurn(angle(p1,p2,p3), n)){
			cp2(n + 1);
		}else{
			PointF reflectedPoint = cpReflect3(p3, p2, p1);
			// when it is far from the segment, we don't ledify the curve
			if (distToLine(p2, p3, reflectedPoint) > delta * leaveFactorOf(n + 1)){
				cp2(n + 1);
			}else{
				addPoint(reflectedPoint);
				addPoint(p3);
			}
		}
	}

	/**
	 * calculate the intersection of the two lines through p2 and p3 derived from the
	 * weighted tangent directions at p2 and p3. falls back to the midpoint of p2 and p3.
	 */
	PointF cpReflect4(PointF p1, PointF p2, PointF p3, PointF p4) {
		double axisx0 = dist(p2.x - p1.x, p2.y - p1.y);
		double axisx1 = dist(p3.x - p2.x, p3.y - p2.y);
		double axisx2 = dist(p4.x - p3.x, p4.y - p3.y);

		double pB0x = (p3.x - p2.x) * axisx0 + (p1.x - p2.x) * axisx1;
		double pB0y = axisx0 * (p3.y - p2.y) + (p1.y - p2.y) * axisx1;
		double pB1x = (p4.x - p3.x) * axisx1 + (p2.x - p3.x) * axisx2;
		double pB1y = axisx1 * (p4.y - p3.y) + axisx2 * (p2.y - p3.y);

		double denom = (pB1x * pB0y) - (pB1y * pB0x);

		double kx, ky;
		kx = (p2.x + p3.x) / 2.0f;
		ky = (p2.y + p3.y) / 2.0f;

		// The two tangents, at p2 and at p3, are intersected. Parallel tangents (denom near zero)
		// leave the midpoint of p2 and p3.
		if (!isNearlyZero(denom)) {
			if (!isNearlyZero(pB0y)) {
				kx = (pB1x * pB0y * p3.x - pB1y * pB0y * (p2.y - p3.y) - pB1y * pB0x * p2.x) / denom;
				ky = p2.y - (kx - p2.x) * pB0x / pB0y;
			} else if (!isNearlyZero(pB0x)) {
				ky = -(pB1y * pB0x * p3.y - pB0x * pB1x * (p2.x - p3.x) - pB1x * pB0y * p2.y) / denom;
				kx = p2.x - (pB0y * (ky - p2.y)) / pB0x;
			}
		}
		return new PointF((float) kx, (float) ky);
	}

	/**
	 * places control points for the segment p2-p3 judging from the four points starting at n.
	 * returns one of DRAW_TO_P2, DRAW_TO_P3 and RESTART_FROM_P2.
	 */
	int cp4(int n) {
		PointF p1 = reducedPoints.get(n);
		PointF p2 = reducedPoints.get(n + 1);
		PointF p3 = reducedPoints.get(n + 2);
		PointF p4 = reducedPoints.get(n + 3);
		if(isLinear(n + 1)){
			addPoint((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f);
			addPoint(p3);
			return DRAW_TO_P2;
		}
		double angle0 = angle(p1,p2,p3);
		double angle1 = angle(p2,p3,p4);

		// a positive product means both turns bend to the same side
		double isUpper = angle0 * angle1;
		// A product of exactly 0 is neither positive nor negative, so it neither widens the
		// threshold nor counts as a fold.
		if (isSharpTurn(angle0, n, isUpper > 0.0)){
			if (isUpper < 0.0 && isSharpTurn(angle1, n + 1, isUpper > 0.0)){
				addPoint((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f);
				addPoint(p3);
				return DRAW_TO_P2;
			}else if (-80.0 <= angle0 && angle0 <= 80.0){
			
			}
			// we check the last side's curve folding by omitting the last point
			else if(n == reducedPoints.size() - 4){
				double distance0 = dist(p2.x - p3.x, p2.y - p3.y);
				double distance1 = dist(p3.x - p4.x, p3.y - p4.y);
					
				// With noiseAcceptor 8, a middle edge of 40 and a last edge of 4 split, because 4
				// < 5. The break point pInt0 lies 75% of the way from p2 to p3.
				if (distance1 < distance0 / noiseAcceptor){
					PointF pInt0 = new PointF((float)(p2.x + (p3.x - p2.x) * 0.75), (float)(p2.y + (p3.y - p2.y) * 0.75));
					addPoint((p2.x + pInt0.x) / 2.0f, (p2.y + pInt0.y) / 2.0f);
					addPoint(pInt0);
					addPoint(p3);
					addPoint(p4);
					return DRAW_TO_P3;
				}
			}
			cp3(n + 1);
			return DRAW_TO_P2;
		}else if(isSharpTurn(angle1, n + 1, isUpper > 0.0)){
			cp3e(n);
			return DRAW_TO_P2;
		}
		PointF intkp = new PointF((p2.x + p3.x) / 2.0f, (p2.y + p3.y) / 2.0f);
		if (isUpper < 0.0){
			// folding the curve
			if (angle1 > 90.0 || angle1 < -90.0){
				cp3e(n);
				return RESTART_FROM_P2;
			}
			// from that the angle doesn't exceed the limit, the fold is not strong.
			// so put the control point to the decided intkp
			else{
				// This drops the (control, end) pair that ended at p2. A pair always exists here,
				// because cp4 runs only after cp3 or cp4 has written one. The window is then
				// redrawn as two segments through intkp up to p4.
				bezierPoints.remove(bezierPoints.size() - 1);
				bezierPoints.remove(bezierPoints.size() - 1); 
				addPoint(p2);
				addPoint(intkp);
				addPoint(p3);
				addPoint(p4);
				return DRAW_TO_P3;
			}
		}else{
			PointF reflectedPoint = cpReflect4(p1, p2, p3, p4);
			// when it is far from the segment, we don't ledify the curve
			double mean_sigma = leaveFactorOf(n + 1);
			// With the defaults, the threshold is 0.95 * 4 = 3.8, or 76 for RESTART_FROM_P2
			// segments.
			if (distToLine(p2, p3, reflectedPoint) > delta * mean_sigma){
				PointF reflectedPoint0 = cpReflect3(p3, p2, p1);
				double distance0 = distToLine(p2, p3, reflectedPoint0);
				PointF reflectedPoint1 = cpReflect3(p2, p3, p4);
				double distance1 = distToLine(p2, p3, reflectedPoint1);
				if (distance0 > delta * mean_sigma && distance1 > delta * mean_sigma){
					addPoint(intkp);
				}else if (distance0 < delta * mean_sigma && distance1 < delta * mean_sigma){
					// When both one-sided candidates are close, the one from the side with the
					// longer outer edge is used.
					double ref0Len = dist(p1.x - p2.x, p1.y - p2.y);
					double ref1Len = dist(p3.x - p4.x, p3.y - p4.y);
					if (ref0Len < ref1Len)
						addPoint(reflectedPoint1);
					else
						addPoint(reflectedPoint0);
				}else{
					if(distance0 < delta * mean_sigma)
						addPoint(reflectedPoint0);
					else
						addPoint(reflectedPoint1);
				}
			}else{
				addPoint(reflectedPoint);
			}
			addPoint(p3);
		}
		return DRAW_TO_P2;
	}

	/**
	 * updates the curve for the next step.
	 * return true if the updating step is successfully done, false if none
	 * step() moves the cursor to the next processing point.
	 */
	boolean step() {
		int size = reducedPoints.size();
		// A restart first draws the window's first segment without moving the cursor. The cp4 that
		// follows, at the same cursor, then draws the next segment. DRAW_TO_P2 advances by 1, and
		// the other codes by 2, matching the end point each one wrote.
		if (isRestart && cursor + 3 <= size){
			cp3(cursor);
			isRestart = false;
			return true;
		}else if(! isRestart && cursor + 4 <= size){
			int ret = cp4(cursor);
			if (ret == DRAW_TO_P2)
				cursor ++;
			else if (ret == DRAW_TO_P3)
				cursor += 2;
			else{
				cursor += 2;
				isRestart = true;
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * update the bezier curve mainly by using step()
	 * @param isLast indicate the parameter reducedPoints's state -- whether it is a last state of it or not
	 */
	public void update(boolean isLast){
		if (bezierPoints.size() == 0){
			if (reducedPoints.size() == 0)
				return;
			bezierPoints.add(reducedPoints.get(0));
		}
		// This can be called again after more points are appended. Drawing resumes from cursor,
		// and the start point is seeded only once.
		while(step())
			;

		if (isLast){
			int size = reducedPoints.size();
			// These branches draw the last segment, which needs fewer points than a full window. A
			// single input point leaves only the start point. cursor + 3 == size can only happen
			// with isRestart false, because a restart would have consumed it in step().
			if (cursor + 2 == size && isRestart){
				cp2(cursor);
			}else if (cursor + 3 == size){
				cp3e(cursor);
			}
		}
	}

	
	//-----------------------------------------------------------
	// Easy Interface
	//-----------------------------------------------------------
	public void solve(){
		update(true);
	}
	
	//-----------------------------------------------------------
	// Utiility
	//-----------------------------------------------------------
	/**
	 * compute bezier curve's couple point given by parameter t
	 * @param start a point
	 * @param control a point
	 * @param end a point
	 * @param t parameter ranges from 0 to 1
	 * @return the couple point nearest the parameter
	 */
	static PointF bezier(PointF start, PointF control, PointF end, float t) {	
		float bs_x = start.x + (control.x - start.x) * t;
		float bs_y = start.y + (control.y - start.y) * t;
		float sc_x = control.x + (end.x - control.x) * t;
		float sc_y = control.y + (end.y - control.y) * t;

		return new PointF(bs_x + (sc_x - bs_x) * t, bs_y + (sc_y - bs_y) * t);
	}

	/**
	 * returns a restored point set by interpolation. the tolerance is specified directly 
	 * @param tolerance
	 */
	public List<PointF> getRestoredPoints(double tolerance){
		List<PointF> ret = new ArrayList<PointF>();
		PointF bs, ct, sc, pt;
		
		bs = bezierPoints.get(0);
		ret.add(bs);
		for (int n = 1; n < bezierPoints.size(); n += 2){
			ct = bezierPoints.get(n);
			sc = bezierPoints.get(n + 1);
			pt = bezier(bs, ct, sc, 0.5f);
			// The sample count comes from the two-leg length through the t = 0.5 point. For
			// example, legs of 6 and 6 with tolerance 5 give step 3, so points at t = 1/3 and 2/3
			// are added before the end point. tolerance must be positive.
			int step = (int)((dist(bs.x - pt.x, bs.y - pt.y) + dist(pt.x - sc.x, pt.y - sc.y)) / tolerance) + 1;
			for (int div = 1; div < step; div++){
				pt = bezier(bs, ct, sc, div / ((float)step));
				ret.add(pt);
			}
			ret.add(sc);
			bs = sc;
		}
		
		return ret;
	}
	
	/**
	 * search the nearest bezier point to the given point parameter. 
	 * @param pt
	 * @param bs
	 * @param ct
	 * @param sc
	 * @return bezier point nearest pt
	 */
	PointF searchNearestOnBezier(PointF pt, PointF bs, PointF ct, PointF sc) {
		return bezier(bs, ct, sc, searchNearestParamOnBezier(pt, bs, ct, sc));
	}

	/**
	 * search the parameter, from 0 to 1, of the bezier point nearest to the given point.
	 */
	static float searchNearestParamOnBezier(PointF pt, PointF bs, PointF ct, PointF sc) {
		float nearest = 0.0f;
		PointF np = bezier(bs, ct, sc, nearest);
		double distance = dist(pt.x - np.x, pt.y - np.y);

		float farest = 1.0f;
		PointF fp = bezier(bs, ct, sc, farest);
		double fdistance = dist(pt.x - fp.x, pt.y - fp.y);

		// This bisects t toward whichever probe is closer to pt. It stops once the two probes are
		// within 0.5 units of each other.
		while (dist(np.x - fp.x, np.y - fp.y) > 0.5) {
			if (distance > fdistance) {
				nearest = (nearest + farest) / 2.0f;
				np = bezier(bs, ct, sc, nearest);
				distance = dist(pt.x - np.x, pt.y - np.y);
			} else {
				farest = (nearest + farest) / 2.0f;
				fp = bezier(bs, ct, sc, farest);
				fdistance = dist(pt.x - fp.x, pt.y - fp.y);
			}
		}
		return (nearest + farest) / 2.0f;
	}
	
	/**
	 * search the nearest point on the curve described by the bezierPoints array
	 * @param pt
	 * @return nearest point of the bezier curve to the given search point.
	 */
	public PointF searchNearest(PointF pt) {
		PointF bs, ct, sc;

		bs = bezierPoints.get(0);
		PointF retPt= new PointF();
		// -1 marks "nothing found yet". With only the start point present, the loop never runs and
		// a zero PointF is returned.
		double maxdist = -1.0f, dist;
		
		for (int n = 1; n < bezierPoints.size(); n += 2) {
			ct = bezierPoints.get(n);
			sc = bezierPoints.get(n + 1);
			PointF ret = searchNearestOnBezier(pt, bs, ct, sc);
			dist = dist(pt.x - ret.x, pt.y - ret.y);
			if (maxdist == -1.0f || maxdist > dist) {
				retPt = ret;
				maxdist = dist;
			}
			bs = sc;
		}
		return retPt;
	}
	
	boolean isNearlyZero(double v) {
		// The bounds are exclusive, so exactly +-1e-7 is not near zero.
		return -1.0e-07 < v && v < 1.0e-07;
	}
}
