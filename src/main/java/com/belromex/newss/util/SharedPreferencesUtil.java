/*
 * Static access to one private preferences file named newss, which holds user data and the login
 * flag. initSharedPreferencesUtil must run first, because only getValue initialises the file on
 * demand and every other method uses the static field directly. Writes use commit, so they run
 * synchronously on the calling thread.
 */
package com.belromex.newss.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息保存在同一个 SharedPreferences 文件中
 */
public class SharedPreferencesUtil {
	private static final String NAME = "newss";
	private static final String KEY_LOGIN = "login";
	private static SharedPreferences preferences;

	public static void initSharedPreferencesUtil(Context context) {
		// Keeping the application context means the static field never holds an activity.
		preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveKeyValue(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static String getValue(Context context, String key) {
		if (preferences == null) {
			initSharedPreferencesUtil(context);
		}
		return preferences.getString(key, null);
	}

	public static void setLogin(boolean login) {
		preferences.edit().putBoolean(KEY_LOGIN, login).commit();
	}

	public static boolean isLogin() {
		return preferences.getBoolean(KEY_LOGIN, false);
	}

	public static boolean isUserId() {
		return preferences.getString("userid", null) != null;
	}

	public static void clear() {
		preferences.edit().clear().commit();
	}
}
