/*
 * Stores one object per class in a private SharedPreferences file, keyed by the class name.
 * saveObject walks the fields that storedFields picks, writes their values into a JSONObject and
 * saves its text. loadObject builds an instance through the no-argument constructor and copies
 * each stored key back with setField. Both directions use the same field selection, so stored keys
 * the class no longer has are ignored, and fields without a key keep the constructor's value.
 */
package com.vallerio.gongpingjia.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每个类保存一个对象：对象的非 static、非 transient 字段中简单类型的值
 * （String、基本类型及其包装类、String 列表）以 JSON 存进 SharedPreferences，键为类名。
 * 其他类型的字段（如 Context）不保存，读出时保持无参构造器给的值。
 */
public class PreferenceUtils {
	private static final String PREF_FILE = "gpj_objects";

	private final Context mContext;

	public PreferenceUtils(Context c) {
		mContext = c;
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * 保存 o（覆盖同类已保存的对象）。
	 */
	public void saveObject(Object o) {
		// A null object writes nothing and leaves any object saved earlier in place.
		if (o == null) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			for (Field f : storedFields(o.getClass())) {
				Object value = f.get(o);
				// A null value is written as JSONObject.NULL so the key exists; loading then sets
				// a reference field to null instead of keeping the constructor's value.
				if (value == null) {
					json.put(f.getName(), JSONObject.NULL);
				} else if (value instanceof List) {
					JSONArray array = new JSONArray();
					for (Object item : (List<?>) value) {
						array.put(item == null ? JSONObject.NULL : item);
					}
					json.put(f.getName(), array);
				} else if (value instanceof Character) {
					json.put(f.getName(), value.toString());
				} else {
					json.put(f.getName(), value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// commit writes synchronously, so a loadObject that follows sees the new text.
		getPrefs().edit().putString(o.getClass().getName(), json.toString()).commit();
	}

	/**
	 * 读出该类保存的对象；没有保存过（或已清除、内容无法解析）时返回 null。
	 */
	public <T> T loadObject(Class<T> cls) {
		String text = getPrefs().getString(cls.getName(), null);
		if (text == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(text);
			// The class needs a no-argument constructor, which may be private since it is made
			// accessible. Without one, the catch below returns null.
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			T obj = constructor.newInstance();
			for (Field f : storedFields(cls)) {
				// A key missing from the stored text, such as one for a field the saved object
				// lacked, leaves the constructor's value.
				if (!json.has(f.getName())) {
					continue;
				}
				setField(obj, f, json, f.getName());
			}
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 删除该类保存的对象。
	 */
	public void clearObject(Class<?> cls) {
		getPrefs().edit().remove(cls.getName()).commit();
	}

	private static List<Field> storedFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		// Walks from the class up to, but not including, Object, so inherited fields are stored
		// too; each is made accessible once, here.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Synthetic fields, such as an inner class's reference to its outer instance, are
				// skipped along with static and transient ones.
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
					continue;
				}
				if (isSimple(f.getType()) || isStringList(f)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static boolean isSimple(Class<?> t) {
		return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class
				|| t == Boolean.class || t == Double.class || t == Float.class || t == Short.class
				|| t == Byte.class || t == Character.class;
	}

	private static boolean isStringList(Field f) {
		// The declared type must be a List and must also accept an ArrayList, because setField
		// stores an ArrayList back into it. A field declared as LinkedList fails the second test
		// and is not stored.
		if (!List.class.isAssignableFrom(f.getType()) || !f.getType().isAssignableFrom(ArrayList.class)) {
			return false;
		}
		Type g = f.getGenericType();
		if (!(g instanceof ParameterizedType)) {
			return false;
		}
		// Only an exact String type argument counts, so List<Object> and a raw List are not
		// stored.
		Type[] args = ((ParameterizedType) g).getActualTypeArguments();
		return args.length == 1 && args[0] == String.class;
	}

	private static void setField(Object obj, Field f, JSONObject json, String key) throws Exception {
		Class<?> t = f.getType();
		// A stored JSON null leaves a primitive field at its constructor value, since null cannot
		// be assigned to it.
		if (json.isNull(key)) {
			if (!t.isPrimitive()) {
				f.set(obj, null);
			}
			return;
		}
		if (t == String.class) {
			f.set(obj, json.getString(key));
		} else if (t == int.class || t == Integer.class) {
			f.set(obj, json.getInt(key));
		} else if (t == long.class || t == Long.class) {
			f.set(obj, json.getLong(key));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(obj, json.getBoolean(key));
		} else if (t == double.class || t == Double.class) {
			f.set(obj, json.getDouble(key));
		} else if (t == float.class || t == Float.class) {
			// Float, short and byte come back through double or int and are narrowed here to the
			// field's own type before the reflective set.
			f.set(obj, (float) json.getDouble(key));
		} else if (t == short.class || t == Short.class) {
			f.set(obj, (short) json.getInt(key));
		} else if (t == byte.class || t == Byte.class) {
			f.set(obj, (byte) json.getInt(key));
		} else if (t == char.class || t == Character.class) {
			String s = json.getString(key);
			// An empty stored string leaves the char field at the constructor's value.
			if (s.length() > 0) {
				f.set(obj, s.charAt(0));
			}
		} else {
			// Only List<String> fields reach this last branch, since storedFields admits no other
			// type.
			JSONArray array = json.getJSONArray(key);
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.isNull(i) ? null : array.getString(i));
			}
			f.set(obj, list);
		}
	}
}
