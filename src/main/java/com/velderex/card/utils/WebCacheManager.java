package com.velderex.card.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files on a fixed pool of two threads into FileCache, each named by the MD5 of its URL
 * plus its suffix. A URL already in mTaskQueue is not queued again.
 */
public class WebCacheManager {

	private static final String TAG = "WebCacheManager";
	// 连接超时
	private static final int CONNECT_TIMEOUT = 5000;
	// 读取超时
	private static final int READ_TIMEOUT = 30000;
	// 缓冲区大小
	private static final int BUFFER_SIZE = 8 * 1024;
	// 线程池线程数量
	private static final int THREAD_COUNT = 2;
	// 任务队列
	private List<LoadFileTask> mTaskQueue;
	// 文件缓存，用于获取文件
	private FileCache mFileCache;
	// 线程池
	private ExecutorService mExecutorService;

	public WebCacheManager(Context context) {
		mTaskQueue = new ArrayList<LoadFileTask>();
		mFileCache = new FileCache(context);
		mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	public void loadFile(CacheEntity entity, FinishedListener listener) {
		enquequeLoadFile(entity, listener);
	}

	private void enquequeLoadFile(CacheEntity entity, FinishedListener listener) {
		// A second request for a URL that is still queued is dropped, so its listener is never
		// called. The check and the add are one step, so a URL is never queued twice.
		synchronized (mTaskQueue) {
			if (!isTaskExisted(entity.getUrl())) {
				LoadFileTask task = new LoadFileTask(entity, listener);
				mTaskQueue.add(task);
				mExecutorService.execute(task);
			}
		}
	}

	private boolean isTaskExisted(String url) {
		synchronized (mTaskQueue) {
			int size = mTaskQueue.size();
			for (int i = 0; i < size; i++) {
				LoadFileTask task = mTaskQueue.get(i);
				if (task != null && task.getUrl().equals(url))
					return true;
			}
			return false;
		}
	}

	private void removeTask(LoadFileTask task) {
		// destroy() drops the queue while started and queued tasks still finish.
		List<LoadFileTask> queue = mTaskQueue;
		if (queue != null) {
			synchronized (queue) {
				queue.remove(task);
			}
		}
	}

	/**
	 * shutdown() refuses new tasks but lets started and queued ones finish.
	 */
	public void destroy() {
		mTaskQueue.clear();
		mTaskQueue = null;
		mExecutorService.shutdown();
		mExecutorService = null;
	}

	private class LoadFileTask implements Runnable {

		private CacheEntity entity;
		private FinishedListener listener;

		LoadFileTask(CacheEntity entity, FinishedListener listener) {
			this.entity = entity;
			this.listener = listener;
		}

		@Override
		public void run() {
			boolean success = true;
			String url = entity.getUrl();
			File file = mFileCache.getFile(MD5(url) + getSuffix(url));
			// An existing file counts as cached and is reused with no download.
			if (!file.exists()) {
				Log.i(TAG, "load file from web " + url);
				success = loadFileFromWeb(url, file);
			}
			// Removed before the listener runs, so the listener may request the same URL again.
			removeTask(this);
			if (success) {
				String localPath = file.getAbsolutePath();
				entity.setLocalPath(localPath);
				// Runs on a pool thread, not the main thread.
				listener.onFinished(url, localPath);
			} else {
				// A failed or short download is deleted so a later request retries it.
				file.delete();
			}
		}

		private String getUrl() {
			return entity.getUrl();
		}
	}

	private String getSuffix(String url) {
		// Suffix runs from the last '.' of the file name to the end. A URL whose file name has no
		// '.' gives no suffix.
		int dot = url.lastIndexOf('.');
		return dot > url.lastIndexOf('/') ? url.substring(dot) : "";
	}

	private boolean loadFileFromWeb(String url, File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			int contentLength = conn.getContentLength();
			int fileLength = copyStream(in, out);
			// Success needs the copied byte count to equal Content-Length. A response with no
			// length (chunked or compressed) reports -1 and counts as complete once it has ended.
			return contentLength==-1 || contentLength==fileLength;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		return false;
	}

	private static int copyStream(InputStream in, OutputStream out)
			throws Exception {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n = 0;
		int size = 0;
		while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
			out.write(buffer, 0, n);
			size += n;
		}
		return size;
	}

	private static String MD5(String sourceStr) {
		StringBuffer buf = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sourceStr.getBytes());
			byte b[] = md.digest();
			int i;
			// Each byte is made unsigned and padded to two digits: -1 becomes 255 and then "ff",
			// and 10 becomes "0a".
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	static public interface FinishedListener {
		public void onFinished(String url, String localPath);
	}

	static public interface CacheEntity {
		public String getUrl();

		public String getLocalPath();

		public void setLocalPath(String localPath);
	}
}
