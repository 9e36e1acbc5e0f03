/*
 * Declares one callback per RecognitionUserDictionary request, and each passes the dictionary that
 * sent it.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;

import java.util.List;

/**
 * Receives the results of RecognitionUserDictionary's requests, on its handler's thread.
 */
public interface RecognizerUserDictionaryResultReceiver {
	void clearImplicitLearnCharsResult(RecognitionUserDictionary sender, int result);

	void getLearnCharNumberResult(RecognitionUserDictionary sender, int ret, int learnWordNum, int learnPatternNum, int learnNeighborCharNum);

	void learnCharResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info);

	/**
	 * The list activity answers this callback by reading the entries again rather than editing its
	 * own list.
	 */
	void deleteLearnedEntryResult(RecognitionUserDictionary sender, HwRecognitionLearningInfo info);

	void getLearnedEntriesResult(RecognitionUserDictionary sender, List<HwRecognitionLearningInfo> entries);
}
