/*
 * Holds a list of Paths drawn as filled shapes in one color, each with an optional gradient shader
 * from the StrokeStyleResolver. transform maps every path into new Path objects. clone copies only
 * the list, so the clone shares Path objects with the original but can gain or lose entries on its
 * own. getBounds returns the union of all path bounds.
 */
package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

import java.util.ArrayList;
import java.util.List;

public class PathShapes implements Drawable
{
	private Paint mPaint;
	private List<Path> mShapes;

	public PathShapes() {
		initPaint();
		this.mShapes = new ArrayList<Path>();
	}

	public PathShapes(List<Path> shapes) {
		initPaint();
		// The list is kept by reference, so addShape also changes the caller's list.
		this.mShapes = shapes;
	}

	private void initPaint() {
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setStyle(Paint.Style.FILL);
		this.mPaint.setStrokeJoin(Paint.Join.ROUND);
		this.mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver strokeStyleResolver, boolean preview) {
		// A null list can only come from the list constructor, and in that case nothing is drawn.
		if (this.mShapes == null)
			return;

		int color = strokeStyleResolver.getLineColor(style, preview);
		this.mPaint.setColor(color);
		this.mPaint.setShader((Shader)null);

		for (Path path : this.mShapes) {
			Shader shader = strokeStyleResolver.getGradient(style, path);
			// The shader is set or cleared for every path so that one path's gradient does not
			// carry over to the next.
			if (shader != null)
				this.mPaint.setShader(shader);
			else
				this.mPaint.setShader((Shader)null);
			canvas.drawPath(path, this.mPaint);
		}
	}

	public Drawable transform(Matrix matrix) {
		List<Path> newShapes = new ArrayList<Path>();

		for (Path path : this.mShapes) {
			Path newPath = new Path();
			path.transform(matrix, newPath);
			newShapes.add(newPath);
		}

		return new PathShapes(newShapes);
	}

	@Override
	public Drawable clone() {
		PathShapes ret = new PathShapes();
		ret.mShapes = new ArrayList<Path>(this.mShapes);
		return ret;
	}

	public void addShape(Path path) {
		this.mShapes.add(path);
	}

	@Override
	public void getBounds(RectF rectf) {
		// Starting from empty lets union adopt the first path's bounds; with no paths the result
		// stays empty.
		rectf.setEmpty();

		for (Path path : this.mShapes) {
    		RectF r = new RectF();
    		path.computeBounds(r, false);
    		rectf.union(r);
    	}
	}

	public boolean isEmpty() {
		if (this.mShapes == null || this.mShapes.size() == 0)
			return true;
		return false;
	}
}
