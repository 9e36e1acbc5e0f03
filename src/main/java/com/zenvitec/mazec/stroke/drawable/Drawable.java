package com.zenvitec.mazec.stroke.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;

/**
 * A drawn form of a stroke.
 */
public interface Drawable extends Cloneable {
	void draw(Canvas canvas, StrokeStyle style, StrokeStyleResolver resolver, boolean preview);

	/**
	 * @return a transformed copy
	 */
	Drawable transform(Matrix matrix);

	void getBounds(RectF rectf);

	Drawable clone();
}
