/*
 * Sums the byte size of a file, or recursively of every file under a directory, and formats the
 * total with a binary unit.
 */
package com.belromex.newss.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {

	/** 文件或文件夹（含其下所有文件）的大小，带单位 */
	public static String getAutoFileOrFilesSize(String path) {
		return formatFileSize(getSize(new File(path)));
	}

	private static long getSize(File file) {
		// A missing path is not a directory, and File.length gives 0 for it, so it reports 0B.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		// listFiles gives null on an I/O error or a denied listing, and such a folder then counts
		// as 0.
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}

	public static String formatFileSize(long size) {
		// Two fixed decimals with 1024-based steps: 1536 bytes formats as 1.50KB.
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		}
		return df.format((double) size / 1073741824) + "GB";
	}
}
