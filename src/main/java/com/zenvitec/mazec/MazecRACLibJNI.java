/*
 * Declares the static native entry points for handwriting recognition, stroke grouping and
 * character learning, backed by four native libraries loaded when the class initializes. Callers
 * get long handles from createRecognizer, createContext and the recognize overloads and pass them
 * back as the first argument of the other methods. destroyRecognizer, destroyContext,
 * HwRecognitionResult_destroy and destroyRecognitionLearningInfo take those handles back. Stroke
 * input travels as flat x and y coordinate arrays plus a per-stroke size array and a count, not as
 * objects. Results come back either as handles read through the HwRecognitionResult_ methods, or
 * as HwCandidates, StrokeBlock and HwRecognitionLearningInfo objects built on the native side.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.StrokeBlock;

public class MazecRACLibJNI {

	static {
		// Each loadLibrary throws UnsatisfiedLinkError when its library can't be found, which
		// fails class initialization and leaves every native method here unusable; the four are
		// loaded in this fixed order before any native call can run.
		System.loadLibrary("MyScriptEngine");
		System.loadLibrary("MyScriptText");
		System.loadLibrary("MazecRecognizer");
		System.loadLibrary("mazecRACLib");
	}

	/*/////////////////////////////////////////////////////////////*
	 * Constructor
	 */
	public MazecRACLibJNI() {}

	/*/////////////////////////////////////////////////////////////*
	 * Method
	 */
	public static native void setIMResourceDirectory(String path);
	public static native String getVersion(long recognizer);
	public static native long createRecognizer(int recognizerMode, String languageCode);
	public static native void destroyRecognizer(long recognizer);

	public static native long createContext(long recognizer);
	/**
	 * Takes the recognizer handle alongside the context handle that createContext produced from
	 * it.
	 */
	public static native void destroyContext(long recognizer, long context);
	public static native void setGuidelines(long context, float top, float midTop, float midBottom, float bottom);
	public static native void setWordspacingCoef(long context, float fWsCoef);

	public static native void clearStrokes(long contextHandle);
	public static native void clearHwSelection(long contextHandle);
	public static native void setHwCandidateSelection(long contextHandle,
		long[] blocks, int blockIndex, String candidate, int candidateIndex);
	public static native void setHwBlockSelection(long contextHandle, long[] blocks, int[] selectedFlags, int width);

	public static native void setFilter(long context, int filter);
	public static native int getRecognitionLearningLimit(String langCode, int learntype);
	public static native void setRecognitionLearningLimit(String langCode, int learntype, int limit);

	/**
	 * This overload splits stroke times into whole seconds (long) and milliseconds (float), and
	 * takes four recovery guide sizes, a candidate cap and per-character point arrays; it returns
	 * a result handle.
	 */
	public static native long recognize(long recognizer, float[] penPosX, float[] penPosY, int[] penPosCount,
		long[] penTimeSec, float[] penTimeMsec, int penCount, float recoverySizeTop, float recoverySizeMidTop,
		float recoverySizeMidBottom, float recoverySizeBottom, int maxCandidateCount,
		float[] fCharPointX, float[] fCharPointY, long context);
	/**
	 * This overload takes stroke ids and one float time per entry instead of split times, and adds
	 * a word-spacing coefficient to the guide sizes.
	 */
	public static native long recognize(long recognizerHandle, float[] xCoords, float[] yCoords, int[] strokeSizes, long[] strokeIds, float[] times, int count,
		float recoverySizeTop, float recoverySizeMidTop, float recoverySizeMidBottom, float recoverySizeBottom, float spacingCoef,
		int maxCandidateCount, float[] charPointX, float[] charPointY, long contextHandle);

	/**
	 * Returns stroke blocks computed from the strokes alone, with no recognizer or context handle;
	 * getCharStrokeBlocks does the same from the id and time stroke format.
	 */
	public static native StrokeBlock[] getWordStrokeBlocks(float[] penPosX, float[] penPosY, int[] penPosCount, long[] penTimeSec, float[] penTimeMsec,
		int penCount, float recoverySizeTop, float recoverySizeMidTop, float recoverySizeMidBottom);
	public static native StrokeBlock[] getCharStrokeBlocks(float[] xCoords, float[] yCoords, int[] strokeSizes, long[] strokeIds, float[] times, int count, float recoverySizeTop, float recoverySizeMidTop);
	/**
	 * Shortest overload: only strokes and the context, with no guide sizes or candidate cap.
	 */
	public static native long recognize(long recognizerHandle, float[] xCoords, float[] yCoords, int[] strokeSizes, long[] strokeIds, float[] times, int count, long contextHandle);
	/**
	 * Each HwRecognitionResult_ method takes a long result handle of the kind the recognize
	 * overloads return.
	 */
	public static native void HwRecognitionResult_destroy(long resultHandle);
	public static native int HwRecognitionResult_getCandidatesCount(long resultHandle);
	public static native HwCandidates HwRecognitionResult_getCandidatesAt(long resultHandle, int index);

	public static native StrokeBlock[] HwRecognitionResult_getStrokeBlocks(long resultHandle);
	public static native int HwRecognitionResult_getAltBlocksCount(long resultHandle, int index, int cur);
	public static native HwCandidates[] HwRecognitionResult_getAltBlocks(long resultHandle, int index);
	public static native String HwRecognitionResult_getTopCandidateString(long resultHandle, String space);
	public static native boolean HwRecognitionResult_selectCandidate(long resultHandle, int selectId, String string, int compstart);
	public static native boolean HwRecognitionResult_setActive(long resultHandle, long[] pArray_rb, int[] nArray, int nSize);

	public static native int recognizer_getLearingCount(long recognizerHandle, int type);
	public static native HwRecognitionLearningInfo recognizer_getLearnedEntry(long recognizerHandle, int type, int index);
	public static native HwRecognitionLearningInfo recognizer_learnCharacter(long recognizerHandle, String language, float[] xCoords, float[] yCoords, int[] strokeSizes, float boxWidth, float boxHeight, String char_cand, int type);
	public static native HwRecognitionLearningInfo[] recognizer_learnSelectedRecogCand(long recognizerHandle, long resultHandle, String language);
	public static native int recognizer_deleteLearnedEntry(long recognizerHandle, HwRecognitionLearningInfo learningInfo);
	public static native int recognizer_resetLearning(long recognizerHandle, int type);

	public static native int[] categoryForText(String text, String language, int flags);
	public static native void recognizer_setLearningDictinaryPath(long recognizerHandle, int type, String dir);

	public static native void destroyRecognitionLearningInfo(long learningInfoHandle);
}
