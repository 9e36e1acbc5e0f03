package com.zenvitec.mazec.stroke;

import android.graphics.Path;
import android.graphics.Shader;

/**
 * Resolves a stroke style into the width, colour and gradient of the view that draws it.
 */
public interface StrokeStyleResolver {
	float getAbsoluteLineWidth(StrokeStyle style);

	int getLineColor(StrokeStyle style, boolean visualMode);

	Shader getGradient(StrokeStyle style, Path strokePath);
}
