/*
 * Streams one HTTP GET response into path/name in 4 KB chunks on the calling thread, so it must
 * run off the main thread. Only status 200 counts: any other status returns -1 before the file is
 * opened, leaving an earlier file of that name as it was.
 */
package com.vallerio.gongpingjia.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到 path/name。
 */
public class HttpDownloader {
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * 成功返回 0，失败返回 -1（失败时不留下不完整的文件）。
	 */
	public int downloadFile(String url, String path, String name) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			// Setting out to null after the explicit close tells the catch and the finally that
			// the stream is already closed.
			out = null;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
				out = null;
			}
			// The stream is closed before the partial file is deleted.
			file.delete();
			return -1;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
