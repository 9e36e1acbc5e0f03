/*
 * Empty implementation of the event listener, so a subclass can override only the callbacks it
 * cares about. Each callback here ignores its arguments and returns without doing anything, so any
 * event a subclass does not override is simply dropped.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * {@link com.zenvitec.mazec.MazecEventListener MazecEventListener}のアダプタクラス。<br>
 * <br>
 * 必要なイベントメソッドのみオーバーライドして利用する。
 */
public class MazecEventAdapter implements MazecEventListener {

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// イベントメソッド MazecEventListenerの実装(デフォルト実装)
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStrokeUpdated(MazecIms mazecIms, List<HwStroke> addedStrokes, List<HwStroke> deletedStrokes) {

	}

	@Override
	public void onRecognitionResultUpdated(MazecIms mazecIms, HwRecognitionResult result) {

	}

	@Override
	public void onConvertResultUpdated(MazecIms mazecIms, ConvertResult result) {
	}

	@Override
	public void onContentsCleared(MazecIms mazecIms) {

	}

	@Override
	public void onLanguageChanged(MazecIms mazecIms, String language,
			boolean substitute) {

	}

	@Override
	public void onBackgroundColorChanged(MazecIms mazecIms, int color) {

	}

	@Override
	public void onInputLineColorChanged(MazecIms mazecIms, int color) {

	}

	@Override
	public void onInputLineWidthTypeChanged(MazecIms mazecIms, int widthType) {

	}

	@Override
	public void onFilterChanged(MazecIms mazecIms, int filter) {

	}

	/**
	 * Receives events identified only by an int code and an untyped payload; the default ignores
	 * both, so a subclass that needs them must check the code and cast the data itself.
	 */
	@Override
	public void onEvent(int what, Object data) {

	}

}
