/*
 * Part of the stand-in for the app's API server (see ApiServer): the data files and the in-memory
 * state of one server, shared by all areas. Handlers run one at a time (ApiServer locks this
 * object around each), so plain collections are enough.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class State {

	/** System property naming the data folder; default relative to the working directory. */
	public static final String DATA_PROPERTY = "gpj.stub.data";
	public static final String DATA_DEFAULT = "stubs/stubserver/data";

	/** A count shown for a user (appraiser-data, dealer-info, login); areas register them. */
	public interface Counter {
		int count(User u);
	}

	static class Captcha {
		String code;
		/** "register" or "retrieve". */
		String purpose;
	}

	/** Every data file, by name without ".json". */
	private final Map<String, Object> mFiles = new HashMap<String, Object>();
	/** Accounts by phone. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Session id to user. */
	public final Map<String, User> sessions = new HashMap<String, User>();
	final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
	/** Valuations done: phone (or null), d_model, year, month, city, intent, mileage, price. */
	public final List<JSONObject> valuations = new ArrayList<JSONObject>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	/** Uploaded avatars by the relative path given back as "url". */
	public final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final Map<String, Counter> mCounters = new HashMap<String, Counter>();
	private final Map<String, Integer> mIds = new HashMap<String, Integer>();

	static State load() throws IOException {
		State s = new State();
		File dir = new File(System.getProperty(DATA_PROPERTY, DATA_DEFAULT));
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("stand-in API server: no data folder " + dir.getAbsolutePath()
					+ " (set -D" + DATA_PROPERTY + ")");
		for (File f : files) {
			if (!f.getName().endsWith(".json"))
				continue;
			String text = new String(Files.readAllBytes(f.toPath()), ApiServer.UTF8);
			try {
				s.mFiles.put(f.getName().substring(0, f.getName().length() - 5), new JSONTokener(text).nextValue());
			} catch (JSONException e) {
				throw new IOException("bad data file " + f + ": " + e.getMessage());
			}
		}
		JSONArray users = s.array("users");
		for (int i = 0; i < users.length(); i++) {
			User u = User.fromJson(users.optJSONObject(i));
			s.users.put(u.phone, u);
		}
		return s;
	}

	/** The data file name.json, which holds an array. */
	public JSONArray array(String name) {
		Object o = mFiles.get(name);
		if (!(o instanceof JSONArray))
			throw new IllegalStateException("data file " + name + ".json missing or not an array");
		return (JSONArray) o;
	}

	/** The data file name.json, which holds an object. */
	public JSONObject object(String name) {
		Object o = mFiles.get(name);
		if (!(o instanceof JSONObject))
			throw new IllegalStateException("data file " + name + ".json missing or not an object");
		return (JSONObject) o;
	}

	/** The next number of a sequence (1, 2, ...), e.g. for ids. */
	public int nextId(String sequence) {
		Integer n = mIds.get(sequence);
		n = n == null ? 1 : n + 1;
		mIds.put(sequence, n);
		return n;
	}

	public void counter(String name, Counter c) {
		mCounters.put(name, c);
	}

	/** The named count for the user; 0 while no area has registered that counter. */
	public int count(String name, User u) {
		Counter c = mCounters.get(name);
		return c == null ? 0 : c.count(u);
	}

	/** The dealer with this dealer_id from dealers.json, or null. */
	public JSONObject dealer(int id) {
		JSONArray dealers = array("dealers");
		for (int i = 0; i < dealers.length(); i++)
			if (dealers.optJSONObject(i).optInt("dealer_id") == id)
				return dealers.optJSONObject(i);
		return null;
	}

	public String dealerName(User u) {
		JSONObject d = dealer(u.dealerId);
		return d == null ? "" : d.optString("company_name");
	}
}
