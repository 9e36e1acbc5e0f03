/*
 * Gives every HwStrokeListener callback overridden here an empty body, so a listener can extend it
 * and override only the notifications it handles.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * Each method returns at once with no side effects, so any callback left alone is simply ignored.
 */
public class HwStrokeAdapter implements HwStrokeListener
{
	@Override
	public void notifyStrokePrepared() {
	}

	@Override
	public void notifyStrokeStarted() {
	}

	@Override
	public void notifyDrawed(float start, float end) {
	}

	@Override
	public void notifyStroking(RectF dirtyrect) {
	}

	@Override
	public void notifyStrokeCanceled(HwStroke stroke) {
	}

	@Override
	public void notifyStrokeEnded(HwStroke stroke, RectF dirtyrect) {
	}

	@Override
	public void notifyStrokeUpdated(List<HwStroke> hwstrokes, List<HwStroke> dirty) {
	}

	@Override
	public void notifyRefStrokeUpdated(boolean cleared) {
	}

	@Override
	public void notifyStrokeShifted(float cursorx, float compx, HwStrokes hwstrokes) {
	}

	@Override
	public void notifyHwrResultUpdated() {
	}

	@Override
	public void notifyCnvResultUpdated() {
	}

	@Override
	public void notifyGuidelineUpdated() {
	}
}
