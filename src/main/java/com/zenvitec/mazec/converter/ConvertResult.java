package com.zenvitec.mazec.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * The candidates found for one input, in five groups that getCandidates joins in the order the
 * caller asks for:
 * <ul>
 * <li>0: the input itself (word type 1), or for a conversion the words read as the input</li>
 * <li>1: user and learned words whose reading starts with the input</li>
 * <li>2: the recognizer's other candidates for the whole string</li>
 * <li>3: words learned after the word committed last</li>
 * <li>4: additional candidates; for a conversion the input itself</li>
 * </ul>
 */
public class ConvertResult {

	static final int GROUP_COUNT = 5;
	static final int GROUP_INPUT = 0;
	static final int GROUP_PREDICTION = 1;
	static final int GROUP_RECOGNITION = 2;
	static final int GROUP_NEXT_WORD = 3;
	static final int GROUP_ADDITIONAL = 4;

	private final String mInput;
	private final List<List<MmjiWord>> mGroups = new ArrayList<List<MmjiWord>>(GROUP_COUNT);

	ConvertResult(String input) {
		mInput = input;
		for (int i = 0; i < GROUP_COUNT; i++) {
			mGroups.add(new ArrayList<MmjiWord>());
		}
	}

	void add(int group, MmjiWord word) {
		mGroups.get(group).add(word);
	}

	/**
	 * The groups in the given order joined into a new list, so a caller may keep it after this
	 * result is replaced.
	 */
	public List<MmjiWord> getCandidates(int[] groupOrder) {
		List<MmjiWord> candidates = new ArrayList<MmjiWord>();
		for (int group : groupOrder) {
			candidates.addAll(mGroups.get(group));
		}
		return candidates;
	}

	public String getInput() {
		return mInput;
	}

	public void addAditionalCandidate(MmjiWord word) {
		add(GROUP_ADDITIONAL, word);
	}

	/**
	 * Holds no native memory; the candidates stay readable for panels that still show them.
	 */
	public void destroy() {
	}
}
