package com.velderex.card.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's download cache folder; downloaded files are kept there by name.
 */
public class FileCache {

	private static final String DIR_NAME = "download";
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), DIR_NAME);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String name) {
		return new File(cacheDir, name);
	}
}
