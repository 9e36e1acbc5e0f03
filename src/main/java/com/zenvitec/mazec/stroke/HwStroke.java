/*
 * Holds one handwritten stroke as a list of points, its bounding box and a unique order number,
 * and hands out transformed or cloned copies. Points arrive through setStartPoint and addPoint,
 * which widen the bounds point by point; endStroke then assigns the order and recomputes the
 * bounds. setPointsBeforeReduced instead runs the raw touches through LineReducer for some pen
 * types and keeps the reduced points. It also stores the segment attributes, the pen attributes,
 * the original touches and the delta used. Every stroke numbers itself from one static counter,
 * and isEqual compares strokes only by that number.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.zenvitec.ci.LineReducer;

import java.util.ArrayList;
import java.util.List;

public class HwStroke {
    /**
     * Only addPoint enforces this cap; setPoints and setPointsBeforeReduced accept lists of any
     * length.
     */
    public static final int STROKE_POINT_MAX = 10000;

    /**
     * Starts at the clock value when the class loads and grows by one on each
     * getCurrentStrokeOrder call, so every order issued in one run is distinct.
     */
    private static long mCurStrokeOrder = System.currentTimeMillis(); // ストローク生成順に付番するためのユニークな順位

    private long mStrokeOrder = -1;    // ストローク生成順でユニークなストローク順位
    private StrokeStyle mStrokeStyle;   // ストロークの線種
    private int mGranularityType;       // 丸め粒度
    private boolean mIsReduced;         // trueの場合、既にライン削減をしてある
    private ArrayList<PointF> mPoints; // ストロークを構成する点列
    private RectF mBounds;              // 点集合の外接矩形。mBoundsはmPointsから計算でき、mPointsを編集したときにはmPointsから再計算すること。

    /**
     * Cached result of xCenterOfGravity; -1 means not yet computed, and setPoints resets it to -1.
     */
    private float mXCenterOfGravity = -1; // x軸方向の重心

    private List<Byte> mLineReduceSegmentAttr = null;    // ライン削減算出後のセグメント属性列
    private List<StrokeTouch> mLineReduceOriginalPoints = null; // ライン削減前の元の点列
    private List<Byte> mLineReducePenAttr = null;        // ライン削減算出後のペン属性列
    /**
     * Overwritten by setPointsBeforeReduced with 0.75 for calligraphy pens or 0.0001 otherwise.
     */
    private float mLineReduceDelta = 0.0001f;      // ライン削減アルゴリズムのデルタ

    private StrokePenInfo mPenInfo;

    public HwStroke(StrokeStyle inStrokeStyle) {
        this(inStrokeStyle, 0);
    }

    public HwStroke(StrokeStyle inStrokeStyle, int inGranularityType) {
        mStrokeStyle = inStrokeStyle;
        mGranularityType = inGranularityType;
        // Any granularity other than the raw one marks the stroke as already reduced.
        mIsReduced = inGranularityType != StrokeConstants.GRANULARITY_RAW;
        mPoints = new ArrayList<PointF>();
        mBounds = new RectF();
    }

    public void setStrokeStyle(StrokeStyle inStrokeStyle) {
        mStrokeStyle = inStrokeStyle;
    }

    public boolean reduced() {
        return mIsReduced;
    }

    @Override
    public HwStroke clone() {
        // The copy keeps the style and granularity but gets a new point list holding the same
        // PointF objects; the line-reduce lists are shared, not copied.
        HwStroke tempStroke = new HwStroke(mStrokeStyle, mGranularityType);
        tempStroke.mBounds.set(mBounds);
        // TODO: もっとスマートな方法でコピーできるようにしたい
        tempStroke.mPoints = new ArrayList<PointF>(mPoints);
        tempStroke.mStrokeOrder = mStrokeOrder;

        tempStroke.mLineReduceSegmentAttr = mLineReduceSegmentAttr;
        tempStroke.mLineReduceOriginalPoints = mLineReduceOriginalPoints;
        tempStroke.mLineReducePenAttr = mLineReducePenAttr;
        tempStroke.mLineReduceDelta = mLineReduceDelta;

        return tempStroke;
    }

    // 位置、サイズ、ライン幅が同一で、ストローク順位（ストロークのユニークな ID）だけを新しくしたものを複製する。
    public HwStroke cloneWithNewStrokeOrder() {
        HwStroke tempStroke = clone();
        // Gives the copy a fresh number, so isEqual treats it as a different stroke from its
        // source.
        tempStroke.mStrokeOrder = getCurrentStrokeOrder();
        return tempStroke;
    }

    public HwStroke transform(Matrix inMatrix) {
        if (inMatrix == null) {
            return this;
        }

        // The clone supplies the style, order and attribute lists; its points, original touches
        // and bounds are replaced below with mapped values, and this stroke stays unchanged.
        HwStroke tempStroke = clone();

        int tempSize = mPoints.size();
        ArrayList<PointF> tempPoints = new ArrayList<PointF>(tempSize);
        // TODO: 最適化の余地あり
        float[] tempFloat = new float[tempSize * 2];
        // Points are packed as x,y pairs, because Matrix.mapPoints works on a flat float array.
        for (int i = 0, j = 0; i < tempSize; ++i) {
            PointF tempPoint = mPoints.get(i);
            tempFloat[j++] = tempPoint.x;
            tempFloat[j++] = tempPoint.y;
        }
        inMatrix.mapPoints(tempFloat);
        for (int i = 0; i < tempFloat.length; ) {
            tempPoints.add(new PointF(tempFloat[i++], tempFloat[i++]));
        }
        tempStroke.mPoints = tempPoints;

        if (mLineReduceOriginalPoints != null) {
            int tempSize2 = mLineReduceOriginalPoints.size();
            ArrayList<StrokeTouch> tempPoints2 = new ArrayList<StrokeTouch>(tempSize2);
            float[] tempFloat2 = new float[tempSize2 * 2];
            for (int i = 0, j = 0; i < tempSize2; ++i) {
                StrokeTouch tempPoint = mLineReduceOriginalPoints.get(i);
                tempFloat2[j++] = tempPoint.x;
                tempFloat2[j++] = tempPoint.y;
            }
            inMatrix.mapPoints(tempFloat2);
            // Here i walks the float pairs and j walks the touches, so each touch keeps its own
            // time with its mapped coordinates.
            for (int i = 0, j = 0; j < tempSize2; ++j) {
                tempPoints2.add(new StrokeTouch(tempFloat2[i++], tempFloat2[i++], mLineReduceOriginalPoints.get(j).time));
            }
            tempStroke.mLineReduceOriginalPoints = tempPoints2;
        }

        // mapRect stores the axis-aligned box around the mapped corners, so after a rotation the
        // bounds can be larger than the points' tight box.
        inMatrix.mapRect(tempStroke.mBounds, mBounds);
        tempStroke.mStrokeOrder = mStrokeOrder;
        return tempStroke;
    }


    public boolean isEqual(HwStroke inStroke) {
        // Only the order numbers are compared; points and style play no part.
        return mStrokeOrder == inStroke.strokeOrder();
    }

    private static long getCurrentStrokeOrder() {
        return mCurStrokeOrder++;
    }

    public long strokeOrder() {
        return mStrokeOrder;
    }

    public void setStrokeOrder(long inStrokeOrder) {
        mStrokeOrder = inStrokeOrder;
    }

    public StrokeStyle getStrokeStyle() {
        return mStrokeStyle;
    }

    public int granularityType() {
        return mGranularityType;
    }

    public void setGranularityType(int inGranularityType) {
        mGranularityType = inGranularityType;
    }

    public void getCoords(short[] outXCoord, short[] outYCoord) {
        int tempSize = mPoints.size();
        for (int i = 0; i < tempSize; ++i) {
            PointF tempPoint = mPoints.get(i);
            // The short cast truncates toward zero, e.g. 12.7 becomes 12 and -3.9 becomes -3. Both
            // arrays must hold at least countOfPoints entries.
            outXCoord[i] = (short) tempPoint.x;
            outYCoord[i] = (short) tempPoint.y;
        }
    }

    // Strokeの初期化専用です。
    protected void setStartPoint(PointF inPoint) {
        // Starts the bounds as a zero-size box at the first point, which addPoint then widens.
        mBounds.set(inPoint.x, inPoint.y, inPoint.x, inPoint.y);
        mPoints.add(inPoint);
    }

    // ★HwStroke初期化専用に用意したものです。Strokeを既にいじっている人は使用しないこと
    protected void addPoint(PointF inPoint) {
        // Points past the cap are dropped silently, and the bounds stay as they were.
        if (mPoints.size() >= HwStroke.STROKE_POINT_MAX) {
            return;
        }

        // Because a box never has left above right, a point cannot be both below left and above
        // right, so one else-if branch per axis is enough.
        if (inPoint.x < mBounds.left) {
            mBounds.left = inPoint.x;
        } else if (inPoint.x > mBounds.right) {
            mBounds.right = inPoint.x;
        }

        if (inPoint.y < mBounds.top) {
            mBounds.top = inPoint.y;
        } else if (inPoint.y > mBounds.bottom) {
            mBounds.bottom = inPoint.y;
        }

        mPoints.add(inPoint);
    }

    public void endStroke() {
        // Recomputing the bounds here replaces the incremental box with the one from recalcBounds,
        // whose right and bottom edges lie one unit past the extreme points.
        mStrokeOrder = getCurrentStrokeOrder();
        recalcBounds();
    }

    public RectF bounds() {
        return mBounds;
    }

    public void boundsWithLineWidth(float inLineWidth, RectF inCalcedBounds) {
        // Each edge moves out by half the line width; with width 4 and left 10, the left edge
        // becomes 8.
        float tempHalfWidth = inLineWidth / 2.0f;
        inCalcedBounds.left = mBounds.left - tempHalfWidth;
        inCalcedBounds.top = mBounds.top - tempHalfWidth;
        inCalcedBounds.right = mBounds.right + tempHalfWidth;
        inCalcedBounds.bottom = mBounds.bottom + tempHalfWidth;
    }

    public List<PointF> points() {
        // The list is returned live, so edits through it leave mBounds and the cached centre stale
        // until recalcBounds or setPoints is called.
        return mPoints;
    }

    public int countOfPoints() {
        return mPoints.size();
    }

    public void setPoints(List<PointF> inPoints) {
        mPoints.clear();
        mPoints.addAll(inPoints);
        // Replacing the points also gives the stroke a new order number, so it no longer equals
        // earlier copies.
        mStrokeOrder = getCurrentStrokeOrder();
        mXCenterOfGravity = -1;
        recalcBounds();
    }

    public void setPointsBeforeReduced(List<StrokeTouch> inPoints) {
        StrokeStyle tempStyle = getStrokeStyle();
        int tempPenType = tempStyle.getPenType();

        // ライン削減をする対象はペン種 2, 3, 4
        if (tempPenType != StrokeConstants.PENTYPE_STANDARD &&
                tempPenType != StrokeConstants.PENTYPE_CALLIGRAPHY &&
                tempPenType != StrokeConstants.PENTYPE_FOUNTAIN) {
            // ライン削減対象外のストローク
            setPoints(StrokeTouch.convertToPoints(inPoints));
            return;
        }

        // The reducer is used once; output lists are attached before initSequential and
        // reducePoints fill them.
        LineReducer tempLineReducer = new LineReducer();

        tempLineReducer.reducedPoints = new ArrayList<PointF>();
        tempLineReducer.segmentAttr = new ArrayList<Byte>();
        if (tempPenType == StrokeConstants.PENTYPE_FOUNTAIN) {
            // Only fountain pens collect pen attributes; for the other two penAttr stays unset,
            // and setLineReducePenAttr then stores null.
            tempLineReducer.penAttr = new ArrayList<Byte>();
        }

        if (tempPenType == StrokeConstants.PENTYPE_CALLIGRAPHY) {
            tempLineReducer.delta = 0.750000;
        } else { // PENTYPE_STANDARD or PENTYPE_FOUNTAIN
            tempLineReducer.delta = 0.0001f;
        }

        tempLineReducer.initSequential();

        // ペン種 4 の場合は時刻情報も使用する。
        // それ以外は点列のみを使用する。
        if (tempPenType == StrokeConstants.PENTYPE_FOUNTAIN) {
            // Fountain pens reduce using the touch times as well as the coordinates.
            tempLineReducer.reducePoints(StrokeTouch.convertToPoints(inPoints),
                    StrokeTouch.convertToTimes(inPoints));
        } else {
            tempLineReducer.reducePoints(StrokeTouch.convertToPoints(inPoints));
        }

        // 算出したポイントを入力座標に登録する
        setPoints(tempLineReducer.reducedPoints);

        setLineReduceSegmentAttr(tempLineReducer.segmentAttr);
        setLineReducePenAttr(tempLineReducer.penAttr);
        setLineReduceOriginalPoints(inPoints);
        // The delta is stored as a float; 0.75 keeps its exact value.
        setLineReduceDelta((float) tempLineReducer.delta);
    }

    public void setBounds(RectF inBounds) {
        // Copies the values into the existing RectF, so references from bounds() see the change.
        mBounds.set(inBounds);
    }

    public void recalcBounds() {
        int tempSize = mPoints.size();
        if (tempSize == 0) {
            // Unlike setBounds, this replaces the RectF object, so a reference taken earlier from
            // bounds() keeps the old box.
            mBounds = new RectF();
            return;
        }

        PointF tempPoint = mPoints.get(0);
        float tempMinX = tempPoint.x;
        float tempMinY = tempPoint.y;
        float tempMaxX = tempPoint.x;
        float tempMaxY = tempPoint.y;
        for (int i = 1; i < tempSize; ++i) {
            tempPoint = mPoints.get(i);
            if (tempPoint.x < tempMinX) {
                tempMinX = tempPoint.x;
            }
            if (tempPoint.y < tempMinY) {
                tempMinY = tempPoint.y;
            }
            if (tempPoint.x > tempMaxX) {
                tempMaxX = tempPoint.x;
            }
            if (tempPoint.y > tempMaxY) {
                tempMaxY = tempPoint.y;
            }
        }
        // Right and bottom are one past the maximum; x values from 3 to 7 give left 3 and right 8.
        mBounds = new RectF(tempMinX, tempMinY, tempMaxX + 1, tempMaxY + 1);
    }

    public float nearestPointOfStroke(float inNearX, float inNearY, PointF outResultPoint) {
        List<PointF> tempPoints = mPoints;
        int tempSize = tempPoints.size();

        PointF tempMinPoint = null;
        float tempDist0;
        float tempMinDist = Float.MAX_VALUE;
        for (int i = 0; i < tempSize; ++i) {
            PointF tempPoint = tempPoints.get(i);
            tempDist0 = (tempPoint.x - inNearX) * (tempPoint.x - inNearX) +
                    (tempPoint.y - inNearY) * (tempPoint.y - inNearY);
            // Squared distances are compared to avoid a square root per point. The strict test
            // keeps the first point on a tie.
            if (tempDist0 < tempMinDist) {
                tempMinPoint = tempPoint;
                tempMinDist = tempDist0;
            }
        }
        if (tempMinPoint != null) {
            outResultPoint.x = tempMinPoint.x;
            outResultPoint.y = tempMinPoint.y;
            // Only the winning distance is square-rooted; from (0,0) the point (3,4) returns 5.
            return (float) Math.sqrt(tempMinDist);
        } else {
            // An empty stroke returns -1 and leaves outResultPoint untouched.
            return -1;
        }
    }

    public float xCenterOfGravity() {
        if (mXCenterOfGravity != -1) {
            return mXCenterOfGravity;
        }

        List<PointF> tempPoints = mPoints;
        int tempSize = tempPoints.size();
        PointF tempPoint0 = tempPoints.get(0);
        // A one-point stroke returns its x directly, without filling the cache.
        if (tempSize == 1) {
            return tempPoint0.x;
        }

        PointF tempPoint;
        float tempWeightedX = 0;
        float tempTotalDist = 0;
        for (int i = 1; i < tempSize; ++i) {
            tempPoint = tempPoints.get(i);
            float tempDist = (float) Math.sqrt((tempPoint.x - tempPoint0.x) * (tempPoint.x - tempPoint0.x) +
                    (tempPoint.y - tempPoint0.y) * (tempPoint.y - tempPoint0.y));
            // Each segment adds its midpoint x weighted by its length. For (0,0),(4,0),(4,3) the
            // sums are 4·2 + 3·4 = 20 over a length of 7, giving about 2.857.
            tempWeightedX += tempDist * (tempPoint.x + tempPoint0.x) / 2;
            tempTotalDist += tempDist;
            tempPoint0 = tempPoint;
        }
        mXCenterOfGravity = tempWeightedX / tempTotalDist;
        return mXCenterOfGravity;

    }

    /**
     * インプット次元と、アウトプット次元の位相構造におけるセグメントインデックス
     **/
    public List<Byte> getLineReduceSegmentAttr() {
        if (mLineReduceSegmentAttr == null) {
            Log.d("Mazec", "No segment attr.");
        }
        return mLineReduceSegmentAttr;
    }

    /**
     * インプット次元と、アウトプット次元の位相構造におけるセグメントインデックス
     **/
    public void setLineReduceSegmentAttr(List<Byte> inLineReduceSegmentInfo) {
        if (inLineReduceSegmentInfo != null) {
            mLineReduceSegmentAttr = new ArrayList<Byte>(inLineReduceSegmentInfo);
        } else {
            mLineReduceSegmentAttr = null;
        }
    }

    public List<Byte> getLineReducePenAttr() {
        return mLineReducePenAttr;
    }

    public void setLineReducePenAttr(List<Byte> inLineReducePenInfo) {
        if (inLineReducePenInfo != null) {
            mLineReducePenAttr = new ArrayList<Byte>(inLineReducePenInfo);
        } else {
            mLineReducePenAttr = null;
        }
    }

    public double getLineReduceDelta() {
        return mLineReduceDelta;
    }

    public void setLineReduceDelta(float inLineReduceDelta) {
        mLineReduceDelta = inLineReduceDelta;
    }

    public List<StrokeTouch> getLineReduceOriginalPoints() {
        return mLineReduceOriginalPoints;
    }

    public void setLineReduceOriginalPoints(List<StrokeTouch> inStrokeTouch) {
        // A non-null list is copied, so later edits to the caller's list do not reach this stroke.
        mLineReduceOriginalPoints = (inStrokeTouch != null) ? new ArrayList<StrokeTouch>(inStrokeTouch) : inStrokeTouch;
    }

    public StrokePenInfo getPenInfo() {
        return mPenInfo;
    }

    public void setPenInfo(StrokePenInfo penInfo) {
        mPenInfo = penInfo;
    }
}
