/*
 * Smooths a stroke by cascaded midpoints: each new touch is averaged with stored points across
 * mSmoothness levels, and the last level's average is appended to the output. A touch arriving
 * while the output is empty seeds every level and is output unchanged. endStroke flushes the
 * pending levels toward the last raw touch and then appends that touch.
 */
package com.zenvitec.mazec.stroke;

import java.util.ArrayList;
import java.util.List;

public class StrokePointSamplerMidPoint implements StrokePointSampler {
	private static final int MAX_SMOOTHNESS = 4;

	/**
	 * Must not exceed MAX_SMOOTHNESS, since setStartPoint writes indexes 0 to mSmoothness of
	 * mPrevPoints, which has MAX_SMOOTHNESS + 1 slots.
	 */
	private int mSmoothness = MAX_SMOOTHNESS;

	List<StrokeTouch> mSmoothedPoints = new ArrayList<StrokeTouch>();

	// Note: 仕事済みの座標をしまっておく変数 addPointのたびに更新
	StrokeTouch[] mPrevPoints = new StrokeTouch[MAX_SMOOTHNESS + 1];

	// Note: EndPoint用
	private StrokeTouch[] mWorkEndStroke = new StrokeTouch[MAX_SMOOTHNESS];
	/**
	 * Caps how many of the flushed end points endStroke appends.
	 */
	private int mEndSmoothness;
	private StrokeTouch[] mWorkEndPoint = new StrokeTouch[MAX_SMOOTHNESS];

	public StrokePointSamplerMidPoint(int _smoothness, int _endSmoothness) {
		mSmoothness = _smoothness;
		mEndSmoothness = _endSmoothness;
	}

	@Override
	public void reset() {
		// Only the output is cleared; the stored levels are overwritten when the next seeding
		// touch arrives.
		mSmoothedPoints.clear();
	}

	@Override
	public void addPoint(StrokeTouch touch) {
		if (mSmoothedPoints.size() == 0) {
			setStartPoint(touch);
		} else if (mPrevPoints[0].x != touch.x || mPrevPoints[0].y != touch.y) { 
			// 座標が重複データは採らない 
			addMiddlePoint(touch);
		}
	}

	@Override
	public void endStroke() {
		int count = mSmoothedPoints.size();
		if (count == 0) {
			// Note: 点がない場合は何もしないで返す
			return;
		}
		if(count == 1) {
			//  スムージーサンプリングの結果1点しかきていない場合で、現座標と異なる場合は両方採用することにする
			StrokeTouch firstPoint = mSmoothedPoints.get(0); 
			if(firstPoint.x != mPrevPoints[0].x || firstPoint.y != mPrevPoints[0].y) {
				addSmoothedPoint(mPrevPoints[0]);
			}
		} 
		else {
			// 点が複数あるときは両端点以外の座標補完を行う
			int pointCount = mSmoothness > 1 ? getPointsForEndPoint(mPrevPoints[0], mPrevPoints, 1, 1, mWorkEndStroke) : 0;
			// getPointsForEndPoint yields mSmoothness - 1 points (none when smoothness is 1), and
			// at most mEndSmoothness of them are appended before the final raw touch.
			for (int i = 0; i < pointCount && i < mEndSmoothness; i++) {
				addSmoothedPoint(mWorkEndStroke[i]);
			}
			// 現在値をendとして採取 
			addSmoothedPoint(mPrevPoints[0]);
		}
	}
	
	@Override
	public List<StrokeTouch> getSamplingPoints() {
		return mSmoothedPoints;
	}

	// 最初の点を補正する
	private void setStartPoint(StrokeTouch touch) {
		reset();
		for (int i = 0; i <= mSmoothness; i++) {
			mPrevPoints[i] = touch;
		}
		addSmoothedPoint(touch);
	}

	// 次の中間点を補正する
	private void addMiddlePoint(StrokeTouch newPoint) {
		// Level j averages its input with mPrevPoints[j], stores that input at j and hands the
		// average down. With smoothness 2 and both levels at (0,0), a touch at (4,0) gives (2,0)
		// and then (1,0), which is output, leaving the levels at (4,0) and (2,0).
		for (int j = 0; j < mSmoothness; j++) {
			StrokeTouch smoothedPoint = new StrokeTouch((newPoint.x + mPrevPoints[j].x) / 2.0f, (newPoint.y + mPrevPoints[j].y) / 2.0f, (newPoint.time + mPrevPoints[j].time) / 2);
			mPrevPoints[j] = newPoint;
			newPoint = smoothedPoint;
		}
		addSmoothedPoint(newPoint);
	}

	/**
	 * Starts from one point (index 1, numOfPoints 1). It takes midpoints of neighbouring points
	 * plus a last midpoint with strokeEnd. Then, while numOfPoints + 1 < mSmoothness, it prepends
	 * the next deeper stored point and recurses with one more point. With smoothness 4 the passes
	 * produce 1, 2 and then 3 points, and it returns 3 with those points left in storage.
	 */
	private int getPointsForEndPoint(StrokeTouch strokeEnd, StrokeTouch[] lastPointStateSet, int index, int numOfPoints, StrokeTouch[] storage) {
		// 隣り合う点の中点を storage に格納する
		int cnt = 0;
		for (cnt = 0; index + cnt + 1 < numOfPoints; cnt++) {
			StrokeTouch a = lastPointStateSet[index + cnt];
			StrokeTouch b = lastPointStateSet[index + cnt + 1];
			StrokeTouch middle = new StrokeTouch((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f, (a.time + b.time) / 2);
			storage[cnt] = middle;
		}
		{
			// 最後の点と strokeEnd の中点を追加する
			StrokeTouch a = lastPointStateSet[index + cnt];
			StrokeTouch b = strokeEnd;
			StrokeTouch middle = new StrokeTouch((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f, (a.time + b.time) / 2);
			storage[cnt] = middle;
			cnt++;
		}
		if (numOfPoints + 1 < mSmoothness) {
			// 次の過去点を先頭に、今回の結果をその後ろに並べて再計算する
			StrokeTouch[] nextHead = mWorkEndPoint;
			// cnt equals numOfPoints here, so successive passes read mPrevPoints[2] and then
			// mPrevPoints[3]. nextHead is the shared mWorkEndPoint array, which is filled before
			// the recursion reads it.
			nextHead[0] = mPrevPoints[cnt + 1];
			System.arraycopy(storage, 0, nextHead, 1, cnt);
			cnt = getPointsForEndPoint(strokeEnd, nextHead, 0, numOfPoints + 1, storage);
		}
		return cnt;
	}

	private void addSmoothedPoint(StrokeTouch p) {
		mSmoothedPoints.add(p);
	}

}
