/*
 * Draws one android.graphics.Path as a round-joined, round-capped stroke whose color and width
 * come from the StrokeStyleResolver on each draw call. transform and clone build new PathCurve
 * objects holding new Path copies.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

public class PathCurve implements Drawable
{
	private Path mPath;
	private Paint mPaint;

	public PathCurve() {
		mPath = null;
		initPaint();
		mPath = new Path();
	}

	public PathCurve(Path path) {
		initPaint();
		// The Path is kept by reference, so the caller's later edits to it change what this object
		// draws; set behaves the same way.
		this.mPath = path;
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
		mPaint.setColor(color);
		float lineWidth = strokeStyleResolver.getAbsoluteLineWidth(style);
		mPaint.setStrokeWidth(lineWidth);
		canvas.drawPath(this.mPath, mPaint);
	}

	public Drawable transform(Matrix matrix) {
		Path newPath = new Path();
		this.mPath.transform(matrix, newPath);
		return new PathCurve(newPath);
	}

	@Override
	public Drawable clone() {
		PathCurve ret = new PathCurve();
		// The empty Path made by the default constructor is replaced with a copy, so the clone and
		// the original can be edited separately.
		ret.mPath = new Path(this.mPath);
		return ret;
	}

    public void set(Path path) {
		this.mPath = path;
	}

	@Override
	public void getBounds(RectF rectf) {
		this.mPath.computeBounds(rectf, false);
	}
}
