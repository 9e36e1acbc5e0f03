package com.zenvitec.mazec.stroke;

import java.util.List;

/**
 * Picks the points of a stroke that its drawer uses. The list of sampling points only grows while
 * a stroke is written.
 */
public interface StrokePointSampler {
	void reset();

	void addPoint(StrokeTouch touch);

	void endStroke();

	List<StrokeTouch> getSamplingPoints();
}
