/*
 * Stateless readers and a writer for files named by folder and name. The two JSON readers share
 * readFile2String, which reads the whole file as UTF-8 and yields null for a missing path, a
 * directory or an IOException; a JSON parse error then also becomes null. write2SDFromBytes
 * overwrites its target and only prints failures, so callers get no signal that a write failed.
 */
package com.vallerio.gongpingjia.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读写 path 文件夹下名为 name 的文件。读取时文件不存在或内容无法解析都返回 null。
 */
public class FileUtils {

	public Bitmap readFile2Bitmap(String path, String name) {
		File file = new File(path, name);
		if (!file.isFile()) {
			return null;
		}
		// decodeFile also returns null for bytes it cannot decode.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public JSONArray readFile2JsonArray(String path, String name) {
		String text = readFile2String(path, name);
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObject readFile2JsonObject(String path, String name) {
		String text = readFile2String(path, name);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 把 data 写入 path/name（覆盖原文件），文件夹不存在时先创建。
	 */
	public void write2SDFromBytes(String path, String name, byte[] data) {
		File dir = new File(path);
		if (!dir.exists()) {
			// If the folder cannot be made, opening the stream below throws and is caught like any
			// write error.
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private String readFile2String(String path, String name) {
		File file = new File(path, name);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
