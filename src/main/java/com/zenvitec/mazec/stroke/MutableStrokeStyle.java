/*
 * Editable StrokeStyle whose setters write the inherited fields directly. cloneImmutable returns a
 * plain StrokeStyle built from the current values, the form HwStrokes.setStrokeStyle puts on
 * strokes.
 */
package com.zenvitec.mazec.stroke;

public class MutableStrokeStyle extends StrokeStyle {

    MutableStrokeStyle() {
    }

    MutableStrokeStyle(StrokeStyle style) {
        super(style);
    }

    @Override
    public StrokeStyle cloneImmutable() {
        return new StrokeStyle(this);
    }

    public void setPenType(int penType) {
        mPenType = penType;
    }

    public void setInk(StrokeInk ink) {
        mInk = ink;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setLineWidthRatio(double ratio) {
        mLineWidthRatio = ratio;
    }

    /**
     * Copies the array so later edits to the caller's array leave this style unchanged; null stays
     * null.
     */
    public void setLineDash(double [] lineDash) {
        mLineDash = (lineDash != null) ? lineDash.clone() : null;
    }

    public void setLineWidthType(int widthType) {
        mLineWidthType = widthType;
    }

    public void setCalliAngle(double angle) {
        mCalliAngle = angle;
    }

    public void setCalliRate(double rate) {
        mCalliRate = rate;
    }

    public void setCalliPaintType(int paintType) {
        mCalliPaintType = paintType;
    }
}
