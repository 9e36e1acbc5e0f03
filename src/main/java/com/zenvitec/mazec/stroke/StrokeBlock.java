/*
 * Holds a segment's inner and outer bounds and its stroke orders, as returned by the segmentation
 * calls in HwStrokes or built there as the whole-set fallback.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.RectF;

/**
 * ストローク・ブロック(外接矩形とストローク順序番号を保持しているクラス)
 */
public class StrokeBlock {
    public RectF  innerBounds  = null;
    public RectF  outerBounds  = null;
    public long[]  strokeOrders = null;

    public StrokeBlock(float innerX1, float innerY1, float innerX2, float innerY2,
            float outerX1, float outerY1, float outerX2, float outerY2, long[] orders) {
        innerBounds  = new RectF(innerX1, innerY1, innerX2, innerY2);
        outerBounds  = new RectF(outerX1, outerY1, outerX2, outerY2);
        // The orders array is copied, so the caller may reuse its own array.
        strokeOrders = new long[orders.length];
        System.arraycopy(orders, 0, strokeOrders, 0, orders.length);
    }
}
