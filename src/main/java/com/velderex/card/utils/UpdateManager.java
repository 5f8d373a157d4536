/*
 * Handles self-update in four steps. checkUpdate fetches the mobile or pad version file, stores
 * its version code, name and package file name in fields, and reports whether that code beats the
 * installed one. showNoticeDialog asks the user and passes the choice to listener.download.
 * showDownloadDialog shows a progress dialog and starts DownloadApkThread, which fetches the
 * package named by checkUpdate, reports progress, and on success sets apkFile for installApk. So
 * checkUpdate has to come before the download, and a successful download before installApk.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.selderix.tool.nfc.MyApplication;
import com.velderex.card.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：读取服务器上的版本文件
 * (&lt;update&gt;&lt;version&gt;CODE&lt;/version&gt;&lt;name&gt;NAME&lt;/name&gt;&lt;url&gt;FILE.apk&lt;/url&gt;&lt;/update&gt;)，
 * 下载其中的安装包并启动安装。
 */
public class UpdateManager implements Constants {

	private static final String TAG = "UpdateManager";
	private MyApplication app;
	/**
	 * downloading() is called on the download thread, while downloadFinished() is called on the
	 * main thread.
	 */
	private UpdateListener listener;
	private int versionCode;
	private String versionName;
	private String apkName;
	private File apkFile;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Volatile, because the Cancel button sets it on the main thread while the download loop reads
	 * it.
	 */
	private volatile boolean cancelUpdate = false;

	public interface UpdateListener {
		void download(boolean isUpdate);

		void downloadFinished(boolean isSuccess);

		void downloading(int progress);
	}

	public UpdateManager(MyApplication app, UpdateListener listener) {
		this.app = app;
		this.listener = listener;
	}

	/**
	 * 读取版本文件，版本号大于当前版本时返回true
	 */
	public boolean checkUpdate() {
		// Chooses the mobile or the pad version file based on app.isMobile().
		String path = BASE_URL + (app.isMobile() ? UPDATE_URL_MOBILE : UPDATE_URL_PAD);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			// Does network I/O, so checkUpdate blocks its caller until the file has been read or
			// fails.
			InputStream is = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("version".equals(tag)) {
						// A version that is not a number makes parseInt throw, which the catch
						// below turns into false.
						versionCode = Integer.parseInt(parser.nextText().trim());
					} else if ("name".equals(tag)) {
						versionName = parser.nextText().trim();
					} else if ("url".equals(tag)) {
						apkName = parser.nextText().trim();
					}
				}
				event = parser.next();
			}
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "check update failed", e);
			// On failure the version fields may keep whatever was parsed before the error.
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// versionCode stays 0 when the file has no version tag. Example: file 12, installed 11
		// gives true.
		return versionCode > app.getVersionCode();
	}

	/**
	 * 询问是否立即更新
	 */
	public void showNoticeDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本，立即更新吗？");
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only the listener reacts to the choice; this class starts nothing itself.
				listener.download(true);
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.download(false);
			}
		});
		builder.create().show();
	}

	/**
	 * 显示下载进度，并在后台线程下载安装包
	 */
	public void showDownloadDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("正在更新");
		View v = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download thread sees the flag at its next loop check.
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Started after the dialog exists, because the thread's final post dismisses
		// mDownloadDialog.
		new DownloadApkThread().start();
	}

	/**
	 * Touches a view, so it has to be called on the main thread after showDownloadDialog.
	 */
	public void setProgress(int progress) {
		mProgress.setProgress(progress);
	}

	/**
	 * 启动系统安装程序安装下载的文件
	 */
	public void installApk(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	private class DownloadApkThread extends Thread {

		@Override
		public void run() {
			boolean ok = false;
			HttpURLConnection conn = null;
			try {
				// Saved under the app's "apk" folder, with the file name taken from the version
				// file's url tag.
				File file = new File(app.getSavePath("apk"), apkName);
				conn = (HttpURLConnection) new URL(DOWNLOAD_URL + "/" + apkName).openConnection();
				// This is -1 when the server sends no length; progress then stays 0.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int count = 0;
				int lastProgress = -1;
				int numread;
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// The long arithmetic avoids int overflow on large files. Example: 5,000,000
					// of 20,000,000 bytes gives 25.
					int progress = length > 0 ? (int) (count * 100L / length) : 0;
					// Reports only changes, so there are at most 101 calls rather than one per 8
					// KB read.
					if (progress != lastProgress) {
						lastProgress = progress;
						listener.downloading(progress);
					}
				}
				fos.close();
				is.close();
				if (cancelUpdate) {
					file.delete();
					// A cancel returns before the main-thread post, so downloadFinished is not
					// called and the dialog was already dismissed by the button.
					return;
				}
				// Set only after a complete download that was not cancelled.
				apkFile = file;
				ok = true;
			} catch (Exception e) {
				Log.e(TAG, "download failed", e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// 结果在主线程通知（监听者会弹出Toast）
			final boolean result = ok;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mDownloadDialog.dismiss();
					listener.downloadFinished(result);
				}
			});
		}
	}
}
