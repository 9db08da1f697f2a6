/*
 * Helpers for news pictures and local storage: image display options, formatting a Unix time given
 * in seconds, finding the cache folder, and deleting folders recursively.
 */
package com.belromex.newss.util;

import com.belromex.newss.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.x;

public class UsedUtil {

	/** 新闻图片的显示设置 */
	public static DisplayImageOptions getDisplayImageOptions() {
		// The same placeholder is shown while loading, for an empty URI and on failure, and images
		// are cached both in memory and on disk.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_default)
				.showImageForEmptyUri(R.drawable.bg_default).showImageOnFail(R.drawable.bg_default)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** 秒数转为日期时间 */
	public static String getTime(long seconds) {
		// Seconds are multiplied by 1000 for Date and shown in the default time zone; for example,
		// 60 is one minute past the epoch.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	/** 应用的缓存目录（图片缓存也在其中），不存在时创建 */
	public static String createCacheFolder() {
		// x.app works only after x.Ext.init has run in NewsApplication.
		File folder = StorageUtils.getCacheDirectory(x.app());
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getPath();
	}

	/** 删除目录下的文件，deleteThisPath 为 true 时连目录一起删除 */
	public static void deleteFolderFile(String path, boolean deleteThisPath) throws IOException {
		File file = new File(path);
		// Children are deleted first, because File.delete fails on a directory that is not empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolderFile(child.getPath(), true);
				}
			}
		}
		// With deleteThisPath false, the top folder is emptied but kept; the first entry that
		// fails to delete throws IOException, and later entries are left in place.
		if (deleteThisPath && file.exists() && !file.delete()) {
			throw new IOException("cannot delete " + path);
		}
	}
}
