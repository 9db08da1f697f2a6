/*
 * Stand-in for Umeng's update SDK (its service can't be reached here). Like an app store, it
 * answers "no update" unless a test's own call has published a response with publish(); then
 * forceUpdate reports it. After silentUpdate, showUpdateDialog downloads the response's file into
 * the app's cache folder and reports the download; otherwise it shows a plain dialog.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
	public static boolean deltaUpdate, updateCheckConfig, updateOnlyWifi, updateAutoPopup;
	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;
	private static UpdateResponse published;
	private static boolean silent;
	private static final Handler main = new Handler(Looper.getMainLooper());

	/** Only a test calls this: the update service then offers this response. */
	public static void publish(UpdateResponse response) {
		published = response;
	}

	public static void setDeltaUpdate(boolean value) {
		deltaUpdate = value;
	}

	public static void setUpdateCheckConfig(boolean value) {
		updateCheckConfig = value;
	}

	public static void setUpdateOnlyWifi(boolean value) {
		updateOnlyWifi = value;
	}

	public static void setUpdateAutoPopup(boolean value) {
		updateAutoPopup = value;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void forceUpdate(Context context) {
		final UpdateResponse response = published;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(response == null ? 1 : 0, response);
				}
			}
		});
	}

	public static void silentUpdate(Context context) {
		silent = true;
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		if (!silent) {
			new AlertDialog.Builder(context).setTitle(response.version).setMessage(response.updateLog)
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		silent = false;
		download(fileOf(context, response), response.path);
	}

	public static File downloadedFile(Context context, UpdateResponse response) {
		File file = fileOf(context, response);
		return file.exists() ? file : null;
	}

	public static void startInstall(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static File fileOf(Context context, UpdateResponse response) {
		return new File(context.getCacheDir(), "update_" + response.version + ".apk");
	}

	private static void download(final File file, final String address) {
		final UmengDownloadListener listener = downloadListener;
		report(listener, -1, 0, null);
		new Thread() {
			@Override
			public void run() {
				File part = new File(file.getPath() + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					int length = conn.getContentLength();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[4096];
						int n, done = 0, last = -1;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							done += n;
							int percent = length > 0 ? done * 100 / length : 0;
							if (percent != last) {
								report(listener, 0, last = percent, null);
							}
						}
					}
					if (!part.renameTo(file)) {
						throw new java.io.IOException("rename failed");
					}
					report(listener, 1, 1, file.getPath());
				} catch (Exception e) {
					part.delete();
					report(listener, 1, 0, null);
				}
			}
		}.start();
	}

	/** kind -1: start, 0: progress, 1: end */
	private static void report(final UmengDownloadListener listener, final int kind, final int value, final String path) {
		if (listener == null) {
			return;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (kind == -1) {
					listener.OnDownloadStart();
				} else if (kind == 0) {
					listener.OnDownloadUpdate(value);
				} else {
					listener.OnDownloadEnd(value, path);
				}
			}
		});
	}
}
