/*
 * Robolectric tests that run the app's photo upload against the local CloudServer and check the
 * results in its upload folder and in the record's send flag. One server is shared by the whole
 * class: it starts before the tests and the instance held at the end is stopped afterwards. The
 * first test stops the server so that an upload fails and waits in the retry queue, then restarts
 * the server and runs the private re-queue step by reflection. The second test sets up photo files
 * and records of different ages and send states before Start.splash, then checks which photos were
 * re-sent and which files were deleted.
 */
package com.velderex.card.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.selderix.tool.nfc.MyApplication;
import com.selderix.tool.nfc.Start;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo upload queue, its retry, the re-queue of unsent photos and the photo clean-up at start. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

	/**
	 * One day in milliseconds, 86,400,000, used to backdate file modification times and record
	 * check times.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static CloudServer cloud;

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		cloud.stop();
	}

	/** A record of card 100001 taken at the given time, with a photo file (absent when content is null). */
	private static CardRecord photoRecord(MyApplication app, RecordDao dao, long time, String name, String content)
			throws Exception {
		// When content is null nothing is written, so the record points at a photo file that does
		// not exist.
		File photo = new File(app.getSavePath("photo"), name);
		if (content != null) {
			Files.write(photo.toPath(), content.getBytes("UTF-8"));
		}
		CardRecord record = dao.addRecord(100001, new Date(time), 1001, 1, 1, 1, 0, 0);
		dao.updateRecordImage(record.getIdx(), photo.getAbsolutePath());
		// Reads the record again so that the returned copy carries the image path set on the line
		// above.
		return dao.getRecord(record.getIdx());
	}

	private static File uploaded(String name) {
		return new File(cloud.uploadDir(), name);
	}

	@Test
	public void failedUploadIsRetriedAndMissingFileCountsAsSent() throws Exception {
		MyApplication app = Start.app(10001);
		Start.splash();
		RecordDao dao = app.getRecordDao();
		UploadManager uploads = app.getUploadManager();
		CardRecord record = photoRecord(app, dao, System.currentTimeMillis(), "retry.jpg", "photo-1");

		// With the server down the upload cannot connect, so the record should wait in the retry
		// queue (size 1) and keep send flag 0.
		cloud.stop();
		app.syncUploadFile(1001, 100001, record.getIdx(), record.getCheckTime(), record.getImage());
		Start.await(() -> uploads.getLosenSize() == 1, 10000);
		assertEquals(0, dao.getRecord(record.getIdx()).getImageSendFlag());

		// The static field is reassigned so that uploaded() and the @AfterClass stop use the new
		// instance; start also empties the upload folder again.
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
		// what the 2-minute timer does once the queue is idle
		Method move = UploadManager.class.getDeclaredMethod("moveLosenToUpload");
		move.setAccessible(true);
		move.invoke(uploads);
		Start.await(() -> dao.getRecord(record.getIdx()).getImageSendFlag() == 1, 10000);
		assertEquals("photo-1", new String(Files.readAllBytes(uploaded("retry.jpg").toPath()), "UTF-8"));
		// The server writes each query parameter as key=value followed by a newline, so the
		// trailing "\n" pins the whole value: "recordNumber=12\n" does not match a sidecar holding
		// 123.
		String params = new String(Files.readAllBytes(uploaded("retry.jpg.txt").toPath()), "UTF-8");
		assertTrue(params, params.contains("userId=1001\n") && params.contains("cardNumber=100001\n")
				&& params.contains("recordNumber=" + record.getIdx() + "\n"));
		assertEquals(0, uploads.getLosenSize());

		// A record whose photo file is absent is expected to be flagged as sent without any upload
		// and without entering the retry queue.
		CardRecord gone = photoRecord(app, dao, System.currentTimeMillis(), "gone.jpg", null);
		app.syncUploadFile(1001, 100001, gone.getIdx(), gone.getCheckTime(), gone.getImage());
		Start.await(() -> dao.getRecord(gone.getIdx()).getImageSendFlag() == 1, 10000);
		assertFalse(uploaded("gone.jpg").exists());
		assertEquals(0, uploads.getLosenSize());
	}

	@Test
	public void startRequeuesRecentUnsentPhotosAndRemovesWeekOldOnes() throws Exception {
		MyApplication app = Start.app(10001);
		long now = System.currentTimeMillis();
		File photos = app.getSavePath("photo");
		File old = new File(photos, "old.jpg");
		File week = new File(photos, "week.jpg");
		Files.write(old.toPath(), new byte[1]);
		Files.write(week.toPath(), new byte[1]);
		// 8 days old should be deleted at start and 6 days old kept, so the age limit lies between
		// them.
		old.setLastModified(now - 8 * DAY);
		week.setLastModified(now - 6 * DAY);
		// Records are inserted before Start.splash so that the start-up scan finds them.
		RecordDao dao = new RecordDao(app);
		// Three days old and unsent should not be re-sent; one hour old and unsent should be; the
		// record created at the current time is flagged as sent and should be skipped.
		photoRecord(app, dao, now - 3 * DAY, "stale.jpg", "stale");
		photoRecord(app, dao, now - 3600 * 1000L, "recent.jpg", "recent");
		CardRecord sent = photoRecord(app, dao, now, "sent.jpg", "sent");
		dao.updateImageSendFlag(sent.getIdx());

		Start.splash();
		// a photo queued behind anything the start queued (same weight, highest idx); sent once the cloud answered
		CardRecord last = photoRecord(app, dao, now, "last.jpg", "last");
		app.getUploadManager().addLosenQueue(last);
		// Waits for both conditions because the re-send and the file clean-up are separate pieces
		// of work, so neither one implies the other has finished.
		Start.await(() -> dao.getRecord(last.getIdx()).getImageSendFlag() == 1 && !old.exists(), 10000);
		assertTrue("unsent photo of the last day re-sent", uploaded("recent.jpg").exists());
		assertFalse("older than the re-send days", uploaded("stale.jpg").exists());
		assertFalse("already sent", uploaded("sent.jpg").exists());
		assertTrue("younger than 7 days kept", week.exists());
	}
}
