/*
 * Declares the callbacks a listener gets from MazecIms; each one names the MazecIms that fired it
 * except onEvent, which carries only a code and a data object.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * Events that MazecIms fires to its listeners. {@link MazecEventAdapter} implements every one as a
 * no-op.
 */
public interface MazecEventListener {
	void onStrokeUpdated(MazecIms mazecIms, List<HwStroke> addedStrokes, List<HwStroke> deletedStrokes);

	void onRecognitionResultUpdated(MazecIms mazecIms, HwRecognitionResult result);

	void onConvertResultUpdated(MazecIms mazecIms, ConvertResult result);

	void onContentsCleared(MazecIms mazecIms);

	void onLanguageChanged(MazecIms mazecIms, String language, boolean substitute);

	void onBackgroundColorChanged(MazecIms mazecIms, int color);

	void onInputLineColorChanged(MazecIms mazecIms, int color);

	void onInputLineWidthTypeChanged(MazecIms mazecIms, int widthType);

	void onFilterChanged(MazecIms mazecIms, int filter);

	/**
	 * The type of data depends on what, and no other callback here takes an untyped payload.
	 */
	void onEvent(int what, Object data);
}
