/*
 * Holds an ordered list of handwritten strokes between a top line and a base line, and keeps
 * geometry derived from them. Transforms replace each affected stroke with its transformed result
 * and clear the cached inner bounds, outer bounds and stroke-order map. Scaling to new guidelines,
 * shifting, and inserting or deleting horizontal space are such transforms. innerBounds,
 * outerBounds and getStrokeByStrokeOrder rebuild those caches lazily on the next request. Line
 * widths come from lineWidthOfStrokeStyle, so they scale with the guideline height. Splitting into
 * word or character blocks is done by the native library, with a single whole-set block as the
 * fallback.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HwStrokes {

    /** 上下線の高さに対する線幅の比率 */
    private static float mLineWidthRatioThin    = 0.025f;
    /**
     * Used only for the PENTYPE_7NOTES1AGE pen in lineWidthOfStrokeStyle; these ratios are static
     * and not final, so every instance shares them.
     */
    private static float mLineWidthRatioSemiBold  = 0.045f;
    private static float mLineWidthRatioBold    = 0.065f;
    private static float mLineWidthRatioNormal   = 0.033f;

    /**
     * Guidelines in stroke coordinates; lineHeight is their difference and drives every line-width
     * calculation.
     */
    private float mTopLine = 0.0f;
    private float mBaseLine = 0.0f;
    /**
     * Reused in place by calcInnerBounds, so a reference returned earlier by innerBounds changes
     * when the cache is rebuilt.
     */
    private RectF mInnerBounds = null;
    /**
     * Meaningful only while mOuterBoundsFlag is true; otherwise outerBounds falls back to a copy
     * of the inner bounds.
     */
    private RectF mOuterBounds = null;
    /**
     * Lazily built lookup by stroke order; every mutation sets it to null so it is rebuilt from
     * the current list.
     */
    private HashMap<Long, HwStroke> mStrokeMap = null;
    private boolean mInnerBoundsFlag = false;
    private boolean mOuterBoundsFlag = false;
    private boolean mCenterOfGravityFlag = false;
    private ArrayList<HwStroke> mStrokes = new ArrayList<HwStroke>();
    /**
     * Scratch rectangle that calcInnerBounds and boundsWithStrokeStyle both fill with each
     * stroke's widened bounds.
     */
    private RectF mWorkRect = new RectF();

    @Override
    public HwStrokes clone() {
        // The new list holds the same stroke objects as this one; only an explicitly set outer
        // rectangle is copied, and the inner bounds and order map are rebuilt on demand.
        HwStrokes dst = new HwStrokes();
        dst.setGuidelinesWithTop(mTopLine, mBaseLine);
        dst.mStrokes.addAll(mStrokes);
        if (mOuterBoundsFlag) {
            dst.setOuterBounds(new RectF(mOuterBounds));
        }
        return dst;
    }

    public HwStrokes clone(float top, float base) {
        HwStrokes dst = clone();
        if (!(top == mTopLine && base == mBaseLine)) {
            dst.updateGuidelinesWithTop(top, base);
        }
        return dst;
    }

    /**
     * Compares the stroke counts, then only the first and last strokes with HwStroke.isEqual; two
     * empty sets count as equal.
     */
    public boolean isEqual(HwStrokes strokes) {
        int c0 = mStrokes.size();
        int c1 = strokes.strokeCount();
        if (c0 != c1) {
            return false;
        }
        if (c0 == 0) {
            return true;
        }
        if ((mStrokes.get(0).isEqual(strokes.getStroke(0)))
                && (mStrokes.get(c0-1).isEqual(strokes.getStroke(c0-1)))) {
            return true;
        }
        return false;
    }

    public void setGuidelinesWithTop(float topLine, float baseLine) {
        mTopLine  = topLine;
        mBaseLine = baseLine;
    }

    public float topLine()  { return mTopLine; }

    public float baseLine() { return mBaseLine; }


    public void updateGuidelinesWithTop(float topLine, float baseLine) {
        if (topLine == mTopLine && (baseLine == mBaseLine)) {
            return;
        }

        // Moves the old top line to y=0, scales uniformly so the old height becomes the new one,
        // then moves y=0 to the new top line. Example: old 20/80 and new 0/120 give ratio 2, so
        // y=50 becomes (50-20)*2+0=60, and x is doubled as well.
        Matrix matrix = new Matrix();
        matrix.setTranslate(0.0f, -mTopLine);

        float ratio = (baseLine - topLine) / (mBaseLine - mTopLine);
        matrix.postScale(ratio, ratio);

        matrix.postTranslate(0.0f, topLine);
        transform(matrix);
    }

    /**
     * Applies the matrix to every stroke and to an explicitly set outer rectangle, which mapRect
     * keeps axis-aligned. The guidelines are mapped as the points (0, top) and (0, base), and only
     * their y values are kept. The order map is dropped because the list now holds the transformed
     * strokes.
     */
    public void transform(Matrix matrix) {
        int size = mStrokes.size();
        for (int i = 0; i < size; i++) {
            HwStroke stroke = mStrokes.get(i);
            mStrokes.set(i, stroke.transform(matrix));
        }
        if (mOuterBoundsFlag) {
            matrix.mapRect(mOuterBounds);
        }
        mInnerBoundsFlag = false;
        mStrokeMap       = null;

        float[] pts = { 0.0f, mTopLine, 0.0f, mBaseLine };
        matrix.mapPoints(pts);
        mTopLine  = pts[1];
        mBaseLine = pts[3];
    }

    /**
     * A pure horizontal translation, so the guidelines keep their values.
     */
    public void shift(float dX) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(dX, 0);
        transform(matrix);
    }

    public List<StrokeBlock> divideToWordStrokes(float space) {
        return divideToStrokes(space, true);
    }

    public List<StrokeBlock> divideToCharStrokes() {
        return divideToStrokes(0, false);
    }

    /**
     * Flattens all strokes into parallel x and y arrays plus per-stroke point counts and stroke
     * orders. For strokes of 3 and 2 points the counts are {3, 2}; coordinate indices 0 to 2
     * belong to the first stroke and 3 to 4 to the second. The space threshold is passed only for
     * word division.
     */
    private List<StrokeBlock> divideToStrokes(float space, boolean isWord) {
        List<HwStroke> strokeList = mStrokes;
        int           size = strokeList.size();
        int[]         cntArry = new int[size];
        long[]        strokeOderArray = new long[size];
        HwStroke      wk = null;
        int           totalCnt = 0;

        for (int i = 0; i < size; i++) {
            wk = strokeList.get(i);
            cntArry[i]       = wk.points().size();
            strokeOderArray[i] = wk.strokeOrder();
            totalCnt += cntArry[i];
        }

        float[] xArray = new float[totalCnt];
        float[] yArray = new float[totalCnt];
        int cnt = 0;

        for (int strokeIdx = 0; strokeIdx < size; strokeIdx++) {
            List<PointF> plist = strokeList.get(strokeIdx).points();
            int psize = plist.size();
            for (int j = 0; j < psize; j++) {
                PointF point = plist.get(j);
                xArray[cnt] = point.x;
                yArray[cnt] = point.y;
                cnt++;
            }
        }

        StrokeBlock[] blockArray;
        if (isWord) {
            blockArray = MazecRACLibJNI.getWordStrokeBlocks(
                    xArray, yArray, cntArry, strokeOderArray, null, size, mTopLine, mBaseLine, space);
        } else {
            blockArray = MazecRACLibJNI.getCharStrokeBlocks(xArray, yArray, cntArry, strokeOderArray, null, size, mTopLine, mBaseLine);
        }
        // When the native call returns null, one block is returned instead, covering all strokes
        // with the current inner and outer bounds and every stroke order.
        if (blockArray == null) {
            RectF innerBounds  = innerBounds();
            RectF outerBounds  = outerBounds();

            StrokeBlock block = new StrokeBlock(
                innerBounds.left, innerBounds.top, innerBounds.right, innerBounds.bottom,
                outerBounds.left, outerBounds.top, outerBounds.right, outerBounds.bottom, strokeOderArray);
            blockArray = new StrokeBlock[] { block };
        }

        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(blockArray);
    }

    /**
     * Appends each source after rescaling it so its guidelines match this set's, then shifting it
     * right to the previous item's outer right edge (0 for the first). Example: this set 0/100 and
     * source 10/60 give ratio (0-100)/(10-60)=2, so y=35 maps to 50. Sources are transformed in
     * place, including a rejected one. Returns how many were appended.
     */
    public int mergeStrokesArray(List<HwStrokes> strokesArray, float maxWidth) {
        Matrix matrix = new Matrix();
        float  tx = 0.0f;
        boolean isTx = false;
        int size = strokesArray.size();
        int fitCount = 0;

        for (int i = 0; i < size; i++) {
            HwStrokes strokes = strokesArray.get(i);
            float srcTop  = strokes.topLine();
            float srcBase = strokes.baseLine();
            matrix.setTranslate(0.0f, -srcTop);
            float ratio = (mTopLine - mBaseLine) / (srcTop - srcBase);
            matrix.postScale(ratio, ratio);
            matrix.postTranslate(0.0f, mTopLine);
            matrix.postTranslate(tx, 0.0f);
            strokes.transform(matrix);
            // With a positive maxWidth, the check starts once this set reaches right of x=0 or an
            // earlier item was checked. From then on, an item whose inner right edge passes
            // maxWidth ends the loop. With maxWidth 0 or less, every item is appended.
            if (maxWidth > 0) {
                if (isTx || (outerBounds().right > 0)) {
                    if (maxWidth < strokes.innerBounds().right) {
                        break;
                    }
                    isTx = true;
                }
            }
            addStrokes(strokes);
            fitCount++;
            tx = strokes.outerBounds().right;
        }
        return fitCount;
    }

    public List<PointF> points() {
        ArrayList<PointF> list = new ArrayList<PointF>();
        int size = mStrokes.size();
        for (int i = 0; i < size; i++) {
            list.addAll(mStrokes.get(i).points());
        }
        return list;
    }

    /**
     * Each target is matched to the first stroke that isEqual to it, and that stroke is replaced
     * by its shifted result; targets with no match are ignored. The caches are cleared even when
     * nothing moved.
     */
    public void shiftStrokes(float dx, List<HwStroke> targetStrokes) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(dx, 0.0f);

        int size = mStrokes.size();
        int targetSize = targetStrokes.size();
        for (int i = 0; i < targetSize; i++) {
            HwStroke target = targetStrokes.get(i);
            for (int j = 0; j < size; j++) {
                HwStroke stroke = mStrokes.get(j);
                if (stroke.isEqual(target)) {
                    mStrokes.set(j, stroke.transform(matrix));
                    break;
                }
            }
        }

        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    /**
     * Strokes whose horizontal center of gravity is at or right of x move right by width. The
     * caches are cleared only when something moved.
     */
    public void insertSpace(float x, float width) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(width, 0.0f);

        int size = mStrokes.size();
        boolean isTransform = false;
        for (int i = 0; i < size; i++) {
            HwStroke stroke = mStrokes.get(i);
            if (x <= stroke.xCenterOfGravity()) {
                mStrokes.set(i, stroke.transform(matrix));
                isTransform = true;
            }
        }

        if (isTransform) {
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag     = false;
            mInnerBoundsFlag     = false;
            mStrokeMap           = null;
        }
    }

    /**
     * Walks the list from the end so removals do not shift unvisited indices. With x=100 and
     * width=30, a stroke centered at 120 moves left by 30. One centered at 80, inside [70, 100),
     * is removed, and one centered at 60 is untouched.
     */
    public void deleteSpace(float x, float width) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-width, 0.0f);

        float x0 = x - width;
        int size = mStrokes.size();
        while (--size >= 0) {
            HwStroke stroke = mStrokes.get(size);
            float centerX = stroke.xCenterOfGravity();
            if (x <= centerX) {
                mStrokes.set(size, stroke.transform(matrix));
            }
            else if (x0 <= centerX) {
                mStrokes.remove(size);
            }
        }

        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    /**
     * Finds src with indexOf (equals, not isEqual) and puts dst in its place. Inserting from the
     * last element backwards at the same index keeps dst in its given order. Nothing changes if
     * src is absent.
     */
    public void replaceStroke(HwStroke src, HwStroke[] dst) {
        int idx = mStrokes.indexOf(src);
        if (idx >= 0) {
            mStrokes.remove(idx);
            int i = dst.length;
            while (--i >= 0) {
                mStrokes.add(idx, dst[i]);
            }
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag     = false;
            mInnerBoundsFlag     = false;
            mStrokeMap           = null;
        }
    }

    /**
     * Replaces src at the index found by indexOf; nothing changes if src is absent.
     */
    public void replaceStroke(HwStroke src, HwStroke dst) {
        int idx = mStrokes.indexOf(src);
        if (idx >= 0) {
            mStrokes.set(idx, dst);
            mCenterOfGravityFlag = false;
            mOuterBoundsFlag     = false;
            mInnerBoundsFlag     = false;
            mStrokeMap           = null;
        }
    }

    /**
     *  最小外接矩形を取得する
     *
     * @return    Bounds rectangle
     */
    public RectF innerBounds() {
        // The cached rectangle itself is returned, not a copy.
        if (!mInnerBoundsFlag) {
            calcInnerBounds();
        }
        return mInnerBounds;
    }

    /**
     * Starts from the first stroke's plain bounds, then unions each stroke's bounds widened by its
     * style's line width. The width is recomputed only when a stroke's style differs from the
     * previous one, so runs of same-style strokes reuse it. With no strokes the result is an empty
     * rectangle.
     */
    private void calcInnerBounds() {
        RectF rect = mInnerBounds;
        if (rect == null) {
            rect = new RectF();
        }
        else {
            rect.setEmpty();
        }

        int strokeCount = mStrokes.size();
        if (strokeCount > 0) {
            StrokeStyle style = null;
            float       lineWidth = 1.0f;

            rect.set(mStrokes.get(0).bounds());
            for (int i = 0; i < strokeCount; i++) {
                HwStroke     stroke = mStrokes.get(i);
                StrokeStyle  nextStyle = stroke.getStrokeStyle();
                if (!nextStyle.equals(style)) {
                    lineWidth = lineWidthOfStrokeStyle(nextStyle);
                    style = nextStyle;
                }

                stroke.boundsWithLineWidth(lineWidth, mWorkRect);
                rect.union(mWorkRect);
            }
        }

        mInnerBounds = rect;
        mInnerBoundsFlag = true;
    }

    /**
     * Return the minimum rectangle containing whole strokes with given line width.
     *
     * @param style  Stroke style instance used for calculate bounding boxes of strokes.
     * @param dst    If not null the result is set to dst and it is returned.
     * @return       Bounds rectangle
     */
    public RectF boundsWithStrokeStyle(StrokeStyle style, RectF dst) {
        // Unlike innerBounds, one line width from the given style is applied to every stroke
        // whatever its own style, and nothing is cached; with no strokes, dst stays empty.
        if (dst == null)
            dst = new RectF();
        else
            dst.setEmpty();

        ArrayList<HwStroke> strokes = mStrokes;

        float lineWidth = lineWidthOfStrokeStyle(style);

        int strokeCount = strokes.size();
        for (int i = 0; i < strokeCount; ++i) {
            HwStroke stroke = strokes.get(i);
            stroke.boundsWithLineWidth(lineWidth, mWorkRect);
            dst.union(mWorkRect);
        }

        return dst;
    }

    /**
     * 手書き文字書込範囲（外接矩形）を取得する
     *
     * @return           外接矩形
     */
    public RectF outerBounds() {
        // A set outer rectangle is returned as the stored object; otherwise a fresh copy of the
        // inner bounds is returned, so changing it leaves the cache alone.
        return mOuterBoundsFlag ? mOuterBounds : new RectF(innerBounds());
    }

    /**
     * Stores the rectangle without copying; transform later maps it in place, and any other stroke
     * mutation clears the flag.
     */
    public void setOuterBounds(RectF bounds) {
        mOuterBounds     = bounds;
        mOuterBoundsFlag = true;
    }

    /**
     * ストローク数を取得する
     *
     * @return ストローク数
     */
    public int strokeCount() {
        return mStrokes.size();
    }
    /**
     * 指定したインデックスのストロークを取得する
     *
     * @param index  インデックス
     * @return ストロークインスタンス
     */
    public HwStroke getStroke(int index) {
        return mStrokes.get(index);
    }

    /**
     * When two strokes share an order, the later one in the list wins; an unknown order yields
     * null.
     */
    public HwStroke getStrokeByStrokeOrder(long strokeOrder) {
        if (mStrokeMap == null) {
            int size = mStrokes.size();
            mStrokeMap = new HashMap<Long, HwStroke>(size);
            for (int i = 0; i < size; i++) {
                HwStroke stroke = mStrokes.get(i);
                mStrokeMap.put(stroke.strokeOrder(), stroke);
            }
        }

        return mStrokeMap.get(strokeOrder);
    }

    /**
     * Returns the live list; changes made through it do not reset the cached bounds or order map.
     */
    public List<HwStroke> getStrokes() {
        return mStrokes;
    }

    public void addStroke(HwStroke stroke) {
        mStrokes.add(stroke);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    /**
     * Appends the other set's stroke objects and ignores its guidelines; mergeStrokesArray
     * rescales sources before calling this.
     */
    public void addStrokes(HwStrokes strokes) {
        mStrokes.addAll(strokes.getStrokes());
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    public void setStrokes(List<HwStroke> strokes) {
        mStrokes.clear();
        mStrokes.addAll(strokes);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    /**
     * Because the comparison is strict, ties keep the first point found in stroke order; returns
     * null when there are no points.
     */
    public PointF getLeftMostPoint() {
        PointF leftMostPoint = null;
        float leftMostX = Float.MAX_VALUE;

        int strokeCount = mStrokes.size();
        for (int i = 0; i < strokeCount; ++i) {
            List<PointF> pointArray = mStrokes.get(i).points();
            int pointCount = pointArray.size();
            for (int j = 0; j < pointCount; ++j) {
                PointF point = pointArray.get(j);
                if (leftMostX > point.x) {
                    leftMostX = point.x;
                    leftMostPoint = point;
                }
            }
        }
        return leftMostPoint;
    }

    /**
     * Removes only the first stroke that isEqual to the argument and returns its former index, or
     * -1 if none matched.
     */
    public int removeStroke(HwStroke stroke) {
        int size = mStrokes.size();
        for (int i = 0; i < size; ++i) {
            if (mStrokes.get(i).isEqual(stroke)) {
                mStrokes.remove(i);
                mCenterOfGravityFlag = false;
                mOuterBoundsFlag     = false;
                mInnerBoundsFlag     = false;
                mStrokeMap           = null;
                return i;
            }
        }
        return -1;
    }

    /**
     * Same contract, but matches by stroke order.
     */
    public int removeStroke(long strokeOrder) {
        int size = mStrokes.size();
        for (int i = 0; i < size; i++) {
            if (mStrokes.get(i).strokeOrder() == strokeOrder) {
                mStrokes.remove(i);
                mCenterOfGravityFlag = false;
                mOuterBoundsFlag     = false;
                mInnerBoundsFlag     = false;
                mStrokeMap           = null;

                return i;
            }
        }

        return -1;
    }

    public void removeAllStrokes() {
        mStrokes.clear();
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;
    }

    public HwStroke removeLastStroke() {
        int size = mStrokes.size();
        if (size == 0) {
            return null;
        }
        HwStroke lastStroke = mStrokes.remove(size - 1);
        mCenterOfGravityFlag = false;
        mOuterBoundsFlag     = false;
        mInnerBoundsFlag     = false;
        mStrokeMap           = null;

        return lastStroke;
    }


    /**
     * 上下線の間の高さを取得する
     *
     * @return   高さ
     */
    public float lineHeight() {
        return mBaseLine - mTopLine;
    }


    /**
     * ストロークスタイルに応じた線幅を取得する（上下線による高さに依存）
     *
     * @param style ペンタイプと線幅タイプ・線幅比率により線幅を判定する
     * @return       線幅
     */
    public float lineWidthOfStrokeStyle(StrokeStyle style) {
        // Example: height 120 with PENTYPE_7NOTES1AGE and the bold type gives 120*0.065=7.8, and
        // any unlisted type uses the normal ratio. Other pens use
        // ratio*height/STANDARD_CHARACTER_HEIGHT, so 0.4 at height 120 gives 4.0. A zero or
        // inverted height yields 1.
        float height = lineHeight();
        if (height > 0) {
            if (style.getPenType() == StrokeConstants.PENTYPE_7NOTES1AGE) {
                int lineWidthType = style.getLineWidthType();
                float ratio =
                    lineWidthType == StrokeConstants.LINEWIDTHTYPE_SEMIBOLD ? mLineWidthRatioSemiBold : (
                     lineWidthType == StrokeConstants.LINEWIDTHTYPE_BOLD     ? mLineWidthRatioBold     : (
                      lineWidthType == StrokeConstants.LINEWIDTHTYPE_THIN     ? mLineWidthRatioThin      :
                       mLineWidthRatioNormal ));
                return height * ratio;
            }
            return (float) style.getLineWidthRatio() * height / StrokeConstants.STANDARD_CHARACTER_HEIGHT;
        }
        return 1.0f;
    }

    /**
     * All strokes share one immutable copy, so later edits to a mutable argument do not reach
     * them. Only the inner bounds are reset, since they depend on line width.
     */
    public void setStrokeStyle(StrokeStyle style) {
        style = style.cloneImmutable();
        for (HwStroke stroke : mStrokes) {
            stroke.setStrokeStyle(style);
        }
        mInnerBoundsFlag = false;
    }

    /**
     * Collects strokes whose horizontal center of gravity is at or right of x; a given dst is
     * cleared and reused.
     */
    public static Set<HwStroke> getRightStrokes(HwStrokes strokes, float x, Set<HwStroke> dst) {
        if (dst == null)
            dst = new HashSet<HwStroke>();
        else
            dst.clear();

        int count = strokes.strokeCount();
        for (int i = 0; i < count; i++) {
            HwStroke stroke = strokes.getStroke(i);
            if (stroke.xCenterOfGravity() >= x) {
                dst.add(stroke);
            }
        }
        return dst;
    }
}
