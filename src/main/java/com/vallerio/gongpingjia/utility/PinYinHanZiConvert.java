package com.vallerio.gongpingjia.utility;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）：小写、不带声调，ü 写作 v；多音字取第一个读音；非汉字原样保留。
 */
public class PinYinHanZiConvert {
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
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String[] spellings = null;
			try {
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
