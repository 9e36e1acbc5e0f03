/*
 * Feeds touches to a LineReducer one step late. Each touch is held until the next one arrives and
 * is then passed with a not-last flag, and endStroke passes the held touch flagged as last. In
 * fountain mode each touch's time is passed as well.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

public class StrokePointSamplerLR implements StrokePointSampler {
	private LineReducer mLineReducer;
	private boolean mIsFountain = false;
	/**
	 * Holds the touch not yet given to the reducer; it is null after reset and before the first
	 * touch.
	 */
	private StrokeTouch mLastPoint;

	public StrokePointSamplerLR(LineReducer lineReducer, boolean isFountain) {
		mLineReducer = lineReducer;
		mIsFountain = isFountain;
		reset();
	}
	@Override
	public void reset() {
		mLastPoint = null;
		mLineReducer.initSequential();
	}

	@Override
	public void addPoint(StrokeTouch touch) {
		if (mLastPoint != null) {
			// Note: 最新の点とその1つ前を結んだ線分について、
			//       次の点が来た段階で短縮処理を行う。
			if (mIsFountain) {
				mLineReducer.addPoint(mLastPoint.getPoint(),  mLastPoint.time, false);
			} else {
				mLineReducer.addPoint(mLastPoint.getPoint(), false);
			}
		}
		mLastPoint = touch;
	}

	@Override
	public void endStroke() {
		if (mLastPoint != null) {
			// Note: 保持している最後の点を終端として追加する
			if (mIsFountain) {
				mLineReducer.addPoint(mLastPoint.getPoint(),  mLastPoint.time, true);
			} else {
				mLineReducer.addPoint(mLastPoint.getPoint(), true);
			}
		}
	}
	@Override
	public List<StrokeTouch> getSamplingPoints() {
		List<StrokeTouch> smoothedPoints;
		// Before any reduced points exist, only the held touch is returned. Otherwise a new list
		// is built from the reducer's points with time set to 0, so timestamps are not carried
		// through.
		if (mLineReducer.reducedPoints.size() == 0) {
			// Note: 短縮が行われていない場合は最後の点のみを返す
			smoothedPoints = new ArrayList<StrokeTouch>();
			if(mLastPoint != null) {
				smoothedPoints.add(mLastPoint);
			}			
		} else {
			int narrowedSize = mLineReducer.reducedPoints.size();
			smoothedPoints = new ArrayList<StrokeTouch>(narrowedSize);
			for (PointF p : mLineReducer.reducedPoints) {
				StrokeTouch tmpStrokeTouch = new StrokeTouch(p.x, p.y, 0);
				smoothedPoints.add(tmpStrokeTouch);
			}			
		}
		return smoothedPoints;
	}

}
