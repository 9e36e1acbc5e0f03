package com.zenvitec.mazec.converter.JAJP;

import com.zenvitec.mazec.ComposingText;
import com.zenvitec.mazec.converter.LetterConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the romaji typed before the cursor of layer 1 into hiragana. Letters that may still
 * become kana with the next key, such as "k" or "n", stay as they are until then.
 */
public class Roman2KanaConverter implements LetterConverter {

	/** ローマ字→かな */
	private static final Map<String, String> ROMAJI = new HashMap<String, String>();

	/** 最長のローマ字の長さ */
	private static final int MAX_ROMAJI = 4;

	static {
		// 子音ごとの行: 母音 a i u e o の順
		String[] rows = {
			"", "あいうえお", "k", "かきくけこ", "s", "さしすせそ", "t", "たちつてと", "n", "なにぬねの",
			"h", "はひふへほ", "m", "まみむめも", "r", "らりるれろ", "g", "がぎぐげご", "z", "ざじずぜぞ",
			"d", "だぢづでど", "b", "ばびぶべぼ", "p", "ぱぴぷぺぽ", "x", "ぁぃぅぇぉ", "l", "ぁぃぅぇぉ",
		};
		for (int i = 0; i < rows.length; i += 2) {
			addRow(rows[i], rows[i + 1], "");
		}
		// 拗音
		String[] youon = {
			"ky", "き", "sy", "し", "sh", "し", "ty", "ち", "ch", "ち", "ny", "に", "hy", "ひ", "my", "み",
			"ry", "り", "gy", "ぎ", "zy", "じ", "j", "じ", "dy", "ぢ", "by", "び", "py", "ぴ", "xy", "", "ly", "",
		};
		for (int i = 0; i < youon.length; i += 2) {
			addRow(youon[i], "ゃぃゅぇょ", youon[i + 1]);
		}
		addRow("f", "ぁぃぅぇぉ", "ふ");
		addRow("ts", "ぁぃぅぇぉ", "つ");
		String[] others = {
			"ya", "や", "yu", "ゆ", "yo", "よ", "wa", "わ", "wo", "を", "nn", "ん", "n'", "ん",
			"si", "し", "shi", "し", "ti", "ち", "chi", "ち", "tu", "つ", "tsu", "つ", "hu", "ふ", "fu", "ふ",
			"ji", "じ", "ju", "じゅ", "xtu", "っ", "ltu", "っ", "xtsu", "っ", "xwa", "ゎ", "-", "ー",
		};
		for (int i = 0; i < others.length; i += 2) {
			ROMAJI.put(others[i], others[i + 1]);
		}
	}

	private static void addRow(String consonant, String kana, String prefix) {
		String vowels = "aiueo";
		for (int i = 0; i < vowels.length(); i++) {
			ROMAJI.put(consonant + vowels.charAt(i), prefix + kana.charAt(i));
		}
	}

	@Override
	public boolean convert(ComposingText text) {
		// カーソル直前の未変換のローマ字
		String str = text.toString(1);
		int end = text.getCursor(1);
		int start = end;
		while (start > 0 && isRomaji(str.charAt(start - 1))) {
			start--;
		}
		String romaji = str.substring(start, end);
		String kana = toKana(romaji.toLowerCase());
		if (kana.equalsIgnoreCase(romaji)) {
			return false;
		}
		text.replaceStrSegment(start, end - 1, kana);
		return true;
	}

	private static boolean isRomaji(char c) {
		return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '-' || c == '\'';
	}

	/**
	 * Converts from the left, the longest romaji first. A doubled consonant gives "っ" and an "n"
	 * before a consonant "ん"; the letters at the end that may still become kana stay.
	 */
	static String toKana(String romaji) {
		StringBuilder buf = new StringBuilder();
		int i = 0;
		while (i < romaji.length()) {
			String kana = null;
			int len = Math.min(MAX_ROMAJI, romaji.length() - i);
			for (; len > 0; len--) {
				kana = ROMAJI.get(romaji.substring(i, i + len));
				if (kana != null) {
					break;
				}
			}
			char c = romaji.charAt(i);
			char next = (i + 1 < romaji.length()) ? romaji.charAt(i + 1) : 0;
			if (kana != null) {
				buf.append(kana);
				i += len;
			} else if (c == next && c != 'n' && "aiueo".indexOf(c) < 0 && Character.isLetter(c)) {
				buf.append('っ');
				i++;
			} else if (c == 'n' && next != 0 && "aiueoyn'".indexOf(next) < 0) {
				buf.append('ん');
				i++;
			} else if (isPrefix(romaji.substring(i))) {
				buf.append(romaji.substring(i));
				break;
			} else {
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}

	private static boolean isPrefix(String romaji) {
		for (String key : ROMAJI.keySet()) {
			if (key.startsWith(romaji)) {
				return true;
			}
		}
		return false;
	}
}
