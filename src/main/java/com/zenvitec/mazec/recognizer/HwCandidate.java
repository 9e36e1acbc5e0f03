package com.zenvitec.mazec.recognizer;

/**
 * One candidate text of the recognizer; the native recognizer builds it.
 */
public class HwCandidate {
	public String text;

	public HwCandidate(String text) {
		this.text = text;
	}
}
