package com.zenvitec.mazec.converter;

import com.zenvitec.mazec.ComposingText;

/**
 * Converts the letters typed into ComposingText, such as romaji into kana.
 */
public interface LetterConverter {
	/**
	 * @return true if the text was changed
	 */
	boolean convert(ComposingText text);
}
