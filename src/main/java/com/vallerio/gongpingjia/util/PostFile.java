/*
 * Builds a multipart/form-data body by hand and returns the raw response text. Each field or file
 * part starts with a boundary line and carries its headers, a blank line, its content and a CRLF.
 * Text params go first and file parts after. The session cookie comes from the KCookie saved in
 * preferences.
 */
package com.vallerio.gongpingjia.util;

import com.vallerio.gongpingjia.data.KCookie;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data 方式上传文件（带本地保存的会话 cookie）。
 */
public class PostFile {
	private static final int TIMEOUT = 10 * 1000;
	private static final String LINE_END = "\r\n";

	/**
	 * 把 params 作为普通表单字段、files 作为文件字段 POST 到 url，返回响应体。
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		// The boundary only has to differ from the content, and the current time makes a collision
		// unlikely.
		String boundary = "----gpj" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Each timeout is 10 seconds, one for connecting and one for every single read, not
			// for the whole upload.
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			String cookie = getLocalCookie();
			if (cookie != null) {
				conn.setRequestProperty("cookie", cookie);
			}

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
					sb.append("Content-Type: application/octet-stream").append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
					// The file is streamed in 4 KB chunks rather than loaded whole, and the
					// finally closes it even if writing to the connection fails.
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}
			// Without this closing delimiter the server cannot tell where the body ends.
			out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// For status 400 and above the error body is read instead, so a server error comes
			// back as an ordinary string; callers must check the text rather than expect an
			// exception.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				// getErrorStream is null when the server sent no body.
				throw new IOException("HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** 与 NetDataJson 相同：本地保存的 KCookie 拼成 name=value */
	private static String getLocalCookie() {
		// Before the application object exists no cookie is sent.
		if (GPJApplication.getInstance() == null) {
			return null;
		}
		KCookie kCookie = new PreferenceUtils(GPJApplication.getInstance()).loadObject(KCookie.class);
		if (kCookie == null) {
			return null;
		}
		return kCookie.name + "=" + kCookie.value;
	}
}
