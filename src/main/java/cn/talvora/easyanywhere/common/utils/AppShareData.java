/*
 * Stores and reads app settings as typed key/value pairs in one private SharedPreferences file.
 * Each setter opens its own editor and commits at once, so every call is a separate synchronous
 * write.
 */
package cn.talvora.easyanywhere.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper holding the app's settings and user data.
 */
public class AppShareData {
	private static final String PREFS_NAME = "talvora_share_data";
	private SharedPreferences mPrefs;

	public AppShareData(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setData(String key, long value) {
		// commit writes before it returns; its success result is dropped.
		mPrefs.edit().putLong(key, value).commit();
	}

	public void setData(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void setData(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public void setData(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	/**
	 * A missing key reads as 0; use the two-argument form when 0 is a real value.
	 */
	public long getLong(String key) {
		return mPrefs.getLong(key, 0L);
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	/**
	 * A missing key reads as null.
	 */
	public String getString(String key) {
		return mPrefs.getString(key, null);
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public int getInt(String key) {
		return mPrefs.getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	/**
	 * Removes every key in this preference file.
	 */
	public void clearAllShareData() {
		mPrefs.edit().clear().commit();
	}
}
