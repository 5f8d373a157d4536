package com.velderex.card.utils;

/**
 * Pinyin spelling: tone marks to tone numbers, spelt as pinyin_hanyu.txt spells its keys.
 */
public class PinyinUtils {

	// 带声调的韵母, four tones of each vowel in MARKED_VOWELS' order
	private static final String TONE_MARKS = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ";
	private static final String MARKED_VOWELS = "aeiouü";
	// 轻声
	private static final int NEUTRAL_TONE = 5;

	/**
	 * "zēng" gives "zeng1", "lǜ" gives "lu:4", a syllable with no mark gives tone 5 ("ma5").
	 * ü is written "u:".
	 */
	public static String convertToneMark2ToneNumber(String pinyinStr) {
		StringBuilder buffer = new StringBuilder();
		int tone = NEUTRAL_TONE;
		for (int i = 0; i < pinyinStr.length(); i++) {
			char c = pinyinStr.charAt(i);
			int idx = TONE_MARKS.indexOf(c);
			if (idx >= 0) {
				tone = idx % 4 + 1;
				c = MARKED_VOWELS.charAt(idx / 4);
			}
			if (c == 'ü') {
				buffer.append("u:");
			} else {
				buffer.append(c);
			}
		}
		return buffer.append(tone).toString();
	}
}
