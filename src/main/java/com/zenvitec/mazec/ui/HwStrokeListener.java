/*
 * Twelve callbacks that a listener receives as strokes are prepared, started, drawn, canceled or
 * ended, as stroke lists, reference strokes and positions change, and as recognition, conversion
 * and guideline results are refreshed. A listener that needs only a few of them can extend
 * HwStrokeAdapter and override just those.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * Notifications of the stroke models; {@link HwStrokeAdapter} implements every one as a no-op.
 */
public interface HwStrokeListener {
	void notifyStrokePrepared();

	void notifyStrokeStarted();

	void notifyDrawed(float start, float end);

	void notifyStroking(RectF dirtyrect);

	void notifyStrokeCanceled(HwStroke stroke);

	void notifyStrokeEnded(HwStroke stroke, RectF dirtyrect);

	void notifyStrokeUpdated(List<HwStroke> hwstrokes, List<HwStroke> dirty);

	void notifyRefStrokeUpdated(boolean cleared);

	void notifyStrokeShifted(float cursorx, float compx, HwStrokes hwstrokes);

	void notifyHwrResultUpdated();

	void notifyCnvResultUpdated();

	void notifyGuidelineUpdated();
}
