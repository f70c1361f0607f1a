package com.jaldanex.programmer.save;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyed store of ints, int arrays and nested saves; a missing key or a value of another kind
 * gives the default passed in.
 */
public class Save {

	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public Save createSave() {
		return new Save();
	}

	public boolean has(String key) {
		return mValues.containsKey(key);
	}

	public int getInt(String key, int defaultValue) {
		Object value = mValues.get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public void putInt(String key, int value) {
		mValues.put(key, value);
	}

	public int[] getIntArray(String key, int[] defaultValue) {
		Object value = mValues.get(key);
		return value instanceof int[] ? (int[]) value : defaultValue;
	}

	/**
	 * Keeps a copy, so later changes to the caller's array do not reach the save.
	 */
	public void putIntArray(String key, int[] value) {
		mValues.put(key, Arrays.copyOf(value, value.length));
	}

	public Save getSave(String key, Save defaultValue) {
		Object value = mValues.get(key);
		return value instanceof Save ? (Save) value : defaultValue;
	}

	public void putSave(String key, Save value) {
		mValues.put(key, value);
	}
}
