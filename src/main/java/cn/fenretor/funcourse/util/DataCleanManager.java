/*
 * Empties the app's external cache directory by deleting its contents depth first, but only while
 * external storage is mounted.
 */
package cn.fenretor.funcourse.util;

import java.io.File;

import android.content.Context;
import android.os.Environment;

/**
 * 缓存清理
 */
public class DataCleanManager {

	/**
	 * 清除外部 cache 目录下的内容 (/mnt/sdcard/Android/data/包名/cache)
	 */
	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	private static void deleteFilesByDirectory(File directory) {
		// A null or non-directory path does nothing; the top directory itself is never deleted.
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File item : files) {
			if (item.isDirectory()) {
				// Children go first because File.delete fails on a non-empty directory; failed
				// deletes are not reported.
				deleteFilesByDirectory(item);
			}
			item.delete();
		}
	}
}
