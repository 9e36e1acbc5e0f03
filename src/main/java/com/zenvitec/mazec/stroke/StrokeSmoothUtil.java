package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

/**
 * Smooths a stroke by emitting the midpoints of consecutive samples. The angle-aware variants also
 * keep sharp corners. Each method writes from index 0 of the output and returns how many entries
 * it wrote.
 */
public class StrokeSmoothUtil {

	private static final double middlePointAngleMin = Math.PI/2;
	
	/**
	 * For n >= 3 input points, this returns n + 1 + k entries, where k is the number of corners
	 * kept (0 <= k <= n - 2). So msgv2 must hold 2n - 1 entries; five points need room for 9. The
	 * first and last entries are the input PointF objects themselves, not new ones.
	 */
	public static int MMJmiddlePointSmooth(PointF[] p, int si, int ei, PointF[] msgv2){
		int inCount = ei - si + 1;
		int s;
		// Handle short strokes that are too short for the middle point algorithm
		if (inCount <= 2) {//2点以下
			PointF in0Point = p[si];
			msgv2[0] = in0Point;
			if (inCount == 1) {//1点
				return 1;
			} else if (inCount == 2) {//2点
				s = si + 1;
				PointF in1Point = p[s];
				msgv2[1] = new PointF((in0Point.x + in1Point.x)/2f, (in0Point.y + in1Point.y)/2f);
				msgv2[2] = in1Point;
				return 3;
			}
		}
		
		// Process early part of the stroke
		PointF in0Point = p[si];
		s = si + 1;
		PointF in1Point = p[s];
		msgv2[0] = in0Point;

		int to = 1;
		int endIn = ei;
		for (int i = s; i < endIn; i++) {
			// Process the next triple
			PointF in2Point = p[i+1];

			// Generate the middle midway point
			float midpx = (in0Point.x + in1Point.x) / 2f;
			float midpy = (in0Point.y + in1Point.y) / 2f;
			PointF mid0Point = new PointF(midpx, midpy);
			
			// Calculate the angle between in0--in1 and in1--in2
			double dx0 = in1Point.x - in0Point.x;
			double dy0 = in1Point.y - in0Point.y;
			double dx1 = in2Point.x - in1Point.x;
			double dy1 = in2Point.y - in1Point.y;
			double a0 = Math.atan2(dy0, dx0);
			double a1 = Math.atan2(dy1, dx1);
			// Each atan2 result lies in [-PI, PI], so their difference can reach +/-2PI. Wrapping
			// it back gives the true turn. For example, 170 degrees minus -170 degrees is 340
			// degrees, which becomes -20 degrees and is not a corner.
			double ap = a0 - a1;
			if (ap > Math.PI) {
				ap -= 2 * Math.PI;
			}
			if (ap < -Math.PI) {
				ap += 2 * Math.PI;
			}
			// If the angle is too sharp, also output in1 as a turning point
			boolean bReturn = (Math.abs(ap) >= middlePointAngleMin) ? true : false;
			msgv2[to] = mid0Point;
			to++;
			if (bReturn) {
				msgv2[to] = in1Point;
				to++;
			}
			
			// Rotate points
			in0Point = in1Point;
			in1Point = in2Point;
		}
		
		// Process the final part of the stroke
		PointF lastMidPoint = new PointF((in0Point.x + in1Point.x) / 2f, (in0Point.y + in1Point.y) / 2f);
		msgv2[to] = lastMidPoint;
		to++;
		msgv2[to] = in1Point;
		return to + 1;
	}
	
	/**
	 * This is the same walk without the corner test. For n >= 2 points it always returns n + 1, so
	 * msgv2 needs n + 1 entries.
	 */
	public static int MMJmiddlePointSmoothWithoutAngle(PointF[] p, int si, int ei, PointF[] msgv2){
		int inCount = ei - si + 1;
		int s;
		// Handle short strokes that are too short for the middle point algorithm
		if (inCount <= 2) {//2点以下
			PointF in0Point = p[si];
			msgv2[0] = in0Point;
			if (inCount == 1) {//1点
				return 1;
			} else if (inCount == 2) {//2点
				s = si + 1;
				PointF in1Point = p[s];
				msgv2[1] = new PointF((in0Point.x + in1Point.x)/2f, (in0Point.y + in1Point.y)/2f);
				msgv2[2] = in1Point;
				return 3;
			}
		}
		
		// Process early part of the stroke
		PointF in0Point = p[si];
		s = si + 1;
		PointF in1Point = p[s];
		msgv2[0] = in0Point;

		int to = 1;
		int endIn = ei;
		for (int i = s; i < endIn; i++) {
			// Process the next triple
			PointF in2Point = p[i+1];

			// Generate the middle midway point
			float midx = (in0Point.x + in1Point.x) / 2f;
			float midy = (in0Point.y + in1Point.y) / 2f;
			PointF mid0Point = new PointF(midx, midy);
			
			msgv2[to] = mid0Point;
			to++;
			
			// Rotate points
			in0Point = in1Point;
			in1Point = in2Point;
		}
		
		// Process the final part of the stroke
		PointF lastMidPoint = new PointF((in0Point.x + in1Point.x) / 2f, (in0Point.y + in1Point.y) / 2f);
		msgv2[to] = lastMidPoint;
		to++;
		msgv2[to] = in1Point;
		return to + 1;
	}

	/**
	 * This is the parallel-array form of the angle-aware smoothing. msx1 and msy1 each need 2n - 1
	 * entries for n >= 3 input points.
	 */
	public static int MMJmiddlePointSmooth(float[] pX, float[] pY, int si, int ei, float[] msx1, float[] msy1){
		int inCount = ei - si + 1;
		int s;
		// Handle short strokes that are too short for the middle point algorithm
		if (inCount <= 2) {//2点以下
			float in0x = pX[si];
			float in0y = pY[si];
			msx1[0] = in0x;
			msy1[0] = in0y;
			if (inCount == 1) {//1点
				return 1;
			} else if (inCount == 2) {//2点
				s = si + 1;
				float in1x = pX[s];
				float in1y = pY[s];
				msx1[1] = (in0x + in1x)/2f;
				msy1[1] = (in0y + in1y)/2f;
				msx1[2] = in1x;
				msy1[2] = in1y;
				return 3;
			}
		}
		
		// Process early part of the stroke
		float in0x = pX[si];
		float in0y = pY[si];
		s = si + 1;
		float in1x = pX[s];
		float in1y = pY[s];
		msx1[0] = in0x;
		msy1[0] = in0y;

		int to = 1;
		int endIn = ei;
		for (int i = s; i < endIn; i++) {
			// Process the next triple
			float in2x = pX[i+1];
			float in2y = pY[i+1];

			// Generate the middle midway point
			float midpx = (in0x + in1x) / 2f;
			float midpy = (in0y + in1y) / 2f;
			
			// Calculate the angle between in0--in1 and in1--in2
			double dx0 = in1x - in0x;
			double dy0 = in1y - in0y;
			double dx1 = in2x - in1x;
			double dy1 = in2y - in1y;
			double a0 = Math.atan2(dy0, dx0);
			double a1 = Math.atan2(dy1, dx1);
			double ap = a0 - a1;
			if (ap > Math.PI) {
				ap -= 2 * Math.PI;
			}
			if (ap < -Math.PI) {
				ap += 2 * Math.PI;
			}
			// If the angle is too sharp, also output in1 as a turning point
			boolean bReturn = (Math.abs(ap) >= middlePointAngleMin) ? true : false;
			msx1[to] = midpx;
			msy1[to] = midpy;
			to++;
			if (bReturn) {
				msx1[to] = in1x;
				msy1[to] = in1y;
				to++;
			}
			
			// Rotate points
			in0x = in1x;
			in0y = in1y;
			in1x = in2x;
			in1y = in2y;
		}
		
		// Process the final part of the stroke
		float midpx = (in0x + in1x) / 2f;
		float midpy = (in0y + in1y) / 2f;
		msx1[to] = midpx;
		msy1[to] = midpy;
		to++;
		msx1[to] = in1x;
		msy1[to] = in1y;
		return to + 1;
	}
}
