/*
 * Decides whether a string starts or ends with a character that can join a neighbouring word, for
 * the Latin, IPA, Greek and Cyrillic blocks. isWordChar accepts only 0x21 to 0x2AF and 0x370 to
 * 0x52F, so spaces, combining marks such as 0x300 and CJK characters all count as non-word.
 * headWordString and tailWordString add punctuation rules on top of it.
 */
package com.zenvitec.mazec.util;

public class StringChecker {
	private static final char BASIC_LATIN_MIN = 0x0021;
	private static final char BASIC_LATIN_MAX = 0x007F;
	
	/* Latin-1 Supplement */
	private static final char LATIN1_SUPPLEMNET_MAX = 0x00FF;
	
	/* Latin Extended-A */
	private static final char LATIN_EXTENDED_A_MAX = 0x017F;
	
	/* Latin Extended-B */
	private static final char LATIN_EXTENDED_B_MAX = 0x024F;
	
	/* IPA Extentions */
	private static final char IPA_EXTENTION_MAX = 0x02AF;
	
	/* Greek and Coptic */
	private static final char GREEK_AND_COPTIC_MIN = 0x0370;
	private static final char GREEK_AND_COPTIC_MAX = 0x03FF;
	
	/* Cyrillic */
	private static final char CYRILLIC_MAX = 0x04FF;
	
	/* Cyrillic Supplement */
	private static final char CYRILLIC_SUPPLEMNET_MAX = 0x052F;
	
	/**
	 * Sentence-final marks that tailWordString accepts at the end of a string; all of them are
	 * also in PUNC_STR, so the order of the two checks decides the result.
	 */
	private static final String PUNC_FBS_STR = "!,.;?";
	private static final String PUNC_STR = "!\"%\'(),-./:;?[\\]{}";
	
	public StringChecker(){
	}
	
	/**
	 * For example, "abc" gives true, while "(abc" and "" give false; a null string throws
	 * NullPointerException.
	 */
	public static boolean headWordString(String str){
		if(str.length()==0) return false;
		char str_char = str.charAt(0);
		if(PUNC_STR.indexOf(str_char)>=0) return false;
		return (isWordChar(str_char));
	}
	
	public static boolean tailWordString(String str){
		int index = str.length();
		if(index==0) return false;
		char str_char = str.charAt(index-1);
		// This check comes before the PUNC_STR check, so "abc." gives true while "abc)" gives
		// false.
		if(PUNC_FBS_STR.indexOf(str_char)>=0) return true;
		if(PUNC_STR.indexOf(str_char)>=0) return false;
		
		return (isWordChar(str_char));
	}
	
	public static boolean isPuncChar(char c){
		return (PUNC_STR.indexOf(c)>=0);
	}
	
	protected static boolean isWordChar(char c){
		if(c<BASIC_LATIN_MIN) return false;
		if(c<=IPA_EXTENTION_MAX) return true;
		if(c<GREEK_AND_COPTIC_MIN) return false;

		if(c<=CYRILLIC_SUPPLEMNET_MAX) return true;
		else return false;
	}
}
