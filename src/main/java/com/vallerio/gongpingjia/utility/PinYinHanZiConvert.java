/*
 * Turns a Chinese string into lower-case, toneless pinyin with ü written as v. getSpelling first
 * tries a fixed list of place names whose spelling replaces the matching leading characters. It
 * then spells each remaining character with its first pinyin4j reading and copies any character
 * pinyin4j cannot spell unchanged. The output format is set once in the constructor and reused by
 * every call.
 */
package com.vallerio.gongpingjia.utility;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）：小写、不带声调，ü 写作 v；多音字取第一个读音，但以下面地名开头时按地名的读音
 * （城市表按拼音首字母分组，"重庆" 要在 C 下）；非汉字原样保留。
 */
public class PinYinHanZiConvert {
	/** 首字是多音字、且地名读音不是 pinyin4j 第一个读音的地名 */
	private static final String[][] PLACE_SPELLINGS = { { "重庆", "chongqing" }, { "长沙", "changsha" },
			{ "长春", "changchun" }, { "长治", "changzhi" }, { "厦门", "xiamen" }, { "蚌埠", "bengbu" },
			{ "六安", "luan" } };
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	public PinYinHanZiConvert() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 如 "南京" 得 "nanjing"，"A区" 得 "Aqu"。
	 */
	public String getSpelling(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		// Only one place name is taken, and only at the start. For "长沙市" the match appends
		// "changsha" and sets start to 2, so the loop below spells just "市". A place name later in
		// the string gets each character's first reading.
		for (String[] place : PLACE_SPELLINGS) {
			if (s.startsWith(place[0])) {
				sb.append(place[1]);
				start = place[0].length();
				break;
			}
		}
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			String[] spellings = null;
			try {
				// Digits, Latin letters and other non-Chinese characters give no readings here, so
				// they go to the else branch with their case kept, as in "A区" giving "Aqu".
				spellings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				spellings = null;
			}
			if (spellings != null && spellings.length > 0) {
				sb.append(spellings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
