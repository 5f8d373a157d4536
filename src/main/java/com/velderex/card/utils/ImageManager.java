/*
 * Shows pictures from URLs in ImageViews. loadBitmap records the URL as the view's latest request
 * and queues a pool task; getBitmap either reads the cached file or downloads it first, then
 * decodes it. The bitmap is posted to the main thread, where it is set only if the view still
 * wants that same URL. viewUrls is shared by the calling thread and the main thread and is locked
 * on itself. A download is written to a ".tmp" file and renamed when complete.
 */
package com.velderex.card.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews on a small thread pool. Each picture is kept in FileCache under
 * the MD5 of its URL, so a second load of the same URL reads the file. A failed load leaves the
 * view as it was.
 */
public class ImageManager {

	private static final String TAG = "ImageManager";
	/**
	 * Both timeouts are in milliseconds: 5 s to connect and 30 s for any single read.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * At most three loads run at once; further requests wait in the pool's queue.
	 */
	private static final int THREAD_COUNT = 3;

	private FileCache fileCache;
	private ExecutorService executorService;
	/**
	 * Bound to the main looper, because setImageBitmap has to run on the UI thread.
	 */
	private Handler handler;
	// 每个视图最后请求的URL, an older load finishing late does not replace a newer picture
	private Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();

	public ImageManager(Context context) {
		fileCache = new FileCache(context);
		executorService = Executors.newFixedThreadPool(THREAD_COUNT);
		handler = new Handler(Looper.getMainLooper());
	}

	public void loadBitmap(final ImageView imageView, final String url) {
		synchronized (viewUrls) {
			// Recorded before queuing, so a later call for the same view overwrites this entry
			// even while the earlier task is still running.
			viewUrls.put(imageView, url);
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (viewUrls) {
							// Example: a view is asked for A and then for B. If A finishes after
							// B, the map holds B, so A's bitmap is dropped.
							if (!url.equals(viewUrls.get(imageView))) {
								return;
							}
						}
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(MD5(url));
		// The && short-circuits, so a download happens only when the file is missing; a failed
		// download gives null.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			// 不是图片, so the next load fetches it again
			file.delete();
		}
		return bitmap;
	}

	private boolean download(String url, File file) {
		// Bytes go to the ".tmp" file, and the final name appears only through the rename after
		// the whole body has been copied.
		File tmpFile = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmpFile);
			try {
				byte[] buffer = new byte[8 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmpFile.renameTo(file);
		} catch (Exception e) {
			Log.w(TAG, "load image failed " + url + ": " + e);
			// Removes the partial copy after any error in connecting, reading or writing.
			tmpFile.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Hex of the MD5 digest. Or-ing 0x100 forces three hex digits and substring(1) keeps the last
	 * two, so byte 0x0a gives "0a" and not "a", for 32 characters in all.
	 */
	private static String MD5(String sourceStr) {
		StringBuilder buf = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte b : md.digest(sourceStr.getBytes("UTF-8"))) {
				buf.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}
}
