/*
 * Base for renderers that turn an HwStroke into a Drawable and paint it on a Canvas. Subclasses
 * build drawables in drawableForStroke and take live input through addPoint, endStroke and
 * cancelStroke. The style-only draw path caches each stroke's drawable until clearPathCache, while
 * the matrix path builds one on every call.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.drawable.Drawable;

import java.util.HashMap;

/**
 * A class that draws strokes (HwStroke) to Canvas.
 */
public abstract class StrokeDrawer {

    protected HwStroke mHwStroke = null;
    /**
     * Keyed by stroke object; entries stay until clearPathCache is called.
     */
    protected HashMap<HwStroke, Drawable> mStrokeDrawableMap = new HashMap<HwStroke, Drawable>();
    protected StrokeStyleResolver mStyleResolver = null;

    public void attachHwStroke(HwStroke stroke) {
        mHwStroke = stroke;
    }

    public void setStrokeStyleResolver(StrokeStyleResolver resolver) {
        mStyleResolver = resolver;
    }

    /**
     * Return true if the drawer can be drawn with providing style.
     */
    public abstract boolean canDraw(StrokeStyle style);

    public void clearPathCache() {
        mStrokeDrawableMap.clear();
    }
    public abstract RectF addPoint(StrokeTouch touchSample);
    public abstract Drawable getCurrentDrawable();
    public abstract RectF endStroke();
    public abstract void cancelStroke();

    public void draw(Canvas canvas, HwStroke stroke) {
        draw(canvas, stroke.getStrokeStyle(), stroke);
    }

    public void draw(Canvas canvas, Matrix matrix, HwStroke stroke) {
        draw(canvas, stroke.getStrokeStyle(), matrix, stroke);
    }

    public void draw(Canvas canvas, StrokeStyle style, HwStroke stroke) {
        Drawable strokeDrawable = mStrokeDrawableMap.get(stroke);

        if (strokeDrawable == null) {
            strokeDrawable = drawableForStroke(stroke);
            // A stroke with no drawable is skipped and not cached, so the lookup is retried on the
            // next call.
            if (strokeDrawable == null) {
                return;
            }
            mStrokeDrawableMap.put(stroke, strokeDrawable);
        }
        strokeDrawable.draw(canvas, style, mStyleResolver, false);
    }

    public void draw(Canvas canvas, StrokeStyle style, Matrix matrix, HwStroke stroke) {
        // Bypasses the cache; with a matrix, the drawable returned by transform is drawn in place
        // of the original.
        Drawable strokeDrawable = drawableForStroke(stroke);
        if (strokeDrawable == null) {
            return;
        }

        if (matrix == null) {
            strokeDrawable.draw(canvas, style, mStyleResolver, false);
        } else {
            Drawable mat = strokeDrawable.transform(matrix);
            mat.draw(canvas, style, mStyleResolver, false);
        }
    }

    public abstract Drawable drawableForStroke(HwStroke stroke);
}
