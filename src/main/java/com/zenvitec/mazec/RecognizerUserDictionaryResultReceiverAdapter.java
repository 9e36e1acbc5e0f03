/*
 * The two user dictionary activities subclass it anonymously, overriding learnCharResult, or
 * getLearnedEntriesResult and deleteLearnedEntryResult; the other results reach these empty bodies
 * and are dropped.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;

import java.util.List;

/**
 * {@link RecognizerUserDictionaryResultReceiver}のアダプタクラス。必要な結果メソッドのみオーバーライドして利用する。
 */
public class RecognizerUserDictionaryResultReceiverAdapter implements RecognizerUserDictionaryResultReceiver {
	/**
	 * Ignored unless overridden, and neither activity here overrides it.
	 */
	@Override
	public void clearImplicitLearnCharsResult(RecognitionUserDictionary sender, int result) {
	}

	@Override
	public void getLearnCharNumberResult(RecognitionUserDictionary sender, int ret, int learnWordNum, int learnPatternNum, int learnNeighborCharNum) {
	}

	@Override
	public void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info) {
	}

	@Override
	public void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info) {
	}

	@Override
	public void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> entries) {
	}
}
