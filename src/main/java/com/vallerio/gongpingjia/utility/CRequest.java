/*
 * Splits and encodes query strings as plain string work with no state. A value written with encode
 * comes back unchanged from URLRequest, while keys are neither encoded nor decoded.
 */
package com.vallerio.gongpingjia.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 拆分 "地址?参数" 形式的 URL。
 */
public class CRequest {

	/**
	 * 去掉查询部分的地址，如 "http://h/a/?x=1" 得 "http://h/a/"。
	 */
	public static String UrlPage(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}

	/**
	 * 拼进查询部分的值按 UTF-8 做 URL 编码，使值里的 &、=、+、%、空格和中文原样到达服务器。
	 */
	public static String encode(String value) {
		try {
			// A null value becomes the text null.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 查询部分的参数（按出现顺序）：以 & 分段，每段在第一个 = 处分成键和值，键值大小写不变，值按 UTF-8 做 URL 解码
	 * （拼接时由 encode 编码）。没有 = 的段值为 ""。
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (url == null) {
			return map;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return map;
		}
		// "h?x=1&y=a%20b&&z&w=p=q" gives x=1, y="a b", z="", w="p=q", and the empty segment is
		// skipped. A repeated key keeps its first position but takes the last value.
		String[] parts = url.substring(q + 1).split("&");
		for (String part : parts) {
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			if (eq < 0) {
				map.put(part, "");
			} else {
				try {
					map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}
}
