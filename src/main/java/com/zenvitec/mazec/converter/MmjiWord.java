package com.zenvitec.mazec.converter;

/**
 * One word of the converter: a candidate, its reading, the parts of speech it joins with on
 * either side, and its word type.
 * <p>
 * Word types: 0 a conversion candidate, 1 the input text itself, 5 a correction candidate.
 * </p>
 */
public class MmjiWord {

	/** 変換候補 */
	static final int TYPE_NORMAL = 0;
	/** 入力文字列そのもの */
	static final int TYPE_INPUT = 1;

	private final String mCandidate;
	private final String mReading;
	private final int mPOSLeft;
	private final int mPOSRight;
	private final int mWordType;

	public MmjiWord(String candidate, String reading) {
		this(candidate, reading, 0, 0);
	}

	public MmjiWord(String candidate, String reading, int posLeft, int posRight) {
		this(candidate, reading, posLeft, posRight, TYPE_NORMAL);
	}

	MmjiWord(String candidate, String reading, int posLeft, int posRight, int wordType) {
		mCandidate = candidate;
		mReading = reading;
		mPOSLeft = posLeft;
		mPOSRight = posRight;
		mWordType = wordType;
	}

	public String getCandidate() {
		return mCandidate;
	}

	public String getReading() {
		return mReading;
	}

	public int getPOSLeft() {
		return mPOSLeft;
	}

	public int getPOSRight() {
		return mPOSRight;
	}

	public int getWordType() {
		return mWordType;
	}
}
