/*
 * Copies this process's logcat output into a log file. getInstance makes one shared instance on
 * its first call. startService starts a LogThread that runs logcat filtered to this pid and
 * appends each line to the day's file. stopService clears the running flag, kills logcat and
 * interrupts the thread. logThread is guarded by the synchronized methods, and each thread's
 * process field by that thread's monitor.
 */
package com.velderex.card.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Copies this process's logcat output into a dated file (yyyy-MM-dd.log) under external
 * storage's dir. One instance per process; startService starts the copy, stopService ends it.
 */
public class LogCatHelper {

	private static final String TAG = "LogCatHelper";
	/**
	 * Only the first getInstance call's dir is used; later arguments are ignored.
	 */
	private static LogCatHelper instance = null;
	private File logDir;
	private LogThread logThread = null;

	private LogCatHelper(Context context, String dir) {
		logDir = new File(Environment.getExternalStorageDirectory(), dir);
	}

	public static synchronized LogCatHelper getInstance(Context context, String dir) {
		if (instance == null) {
			instance = new LogCatHelper(context, dir);
		}
		return instance;
	}

	public synchronized void startService() {
		// Calling start while a copy is running does nothing.
		if (logThread == null) {
			logThread = new LogThread(String.valueOf(Process.myPid()));
			logThread.start();
		}
	}

	public synchronized void stopService() {
		if (logThread != null) {
			logThread.stopLogs();
			// Clearing the field lets a later startService create a fresh thread.
			logThread = null;
		}
	}

	private class LogThread extends Thread {

		private String pid;
		/**
		 * Volatile, because stopLogs writes it from another thread while run() reads it.
		 */
		private volatile boolean running = true;
		private java.lang.Process process = null;

		LogThread(String pid) {
			this.pid = pid;
			setName("LogCatHelper.LogThread");
		}

		/**
		 * Destroying logcat ends its output, so a readLine blocked in run() returns and the loop
		 * exits; the flag alone would wait for the next log line.
		 */
		void stopLogs() {
			running = false;
			synchronized (this) {
				if (process != null) {
					process.destroy();
				}
			}
			interrupt();
		}

		@Override
		public void run() {
			BufferedReader reader = null;
			OutputStream out = null;
			try {
				// Shares the lock with stopLogs: a stop that came first means logcat is never
				// started, and otherwise process is assigned under the lock so that stopLogs sees
				// it.
				synchronized (this) {
					if (!running) {
						return;
					}
					process = new ProcessBuilder("logcat", "-v", "time", "--pid=" + pid)
							.redirectErrorStream(true).start();
				}
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				logDir.mkdirs();
				// The date is taken once, so a copy running past midnight keeps writing to the
				// first day's file.
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				// Opened in append mode, so restarts on the same day add to the same file.
				out = new FileOutputStream(new File(logDir, date + ".log"), true);
				String line;
				while (running && (line = reader.readLine()) != null) {
					out.write((line + "\n").getBytes());
					// Flushing each line keeps the file current if the process is killed.
					out.flush();
				}
			} catch (IOException e) {
				// 没有logcat程序或存储不可写
				Log.i(TAG, "log copy ended: " + e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				// Destroys logcat again when the loop ended through an exception or the end of the
				// stream.
				synchronized (this) {
					if (process != null) {
						process.destroy();
					}
				}
			}
		}
	}
}
