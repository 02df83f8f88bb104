/*
 * Holds a session id, a lifetime in ms and a thread-safe map of named values. The typed getters
 * convert the stored object: getString uses toString, getBoolean parses the text, and getInt takes
 * a Number directly or parses the text. Each falls back to a default when the key is absent.
 */
package com.galterix.android.http;

import com.norlemex.android.wc.MainApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for one server session (or for a hand-over between screens) until it expires.
 */
public class POSSession {
	private final String sid;
	private final long expired;
	/**
	 * ConcurrentHashMap rejects null values, which is why put turns a null into a removal.
	 */
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public POSSession(String sid, long expiredMillis) {
		this.sid = sid;
		this.expired = expiredMillis;
	}

	public String getSessionID() {
		return sid;
	}

	/** @return the session's lifetime in ms */
	public long getExpired() {
		return expired;
	}

	/** A null value removes the key. */
	public void put(String key, Object value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		Object v = values.get(key);
		// Only the text "true", in any case, reads as true. Any other stored value reads as false.
		return v == null ? def : Boolean.parseBoolean(v.toString());
	}

	public int getInt(String key, int def) {
		Object v = values.get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			// A value such as "12a" returns def instead of throwing.
			return v == null ? def : Integer.parseInt(v.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** @return true when the value under key equals value */
	public boolean test(String key, Object value) {
		Object v = values.get(key);
		return v == null ? value == null : v.equals(value);
	}

	public Object remove(String key) {
		return values.remove(key);
	}

	/** Runs the Runnable stored under "_runnable_when_clear", then forgets every value. */
	public void clear() {
		// Removed before it runs, so the hook fires at most once and is gone even if the map is
		// filled again later.
		Object r = values.remove("_runnable_when_clear");
		if (r instanceof Runnable)
			((Runnable) r).run();
		values.clear();
	}

	/** Clears the session and drops it from the app. */
	public void destroy() {
		// Unlike clear, this does not run the stored Runnable. It hands the id to
		// MainApp.deleteSession, then empties the map.
		MainApp.deleteSession(sid);
		values.clear();
	}
}
