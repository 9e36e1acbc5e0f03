/*
 * Chains two samplers. Every raw touch goes to the head sampler, each point the head newly appends
 * is fed as a touch into the tail sampler, and the tail's output is the result.
 */
package com.zenvitec.mazec.stroke;

import java.util.List;

public class StrokePointSamplerCombine implements StrokePointSampler {
	private StrokePointSampler mHeadSampler;
	private StrokePointSampler mTailSampler;
	/**
	 * Counts raw touches since reset; it is used only to detect a one-touch stroke.
	 */
	private int mPointCount = 0; 
	public StrokePointSamplerCombine(StrokePointSampler headSampler, StrokePointSampler tailSampler) {
		mHeadSampler = headSampler;
		mTailSampler = tailSampler;
	}
	@Override
	public void reset() {
		mHeadSampler.reset();
		mTailSampler.reset();
		mPointCount = 0;
	}
	@Override
	public void addPoint(StrokeTouch touch) {
		mPointCount++;
		// Relies on the head's list only growing during a stroke: indexes from the old size up to
		// the new size are the freshly emitted samples, so a size change from 3 to 5 forwards
		// indexes 3 and 4.
		int oldSamplesSize = mHeadSampler.getSamplingPoints().size();
		mHeadSampler.addPoint(touch);
		int newSamplesSize = mHeadSampler.getSamplingPoints().size();
		if(oldSamplesSize != newSamplesSize) {
			List<StrokeTouch> head = mHeadSampler.getSamplingPoints();
			for(int newIndex = oldSamplesSize; newIndex < newSamplesSize; newIndex++) {
				mTailSampler.addPoint(head.get(newIndex));
			}
		}
	}

	@Override
	public void endStroke() {
		int oldSamplesSize = mHeadSampler.getSamplingPoints().size();
		// With one raw touch and one head sample, a second touch 1.0 further in x and y and 1
		// later in time is added, so both samplers get a two-point stroke.
		if(oldSamplesSize == 1 && mPointCount == 1) {
			// 点が1つのみの場合は、少しずらして同じ座標× ペンヘッド、ペンテール組みで描画できるようにする	
			List<StrokeTouch> head = mHeadSampler.getSamplingPoints();
			StrokeTouch singleStrokeTouch = head.get(0);
			StrokeTouch singleOffestTouch = new StrokeTouch(singleStrokeTouch.x + 1.0f, singleStrokeTouch.y + 1.0f, singleStrokeTouch.time + 1);
			mHeadSampler.addPoint(singleOffestTouch);
		}
		mHeadSampler.endStroke();
		int newSamplesSize = mHeadSampler.getSamplingPoints().size();
		if(oldSamplesSize != newSamplesSize) {
			List<StrokeTouch> head = mHeadSampler.getSamplingPoints();
			for(int newIndex = oldSamplesSize; newIndex < newSamplesSize; newIndex++) {
				mTailSampler.addPoint(head.get(newIndex));
			}
		}
		// The tail is ended only after it has received the head's final samples.
		mTailSampler.endStroke();
	}
	@Override
	public List<StrokeTouch> getSamplingPoints() {
		return mTailSampler.getSamplingPoints();
	}
}
