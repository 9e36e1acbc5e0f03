package com.zenvitec.mazec;

import java.util.ArrayList;
import java.util.List;

/**
 * The text being composed on the keyboard, in two layers with a cursor each: layer 0 holds the
 * keys typed, one segment per key, and layer 1 the text they were converted to, one segment per
 * character. Deleting text of layer 1 deletes the keys of layer 0 that produced it.
 */
public class ComposingText {

	private final List<List<StrSegment>> mLayers = new ArrayList<List<StrSegment>>();
	private final int[] mCursor = new int[2];

	public ComposingText() {
		mLayers.add(new ArrayList<StrSegment>());
		mLayers.add(new ArrayList<StrSegment>());
	}

	public int size(int layer) {
		return mLayers.get(layer).size();
	}

	public void clear() {
		for (int i = 0; i < mCursor.length; i++) {
			mLayers.get(i).clear();
			mCursor[i] = 0;
		}
	}

	public int getCursor(int layer) {
		return mCursor[layer];
	}

	/**
	 * The position is kept within 0..size. Moving the cursor of layer 1 moves that of layer 0 to
	 * the keys before it.
	 */
	public void setCursor(int layer, int pos) {
		mCursor[layer] = Math.max(0, Math.min(pos, size(layer)));
		if (layer == 1) {
			mCursor[0] = keysBefore(mCursor[1]);
		}
	}

	/**
	 * @return false, leaving the cursor, if it would leave 0..size
	 */
	public boolean moveCursor(int layer, int diff) {
		int pos = mCursor[layer] + diff;
		if (pos < 0 || size(layer) < pos) {
			return false;
		}
		setCursor(layer, pos);
		return true;
	}

	/**
	 * Inserts the segment at the cursor of layer1 and, up to layer2, at the cursors of the layers
	 * above it, each cursor then following it.
	 */
	public void insertStrSegment(int layer1, int layer2, StrSegment seg) {
		int key = keysBefore(mCursor[1]);
		if (layer1 == 0) {
			mLayers.get(0).add(key, new StrSegment(seg.string, key, key));
			mCursor[0] = key + 1;
			for (StrSegment s : mLayers.get(1)) {
				if (s.from >= key) {
					s.from++;
					s.to++;
				}
			}
		}
		if (layer2 == 1) {
			if (layer1 == 0) {
				mLayers.get(1).add(mCursor[1], new StrSegment(seg.string, key, key));
			} else {
				mLayers.get(1).add(mCursor[1], new StrSegment(seg.string, key, key - 1));
			}
			mCursor[1]++;
		}
	}

	/**
	 * Deletes the segment after the cursor (forward) or before it.
	 * @return false if there is none
	 */
	public boolean delete(int layer, boolean forward) {
		int pos = forward ? mCursor[layer] : mCursor[layer] - 1;
		if (pos < 0 || size(layer) <= pos) {
			return false;
		}
		deleteStrSegment(layer, pos, pos);
		return true;
	}

	/**
	 * Deletes the segments from..to (inclusive); a cursor after them moves back with the text.
	 */
	public void deleteStrSegment(int layer, int from, int to) {
		int count = to - from + 1;
		if (layer == 1) {
			List<StrSegment> segs = mLayers.get(1);
			int keyFrom = keysBefore(from);
			int keyCount = keysBefore(to + 1) - keyFrom;
			segs.subList(from, to + 1).clear();
			mLayers.get(0).subList(keyFrom, keyFrom + keyCount).clear();
			for (StrSegment s : segs.subList(from, segs.size())) {
				s.from -= keyCount;
				s.to -= keyCount;
			}
		} else {
			mLayers.get(0).subList(from, to + 1).clear();
		}
		if (mCursor[layer] > to) {
			mCursor[layer] -= count;
		} else if (mCursor[layer] > from) {
			mCursor[layer] = from;
		}
		if (layer == 1) {
			mCursor[0] = keysBefore(mCursor[1]);
		}
	}

	/**
	 * Replaces the segments from..to (inclusive) of layer 1 with one segment per character of
	 * text; the first covers their keys. A cursor after them stays after the new text.
	 */
	public void replaceStrSegment(int from, int to, String text) {
		List<StrSegment> segs = mLayers.get(1);
		int keyFrom = keysBefore(from);
		int keyTo = keysBefore(to + 1) - 1;
		segs.subList(from, to + 1).clear();
		for (int i = 0; i < text.length(); i++) {
			String ch = text.substring(i, i + 1);
			segs.add(from + i, (i == 0) ? new StrSegment(ch, keyFrom, keyTo) : new StrSegment(ch, keyTo + 1, keyTo));
		}
		if (mCursor[1] > to) {
			mCursor[1] += text.length() - (to - from + 1);
		}
	}

	public String toString(int layer) {
		return toString(layer, 0, size(layer) - 1);
	}

	/**
	 * The segments from..to (inclusive) joined; empty when to &lt; from.
	 */
	public String toString(int layer, int from, int to) {
		StringBuilder buf = new StringBuilder();
		for (int i = from; i <= to; i++) {
			buf.append(mLayers.get(layer).get(i).string);
		}
		return buf.toString();
	}

	/**
	 * The number of keys that produced the first pos segments of layer 1.
	 */
	private int keysBefore(int pos) {
		int keys = 0;
		for (int i = 0; i < pos; i++) {
			StrSegment s = mLayers.get(1).get(i);
			keys += s.to - s.from + 1;
		}
		return keys;
	}
}
