package com.veldavia.sinkirupang.p1.common;

/**
 * Matches a search text in a name, where a bare Korean initial consonant matches any syllable
 * that begins with it.
 */
public class InitialSearch {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	private static final char[] INITIAL = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
			'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private static boolean isInitial(char c) {
		for (char i : INITIAL)
			if (i == c) return true;
		return false;
	}

	private static boolean matchChar(char value, char search) {
		if (isInitial(search) && value >= HANGUL_BEGIN && value <= HANGUL_END)
			return INITIAL[(value - HANGUL_BEGIN) / (21 * 28)] == search;
		return value == search;
	}

	public static boolean matchString(String value, String search) {
		// An empty search matches at start 0; a search longer than value never matches.
		for (int start = 0; start + search.length() <= value.length(); start++) {
			int i = 0;
			while (i < search.length() && matchChar(value.charAt(start + i), search.charAt(i)))
				i++;
			if (i == search.length()) return true;
		}
		return false;
	}
}
