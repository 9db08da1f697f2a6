/*
 * Thin wrappers over Log.e that use the fixed tag newss unless the caller passes a tag.
 */
package com.belromex.newss.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "newss";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
