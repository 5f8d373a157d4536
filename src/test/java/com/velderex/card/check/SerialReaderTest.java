package com.velderex.card.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.selderix.tool.nfc.MainActivity;
import com.selderix.tool.nfc.MyApplication;
import com.selderix.tool.nfc.Start;
import com.velderex.card.db.RecordDao;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The serial readers of a BIGPAD: FIFOs play /dev/ttyS2, /dev/ttyS3 (IC card) and /dev/ttyS4 (RFID).
 * A readable /dev/ttyS2 makes every device a BIGPAD, so the FIFOs are removed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {

	private static final String[] PORTS = { "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4" };
	private static CloudServer cloud;

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		removePorts();
		cloud.stop();
	}

	@Before
	public void makePorts() throws Exception {
		removePorts();
		for (String p : PORTS) {
			assertEquals(0, new ProcessBuilder("mkfifo", p).inheritIO().start().waitFor());
		}
	}

	/** Removes the FIFOs (only FIFOs: a real device file stays). */
	@After
	public void removeFifos() {
		removePorts();
	}

	private static void removePorts() {
		for (String p : PORTS) {
			try {
				Path path = Paths.get(p);
				if (((Integer) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS) & 0170000) == 0010000) {
					Files.delete(path);
				}
			} catch (Exception e) {
				// not there
			}
		}
	}

	/** One frame as one 512-byte write, so each of the reader's 512-byte reads gets exactly one frame. */
	private static void send(String port, byte[] head, String text) throws Exception {
		byte[] frame = new byte[512];
		System.arraycopy(head, 0, frame, 0, head.length);
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, frame, head.length, t.length);
		try (RandomAccessFile f = new RandomAccessFile(port, "rw")) {
			f.write(frame);
		}
	}

	private static RecordDao dao() {
		return ((MyApplication) RuntimeEnvironment.getApplication()).getRecordDao();
	}

	private static int records(int cardNo) {
		return dao().getRecordsByCard(cardNo).size();
	}

	private static void awaitRecords(int cardNo, int count) {
		Start.await(() -> records(cardNo) >= count, 10000);
	}

	// The start may store the cloud's highest record (from an earlier test), so counts are taken after it.

	@Test
	public void cardOnEachSerialReaderChecksIn() throws Exception {
		MainActivity main = Start.main(10001);
		int before = records(100001);
		// IC card frame: a non-zero lead byte, then the card id as 8 hex digits, last byte first
		send("/dev/ttyS2", new byte[] { 0x02 }, "00010001");
		Start.await(() -> Start.texts(main.getWindow().getDecorView(), new StringBuilder()).indexOf("张小明") >= 0, 10000);
		awaitRecords(100001, before + 1);
		send("/dev/ttyS3", new byte[] { 0x02 }, "00010001");
		awaitRecords(100001, before + 2);
		// RFID frame 02 05 + the card id's 4 bytes
		send("/dev/ttyS4", new byte[] { 0x02, 0x05, 0x01, 0x00, 0x01, 0x00 }, "");
		awaitRecords(100001, before + 3);
		assertTrue(dao().getRecordsByCard(100001).subList(0, 3).stream().allMatch(r -> r.getRecordType() == 1 && r.getUserId() == 1001));

		// the /dev/ttyS3 reader closed and opened again reads on
		CardReceiver reader = ReflectionHelpers.getField(main, "icCardReceiverNew");
		reader.closeSerialPort();
		reader.initSerialPort();
		int[] n = IntStream.of(100002, 100003).map(SerialReaderTest::records).toArray();
		send("/dev/ttyS3", new byte[] { 0x02 }, "00010002");
		send("/dev/ttyS3", new byte[] { 0x02 }, "00010003");
		awaitRecords(100002, n[0] + 1);
		awaitRecords(100003, n[1] + 1);
	}

	@Test
	public void framesAndRepeatPeriods() throws Exception {
		Start.main(10001);
		int[] n = IntStream.of(100001, 100002, 100003, 200001).map(SerialReaderTest::records).toArray();
		// IC card: a frame with a zero lead byte is ignored; the same card again within 5 s is not reported
		send("/dev/ttyS2", new byte[] { 0x00 }, "00010002");
		send("/dev/ttyS2", new byte[] { 0x02 }, "00010001");
		awaitRecords(100001, n[0] + 1);
		send("/dev/ttyS2", new byte[] { 0x02 }, "00010001");
		send("/dev/ttyS2", new byte[] { 0x02 }, "00010003");
		awaitRecords(100003, n[2] + 1);
		// RFID: ASCII hex and Wiegand decimal frames; the same card again within 60 s is not reported
		send("/dev/ttyS4", new byte[] { 0x02, 0x30, 0x31 }, "00000186A2");
		awaitRecords(100002, n[1] + 1);
		send("/dev/ttyS4", new byte[] { 0x02, 0x30, 0x31 }, "00000186A2");
		send("/dev/ttyS4", new byte[] { 0x02, 0x30, 0x31 }, "00FFFFFFFF"); // above the largest int: no card, the reader goes on
		send("/dev/ttyS4", new byte[0], "0000200001");
		awaitRecords(200001, n[3] + 1);
		assertEquals(n[0] + 1, records(100001));
		assertEquals(n[1] + 1, records(100002));
	}
}
