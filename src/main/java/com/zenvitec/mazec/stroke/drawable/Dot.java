/*
 * Draws a single point as a Drawable. draw takes the color and width from the StrokeStyleResolver,
 * and transform and clone return new Dot instances, so the original coordinates never change.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

/**
 * 1点を表すプロット描画を表現するクラス
 *
 */
public class Dot implements Drawable
{
	private Paint mPaint;
	private float  mX;
	private float  mY;

	public Dot() {
		// With no argument both coordinates are NaN, and no method here changes them afterward.
		mX = mY = Float.NaN;
		initPaint();
	}

	public Dot(float x, float y) {
		initPaint();
		this.mX = x;
		this.mY = y;
	}

	public Dot(PointF p) {
		this(p.x, p.y);
	}

	private void initPaint() {
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setStrokeJoin(Paint.Join.ROUND);
		this.mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean preview) {
		int color = strokeStyleResolver.getLineColor(style, preview);
		this.mPaint.setColor(color);
		float width = strokeStyleResolver.getAbsoluteLineWidth(style);
		this.mPaint.setStrokeWidth(width);
		// Because initPaint sets a round cap, the point renders as a dot whose diameter equals the
		// resolved line width.
		canvas.drawPoint(this.mX, this.mY, this.mPaint);
	}

	public Drawable transform(Matrix matrix) {
		float[] a = new float[] { this.mX, this.mY };
		matrix.mapPoints(a);
		return new Dot(a[0], a[1]);
	}

	@Override
	public void getBounds(RectF rectf) {
		// The bounds collapse to a zero-area rectangle at the point, and the line width is not
		// added.
		rectf.set(this.mX, this.mY, this.mX, this.mY);
	}

	@Override
	public Drawable clone() {
		return new Dot(mX, mY);
	}
}
