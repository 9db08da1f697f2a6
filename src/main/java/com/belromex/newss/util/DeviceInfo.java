/*
 * Static device helpers: it caches the screen width in pixels once initDeviceInfo has run (the
 * width is 0 before that), and it reports whether an active network is connected.
 */
package com.belromex.newss.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceInfo {
	public static int screenWidth;

	public static void initDeviceInfo(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
