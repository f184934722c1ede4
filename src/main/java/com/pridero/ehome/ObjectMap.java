package com.pridero.ehome;

import java.util.HashMap;

/**
 * Process-wide configuration map ("gcfg"), shared by the screens and the network threads.
 */
public class ObjectMap {
	private static final ObjectMap instance = new ObjectMap();
	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public static ObjectMap getInstance() {
		return instance;
	}

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized String getString(String key) {
		Object o = map.get(key);
		return o == null ? null : o.toString();
	}

	/**
	 * An absent or non-numeric value reads as 0.
	 */
	public synchronized int getInt(String key) {
		Object o = map.get(key);
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
