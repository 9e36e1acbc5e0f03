/*
 * Holds one touch sample, its coordinates and timestamp, with a lazily cached PointF. Static
 * helpers split touch lists into parallel point and time lists, or build touches from points with
 * made-up timestamps.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class StrokeTouch {
	public long time;
	public float x, y;
	
	// Cache for point.
	private PointF mPoint;
	
	public StrokeTouch(float x, float y, long time) {
		mPoint = null;
		
		this.x = x;
		this.y = y;
		this.time = time;
	}
	
	/**
	 * Built from x and y at the first call. Later changes to x or y don't update it, and every
	 * caller shares the same PointF.
	 */
	public PointF getPoint() {
		if(mPoint == null) {
			mPoint = new PointF(x, y);
		}
		
		return mPoint;
	}
	
	public static List<PointF> convertToPoints(List<StrokeTouch> touchList) {
		List<PointF> points = new ArrayList<PointF>(touchList.size());
		for(StrokeTouch touch : touchList) {
			points.add(touch.getPoint());
		}
		return points;
	}
	
	public static List<Long> convertToTimes(List<StrokeTouch> touchList) {
		List<Long> times = new ArrayList<Long>(touchList.size());
		for(StrokeTouch touch : touchList) {
			times.add(touch.time);
		}
		return times;
	}

	/**
	 * Timestamps start at 0 and step by fakeInterval: an interval of 10 over three points gives 0,
	 * 10, 20.
	 */
	public static List<StrokeTouch> makeStrokeTouchsWithFakeTime(List<PointF> points, long fakeInterval) {
		List<StrokeTouch> touchList = new ArrayList<StrokeTouch>(points.size());
		long time = 0;
		for(PointF point : points) {
			touchList.add(new StrokeTouch(point.x, point.y, time));
			time += fakeInterval;
		}
		return touchList;
	}
}
