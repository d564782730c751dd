/*
 * Part of the stand-in for the app's API server (see ApiServer): one request as a handler sees it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Request {

	/** A file part of a multipart/form-data body. */
	public static class Part {
		public String name;
		public String filename;
		public String contentType;
		public byte[] data;
	}

	public final String method;
	public final String path;
	/** Query and form parameters, decoded as UTF-8 (form values override query values). */
	public final Map<String, String> params = new HashMap<String, String>();
	/** File parts of a multipart body, by part name. */
	public final Map<String, Part> files = new HashMap<String, Part>();

	private final State mState;
	private String mSessionId;
	String newSessionId;

	private Request(String method, String path, State state) {
		this.method = method;
		this.path = path;
		mState = state;
	}

	static Request read(HttpExchange ex, ApiServer server) throws IOException {
		Request r = new Request(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getRawPath(), server.state());
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			// The JDK reads the request line byte by byte as ISO-8859-1 chars, so this gives back
			// the bytes sent.
			ApiServer.parsePairs(query.getBytes(ApiServer.LATIN1), false, r.params);
		}
		byte[] body = ApiServer.readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			r.readMultipart(body, boundary(type));
		} else if (body.length > 0) {
			ApiServer.parsePairs(body, true, r.params);
		}
		r.mSessionId = ApiServer.sessionCookie(ex.getRequestHeaders().get("Cookie"));
		return r;
	}

	/** The parameter, or null when it was not sent. */
	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	/** The trimmed parameter; a missing or empty one answers a failure. */
	public String need(String name) {
		String v = params.get(name);
		if (v == null || v.trim().length() == 0)
			throw new ApiServer.Failure("缺少参数：" + name);
		return v.trim();
	}

	/** The user of this request's session, or null. */
	public User user() {
		return mSessionId == null ? null : mState.sessions.get(mSessionId);
	}

	/** The user of this request's session; without one the reply is "账号未登录". */
	public User needUser() {
		User u = user();
		if (u == null)
			throw new ApiServer.Failure(ApiServer.NOT_LOGGED_IN);
		return u;
	}

	/** Opens a new session for the user; the reply sets its sessionid cookie. */
	public void startSession(User u) {
		if (mSessionId != null)
			mState.sessions.remove(mSessionId);
		mSessionId = UUID.randomUUID().toString().replace("-", "");
		newSessionId = mSessionId;
		mState.sessions.put(mSessionId, u);
	}

	public void endSession() {
		if (mSessionId != null)
			mState.sessions.remove(mSessionId);
		mSessionId = null;
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1)
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		throw new ApiServer.Failure("上传格式错误");
	}

	/** Splits a multipart body at the boundary: named fields go to params, files to files. */
	private void readMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(ApiServer.LATIN1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			while (start < body.length && (body[start] == '\r' || body[start] == '\n'))
				start++;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end - 1 >= start && body[end - 1] == '\n') end--;
			if (end - 1 >= start && body[end - 1] == '\r') end--;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(ApiServer.LATIN1), start);
			if (headEnd >= 0 && headEnd <= end) {
				String head = new String(body, start, headEnd - start, ApiServer.UTF8);
				byte[] content = Arrays.copyOfRange(body, Math.min(headEnd + 4, end), end);
				addPart(head, content);
			}
			pos = next;
		}
	}

	private void addPart(String head, byte[] content) {
		String name = null, filename = null, type = null;
		for (String line : head.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = headerParam(line, "name");
				filename = headerParam(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring(13).trim();
			}
		}
		if (name == null)
			return;
		if (filename == null) {
			params.put(name, new String(content, ApiServer.UTF8));
		} else {
			Part p = new Part();
			p.name = name;
			p.filename = filename;
			p.contentType = type;
			p.data = content;
			files.put(name, p);
		}
	}

	private static String headerParam(String line, String key) {
		for (String p : line.split(";")) {
			String[] kv = p.trim().split("=", 2);
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
				String v = kv[1].trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
