/*
 * Performs blocking HTTP GET or POST requests and turns their JSON replies into plain maps and
 * lists. The private syncRequest fetches the body as one string and wraps it in a map with code,
 * msg and data keys. The public syncRequest then hands that data string to one of the parse
 * methods, chosen by type. Each parse method reads msg and code from the reply and unpacks data
 * only when code equals Const.WS_SUCCESS. Any exception yields the network error message with
 * Const.WS_FAIL.
 */
package com.vallerio.gongpingjia.util;

import android.annotation.SuppressLint;
import android.util.JsonReader;

import com.vallerio.gongpingjia.cc.Const;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HttpUtils {
	/*
	 * 同步请求接口
	 * */
	public static Object syncRequest(String url,
			LinkedHashMap<String, String> params, int type, List<String> list) {
		// type解析代码
		Map<String, Object> resultMap = syncRequest(url, params);
		// data是Map<String,String>或者List<Map<String,String>>
		if (!resultMap.get("code").equals(Const.WS_FAIL)) {
			// Parsing runs only when the transport step did not fail. A type that matches none of
			// these branches returns the transport map itself, with data still holding the raw
			// response string. The list argument is used only by the map-and-list branch.
			if (type == Const.HTTP_TYPE_MSG) {
				resultMap = parsMsg(resultMap.get("data").toString());
			} else if (type == Const.HTTP_TYPE_MAP) {
				resultMap = parsMap(resultMap.get("data").toString());
			} else if (type == Const.HTTP_TYPE_LIST) {
				resultMap = parsList(resultMap.get("data").toString());
			} else if (type == Const.HTTP_TYPE_MAP_AND_LIST) {
				resultMap = parsMapAndList(resultMap.get("data").toString(),
						list);
			}
		}
		return resultMap;
	}

	/**
	 * Returns the transport map without parsing, so data holds the raw response body as a string.
	 */
	public static Object syncRequest2(String url,
			LinkedHashMap<String, String> params) {
		return syncRequest(url, params);
	}

	// data只包含msg和code
	public static Map<String, Object> parsMsg(String response) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			// The reply must be a JSON object with msg and code. The result has no data key, and a
			// missing field or malformed text lands in the catch with Const.WS_FAIL.
			JSONObject jsonObject = new JSONObject(response);
			resultMap.put("msg", jsonObject.getString("msg"));
			resultMap.put("code", jsonObject.getString("code"));
		} catch (Exception e) {
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			resultMap.put("code", Const.WS_FAIL);
		}
		return resultMap;
	}

	// data 只包含data标签
	public static Map<String, Object> parsMap(String response) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			resultMap.put("msg", jsonObject.getString("msg"));
			resultMap.put("code", jsonObject.getString("code"));
			JsonReader jsonReader =null;
			Map<String,String> map =null ;
			// On a non-success code the server's msg and code are kept, data is an empty map, and
			// nothing is parsed.
			if(!jsonObject.getString("code").equals(Const.WS_SUCCESS)){
				resultMap.put("data", new HashMap<String, String>());
				return resultMap;
			}
			map = new HashMap<String, String>();
			// data is re-read as text and must be a flat JSON object whose values nextString
			// accepts, that is strings or numbers. A nested value or a boolean throws inside the
			// inner try, which only logs it, so data keeps the pairs read before that point and
			// code stays as the server sent it.
			jsonReader = new JsonReader(new StringReader(jsonObject.getString("data")));
			try {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					String tagName = jsonReader.nextName();
					String value = jsonReader.nextString();
					map.put(tagName, value);
				}
				jsonReader.endObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultMap.put("data", map);
		} catch (Exception e) {
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			resultMap.put("code", Const.WS_FAIL);
		}
		return resultMap;
	}

	// data 只包含list标签
	public static Map<String, Object> parsList(String response) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			resultMap.put("msg", jsonObject.getString("msg"));
			resultMap.put("code", jsonObject.getString("code"));
			JsonReader jsonReader =null;
			Map<String, Object> map = null;
			List<Map<String, Object>> list =null;
			if(!jsonObject.getString("code").equals(Const.WS_SUCCESS)){
				resultMap.put("data", new ArrayList<Map<String, String>>());
				return resultMap;
			}
			// Each array element must be a flat object, and elements are added in order. An
			// element that fails partway through is dropped, while the elements before it stay in
			// data.
			list = new ArrayList<Map<String, Object>>();
			jsonReader = new JsonReader(
					new StringReader(jsonObject.getString("data")));
			try {
				jsonReader.beginArray();
				while (jsonReader.hasNext()) {
					map = new HashMap<String, Object>();
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						String tagName = jsonReader.nextName();
						String value = jsonReader.nextString();
						map.put(tagName, value);

					}
					jsonReader.endObject();
					list.add(map);
				}
				jsonReader.endArray();
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultMap.put("data", list);
		} catch (Exception e) {
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			resultMap.put("code", Const.WS_FAIL);
		}
		return resultMap;
	}

	// data 包含data标签与list标签
	public static Map<String, Object> parsMapAndList(String response,
			List<String> list) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			resultMap.put("msg", jsonObject.getString("msg"));
			resultMap.put("code", jsonObject.getString("code"));
			JsonReader jsonReader =null;
			Map<String, Object> dataMap =null;
			Map<String, Object> itemMap =null;
			List<Map<String, Object>> itemList =null;
			if(!jsonObject.getString("code").equals(Const.WS_SUCCESS)){
				resultMap.put("data", new HashMap<String, Object>());
				return resultMap;
			}
			dataMap = new HashMap<String, Object>();
			JSONObject dataJson = new JSONObject(jsonObject.getString("data"));
			// Each named key present in data becomes a list of flat maps. Listed names that are
			// absent from data get no entry at all, and a null list throws into the outer catch.
			for (String listTagName : list) {
				itemList = new ArrayList<Map<String, Object>>();
				if (dataJson.has(listTagName)) {
					 
					jsonReader = new JsonReader(new StringReader(
					dataJson.getString(listTagName)));
					if (jsonReader != null) {
						try {
							jsonReader.beginArray();
							while (jsonReader.hasNext()) {
								itemMap = new HashMap<String, Object>();
								jsonReader.beginObject();
								while (jsonReader.hasNext()) {
									String tagName = jsonReader.nextName();
									// Skipping isImportant also lets that field hold a value
									// nextString would reject, such as a boolean.
									if(!tagName.equals("isImportant")){
										String value = jsonReader.nextString();
										itemMap.put(tagName, value);
									} else {
										// 跳过isImportant的值
										jsonReader.skipValue();
									}
								}
								jsonReader.endObject();
								itemList.add(itemMap);
							}
							jsonReader.endArray();
						} catch (Exception e) {
							e.printStackTrace();
						}
						dataMap.put(listTagName, itemList);
					}

				}
			}
			// Every key not named in list is copied as the string form of its value, so nested
			// objects or arrays under other keys arrive as JSON text. For example, with list
			// [cars] and data {cars:[{id:1}],total:3}, the result data is {cars=[{id=1}],
			// total=3}.
			JSONObject jsonObject2 = new JSONObject(jsonObject
					.getJSONObject("data").toString());
			Iterator<String> keys = jsonObject2.keys(); // 得到所有属性
			while (keys.hasNext()) { // 遍历循环各个属性 key为参数名
				String key = keys.next();
				if (!list.contains(key)) {
					String value = jsonObject2.get(key).toString();
					dataMap.put(key, value);
				}
			}
			resultMap.put("data", dataMap);
		} catch (Exception e) {
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			resultMap.put("code", Const.WS_FAIL);
		}
		return resultMap;
	}

	/**
	 * Sends a GET unless map contains the key ispost; in that case every entry, ispost included,
	 * goes in a form-encoded POST body. The whole body is read line by line and joined without
	 * line breaks. On success code is Const.WS_SUCCESS, msg is empty and data is the text. Any
	 * exception gives Const.WS_FAIL and no data key.
	 */
	private static Map<String, Object> syncRequest(String srcUrl,
			Map<String, String> map) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			String url = srcUrl;
			// 拼接参数
			if (!map.containsKey("ispost")) {
				url += "?";
				for (String key : map.keySet()) {
					// Values go into the query URL-encoded in UTF-8, in map iteration order. For
					// example, {a=1,b=x y} gives url?a=1&b=x+y& before the trailing character is cut.
					url += key + "=" + URLEncoder.encode(map.get(key), "UTF-8") + "&";
				}
				// Cuts the trailing & or, for an empty map, the lone ?, so an empty map requests
				// srcUrl unchanged.
				url = url.substring(0, url.length() - 1);
			}
			URL myURL = new URL(url);
			HttpURLConnection conn;
			// 读取返回数据
			StringBuilder sb = new StringBuilder();
			if (map.containsKey("ispost")) {
				conn = (HttpURLConnection) myURL.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (String key : map.keySet()) {
					params.add(new BasicNameValuePair(key, map.get(key)));
				}
				// The body is written and its stream closed before the reply is read.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(params));
				writer.close();
				os.close();
				conn.connect();
				// Let's read the response
				DataOutputStream output = new DataOutputStream(
						conn.getOutputStream());

				output.flush();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				conn.disconnect();
			} else {
				conn = (HttpURLConnection) myURL.openConnection();
				conn.connect();
				// 读取返回数据

				InputStream is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			String content = sb.toString();
			resultMap.put("code", Const.WS_SUCCESS);
			resultMap.put("msg", "");
			resultMap.put("data", content);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("code", Const.WS_FAIL);
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
		}
		return resultMap;
	}

	/**
	 * Joins pairs as name=value with & only between them, both sides URL-encoded in UTF-8. For
	 * example, [(a,1),(b,x y)] gives a=1&b=x+y, and an empty list gives an empty string.
	 */
	private static String getQuery(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

}
