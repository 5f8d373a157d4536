/*
 * Uploads image files for card records over HTTP on one background thread. addQueue and
 * addLosenQueue put UploadFileTask entries on a priority queue, and CommandThread takes and runs
 * them one at a time. Each task posts its file as multipart form data, with the record details in
 * the query string. A successful upload marks the record's image as sent through RecordDao. A
 * failed one goes to losenQueue, and a timer every two minutes moves those tasks back into the
 * upload queue once it is empty.
 */
package com.velderex.card.utils;

import android.util.Log;

import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import com.selderix.tool.nfc.MyApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class UploadManager implements Constants {

	private static final String TAG = "UploadManager";
	private static final String UPLOAD_FILE_FORM_NAME = "file1";
	private MyApplication app;
	private volatile boolean stoped;
	private Thread commandThread;
	/**
	 * Lower weight sorts first, so new uploads (0) are taken before retries (1).
	 */
	private static final int WEIGHT_NEW = 0;
	private static final int WEIGHT_LOSEN = 1;
	private DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final int BUFFER_SIZE=8192;
	/**
	 * Tasks are ordered by compareTo: first by weight, then by idx ascending.
	 */
	private BlockingQueue<UploadFileTask> uploadQueue = new PriorityBlockingQueue<UploadManager.UploadFileTask>();
	private Queue<UploadFileTask> losenQueue = new ConcurrentLinkedQueue<UploadFileTask>();
	private String lastFileName;
	private RecordDao recordDao=null;
	/**
	 * Two minutes in milliseconds, used both as the timer's first delay and as its period.
	 */
	private static final int REUPLOAD_PERIOD=2*60*1000;
	private Timer timer = new Timer();

	public UploadManager(MyApplication app) {

		this.app = app;
		recordDao = app.getRecordDao();
		commandThread=new CommandThread();
		commandThread.start();
		
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				// The Timer runs on its own thread. Retries are moved only when the upload queue
				// is empty at that tick, so pending new uploads are not held up behind them.
				if(uploadQueue.size()==0 && losenQueue.size()>0){
					
					Log.i(TAG, "move losen list to upload list");
					moveLosenToUpload();
				}
			}
		}, REUPLOAD_PERIOD, REUPLOAD_PERIOD);
	}

	public void addQueue(int userId, int cardNo, int idx, Date pictureTime, String fileName) {

		uploadQueue.offer(new UploadFileTask(WEIGHT_NEW, userId,
				cardNo, idx, pictureTime, fileName));
	}
	
	public void addLosenQueue(CardRecord record){
		
		// The record's fields are queued directly into the upload queue, weighted as a retry.
		uploadQueue.offer(new UploadFileTask(WEIGHT_LOSEN, record.getUserId(),
				record.getCardNo(), record.getIdx(), record.getCheckTime(), record.getImage()));
	}
	
	private void moveLosenToUpload(){
		
		while(!losenQueue.isEmpty()){
			UploadFileTask task = losenQueue.poll();
			// Setting the weight again means the moved task sorts after any new upload.
			task.weight = WEIGHT_LOSEN;
			uploadQueue.offer(task);
		}
	}

	private class CommandThread extends Thread {

		public CommandThread() {
			this.setName("ThreadManager.CommandThread");
		}

		@Override
		public void run() {
			
			while (!stoped) {
				try {
					// Each task runs on this thread, so uploads never overlap and lastFileName is
					// read and written only here.
					Runnable command = uploadQueue.take();
					command.run();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	private class UploadFileTask implements Runnable, Comparable<UploadFileTask> {

		private int weight;
		private int userId;
		private int cardNo;
		private int idx;
		private Date pictureTime;
		private String fileName;
		private int failCount;

		public UploadFileTask(int weight, int userId, int cardNo, int idx,
				Date pictureTime, String fileName) {
			this.weight = weight;
			this.userId = userId;
			this.cardNo = cardNo;
			this.idx = idx;
			this.pictureTime = pictureTime;
			this.fileName = fileName;
		}

		@Override
		public int compareTo(UploadFileTask o) {

			// Example: weight 0 against weight 1 gives -1, so the new task comes first. With equal
			// weights, idx 5 comes before idx 7.
			int result = -1;
			if (this.weight >= o.getWeight()) {
				if (this.weight > o.getWeight()) {
					result = 1;
				} else {
					if (this.idx < o.getIdx()) {
						result = -1;
					} else if (this.idx > o.getIdx()) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}

			return result;
		}

		public int getWeight() {
			return weight;
		}

		public int getIdx() {
			return idx;
		}

		@Override
		public void run() {
			
			// A retry without its own file name is dropped. A named task records its name in
			// lastFileName. An unnamed first attempt borrows lastFileName, or is dropped if there
			// is none. Once borrowed, the name stays on the task for later retries.
			if(failCount>0 && fileName==null){
				return;
			} else if (fileName != null) {
				lastFileName = fileName;
			} else if (lastFileName == null) {
				return;
			} else {
				
				fileName = lastFileName;
			}
			
			boolean success = uploadFile();
			if (success) {
				// This also runs when the file was missing, because uploadFile reports that case
				// as a success.
				recordDao.updateImageSendFlag(idx);
			} else{
				failCount++;
				// failCount counts failed attempts. The task waits in losenQueue until the timer
				// moves it back.
				losenQueue.offer(this);
			}
		}

		private boolean uploadFile() {

			HttpURLConnection con = null;
			FileInputStream fStream = null;
			try {
				final File file = new File(fileName);

				// A missing file counts as success, so its record is marked sent and never
				// retried.
				if (!file.exists()) {
					return true;
				}
				
				String actionUrl = app.getProps().getUploadUrl();

				actionUrl += "?userId=" + userId;
				actionUrl += "&serialNumber=" + app.getSerialNo();

				// A cardNo of zero or less sends an empty cardNumber parameter.
				if (cardNo > 0) {
					actionUrl += "&cardNumber=" + cardNo;
				} else {
					actionUrl += "&cardNumber=";
				}

				actionUrl += "&recordNumber=" + idx;
				// The formatted time is URL-encoded, so the space becomes + and each colon becomes
				// %3A.
				actionUrl += "&recordTime="
						+ URLEncoder
								.encode(dateFormat.format(pictureTime), "UTF-8");
				actionUrl += "&fileName=" + file.getName();

				URL url = new URL(actionUrl);
				con = (HttpURLConnection) url.openConnection();
				// Connect timeout is 5 s and read timeout is 30 s.
				con.setConnectTimeout(5 * 1000);
				con.setReadTimeout(30 * 1000);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestProperty("Charset", "UTF-8");

				fStream = new FileInputStream(file);

				post(con, fStream, file.getName());

				fStream.close();

				// getInputStream throws an IOException for an HTTP error status, so a rejected
				// upload counts as a failure.
				readResult(con);
				
				con.disconnect();

			} catch (Exception e) {
				
				e.printStackTrace();
				
				// On failure, the file stream and the connection are closed here and false is
				// returned.
				if (fStream != null) {
					try {
						fStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				if (con != null) {
					con.disconnect();
				}
				
				return false;
			}

			return true;
		}

	}

	private void readResult(HttpURLConnection con) throws IOException {

		// The response body is read in 8 KB chunks until end of stream.
		byte[] buf = new byte[BUFFER_SIZE];
		InputStream is = con.getInputStream();
		int res = is.read(buf);

		// the response body is read and discarded
		while (res != -1) {
			res = is.read(buf);
		}
	}

	private void put(HttpURLConnection con, FileInputStream fStream)
			throws IOException {

		// Sends the raw file bytes as the request body of a PUT.
		con.setRequestMethod("PUT");
		con.setRequestProperty("Content-Type", "application/image");
		con.connect();

		OutputStream os = con.getOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];

		int length = -1;
		while ((length = fStream.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
		os.flush();
		os.close();
	}

	private void post(HttpURLConnection con, FileInputStream fStream, String fileName)
			throws IOException {

		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type",
				"multipart/form-data;boundary" + "========================");
		con.connect();

		
		// The body holds an opening boundary line, then a part header with the form field name and
		// the file name, then a blank line, the file bytes and a closing boundary line.
		DataOutputStream ds = new DataOutputStream(con.getOutputStream());
		ds.writeBytes("--" + "=======================" + "\r\n");
		ds.writeBytes("Content-Disposition: form-data; " + "name=\""
				+ UPLOAD_FILE_FORM_NAME + "\";" + "filename=\""
				+ fileName + "\"" + "\r\n");
		ds.writeBytes("\r\n");

		byte[] buffer = new byte[BUFFER_SIZE];

		int length = -1;
		while ((length = fStream.read(buffer)) != -1) {
			ds.write(buffer, 0, length);
		}
		ds.writeBytes("\r\n");
		ds.writeBytes("--" + "=======================" + "--" + "\r\n");
		ds.flush();
		ds.close();
	}
	
	/**
	 * Number of tasks still waiting in the upload queue; getLosenSize gives the count of failed
	 * tasks waiting to be moved back.
	 */
	public int getUploadSize(){
		return uploadQueue.size();
	}
	
	public int getLosenSize(){
		return losenQueue.size();
	}
	
}
