package com.zenvitec.mazec;

/**
 * A piece of ComposingText. In layer 1 it covers the keys from..to of layer 0 that produced it;
 * the range is empty (to &lt; from) for a character that shares its keys with the one before it.
 */
public class StrSegment {
	public String string;
	public int from;
	public int to;

	public StrSegment(String str) {
		this(str, -1, -1);
	}

	public StrSegment(String str, int from, int to) {
		this.string = str;
		this.from = from;
		this.to = to;
	}
}
