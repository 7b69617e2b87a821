/*
 * Clears cached data selected by mode bits: mode 3 clears both kinds and mode 0 clears nothing.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;

import java.io.File;

public class ClearCacheUtil {

	/**
	 * mode is a bit set: 1 clears the files under the app's cache directory, 2 the WebView's
	 * cache databases.
	 */
	public static void clearCache(Context context, int mode) {
		if ((mode & 1) != 0) {
			deleteContents(context.getCacheDir());
		}
		if ((mode & 2) != 0) {
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");
		}
	}

	/**
	 * Works depth first and empties each directory before deleting it, while the starting
	 * directory itself is kept. A plain file lists as null, so the recursion stops there and the
	 * caller deletes it.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteContents(file);
			file.delete();
		}
	}
}
