package com.velderex.card.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import cloud.CloudServer;
import com.selderix.tool.nfc.MainActivity;
import com.selderix.tool.nfc.MyApplication;
import com.selderix.tool.nfc.Start;
import com.velderex.card.obj.CardRecord;
import com.velderex.card.utils.RecordUtils;
import com.velderex.card.utils.VelderexUtils;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

/** UDP commands to the device's port, records of listened machines, and the frame rules. */
@RunWith(RobolectricTestRunner.class)
public class SocketHandleTest {

	private static final int CLOUD_PORT = 61005;
	private static CloudServer cloud;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
		// 10001 sent records up to 100000 before: above what the heartbeats of earlier tests' apps bring
		CardRecord sent = new CardRecord(100000, 0, new Date());
		try (DatagramSocket s = new DatagramSocket()) {
			send(s, sent.createData(10001), CLOUD_PORT);
		}
		for (int i = 0; i < 200 && cloud.highestRecord("10001") == null; i++) {
			Thread.sleep(10);
		}
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	/** The app's 30 s heartbeat goes on after the test: its socket is closed so the cloud forgets it. */
	@After
	public void closeSocket() {
		SocketHandle handle = ((MyApplication) RuntimeEnvironment.getApplication()).getSocketHandle();
		if (handle != null) {
			handle.close();
		}
	}

	@Test
	public void commandsToTheDevicePort() throws Exception {
		MainActivity main = Start.main(10001);
		MyApplication app = (MyApplication) main.getApplication();
		int port = app.getSocketHandle().getLocalPort();
		try (DatagramSocket pc = new DatagramSocket()) {
			pc.setSoTimeout(10000);
			// get time: the reply carries the device clock, the ext info goes to the cloud
			send(pc, frame(RecordUtils.TYPE_GET_TIME_HEADER, 10001, 0), port);
			byte[] reply = receive(pc);
			assertEquals(RecordUtils.TYPE_GET_TIME, RecordUtils.getDataType(reply));
			assertEquals(10001, RecordUtils.getSerialNo(reply));
			assertEquals(System.currentTimeMillis(), format.parse(RecordUtils.getDate(reply, 8)).getTime(), 5000);
			JSONObject ext = Start.await(() -> cloud.extInfo("10001") != null && cloud.extInfo("10001").has("versionName")
					&& cloud.extInfo("10001").length() == 9 ? cloud.extInfo("10001") : null, 10000);
			assertEquals("MOBILE", ext.getString("type"));
			assertEquals(Build.MODEL, ext.getString("model"));
			assertEquals("com.velderex.card", ext.getString("packageName"));
			assertEquals(app.getVersionName(), ext.getString("versionName"));

			// get server: the server's address and port
			send(pc, frame(RecordUtils.TYPE_GET_SERVER_HEADER, 10001, 0), port);
			reply = receive(pc);
			assertEquals(RecordUtils.TYPE_GET_SERVER, RecordUtils.getDataType(reply));
			assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(reply, 8, 12));
			assertEquals(CLOUD_PORT, VelderexUtils.convertByteToInt(reply[12], reply[13]));

			// get record: the stored record of that idx goes to the server
			CardRecord kept = app.getRecordDao().addRecord(100003, new Date(), 1003, 1, 1, 1, 0, 0);
			send(pc, frame(RecordUtils.TYPE_GET_RECORD_HEADER, 10001, kept.getIdx()), port);
			JSONObject sent = Start.await(() -> cloud.highestRecord("10001") != null
					&& cloud.highestRecord("10001").optInt("idx") == kept.getIdx() ? cloud.highestRecord("10001") : null, 10000);
			assertEquals("100003", sent.getString("cardNo"));

			// listen / unlisten control (opt at 11, machine at 12)
			byte[] control = frame(RecordUtils.TYPE_SET_CONTROL_HEADER, 10001, 0);
			control[11] = 1;
			System.arraycopy(VelderexUtils.convertIntToByte(10003), 0, control, 12, 4);
			send(pc, control, port);
			Start.await(() -> cloud.listens("10001").contains("10003"), 10000);
			assertTrue(app.getListenMachines().contains("10003"));
			control[11] = 2;
			send(pc, control, port);
			Start.await(() -> !cloud.listens("10001").contains("10003"), 10000);
			assertFalse(app.getListenMachines().contains("10003"));

			// set time: from another host than the server it is ignored; from the server (this host)
			// the device clock (Robolectric's System.currentTimeMillis) moves
			Date time = format.parse("2031-11-22 13:14:15");
			byte[] setTime = frame(RecordUtils.TYPE_SET_TIME_HEADER, 10001, 0);
			System.arraycopy(VelderexUtils.convertDateToByte(time), 0, setTime, 8, 7);
			try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
				send(other, setTime, port);
			}
			send(pc, frame(RecordUtils.TYPE_GET_TIME_HEADER, 10001, 0), port);
			receive(pc);
			assertTrue(ShadowSystem.currentTimeMillis() < time.getTime());
			send(pc, setTime, port);
			Start.await(() -> ShadowSystem.currentTimeMillis() >= time.getTime(), 10000);
			assertEquals(time.getTime(), ShadowSystem.currentTimeMillis(), 1000);
		}
	}

	@Test
	public void recordsOfListenedMachines() throws Exception {
		MainActivity main = Start.main(10001);
		MyApplication app = (MyApplication) main.getApplication();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		app.listenRecord("10002");
		Start.await(() -> cloud.listens("10001").contains("10002"), 10000);
		try (DatagramSocket m2 = new DatagramSocket()) {
			m2.setSoTimeout(10000);
			// the heartbeat tells the cloud where 10001 is now
			app.sendCardRecord(new CardRecord(0, 0, new Date()));
			Thread.sleep(200);
			// machine 10002 swipes Tom Smith's card: shown and spoken here
			JSONObject high = cloud.highestRecord("10002");
			CardRecord swipe = new CardRecord(high == null ? 1 : high.getInt("idx") + 1, 100003, new Date());
			swipe.setRecordType(CardRecord.RECORD_TYPE_CARD);
			send(m2, swipe.createData(10002), CLOUD_PORT);
			String spoken = Start.await(() -> shadowOf(tts).getLastSpokenText(), 10000);
			assertTrue(spoken, spoken.endsWith(",Tom Smith"));
			assertTrue(Start.texts(main.getWindow().getDecorView(), new StringBuilder()).toString().contains("Tom Smith"));

			// 10002 listens to 10001: a check-in here reaches it
			cloud.listens("10002").add("10001");
			Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
					Tag.createMockTag(new byte[] {1, 0, 1, 0}, new int[0], new Bundle[0], 0));
			ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
			byte[] record = receive(m2);
			assertEquals(10001, RecordUtils.getSerialNo(record));
			assertEquals(CardRecord.RECORD_TYPE_CARD, RecordUtils.getRecordType(record));
			assertEquals(100001, RecordUtils.getCardNo(record));
		}
	}

	@Test
	public void repeatsAndRecordFrames() throws Exception {
		// the same type and card within the period is ignored; no card is always ignored
		SocketHandle handle = new SocketHandle((MyApplication) RuntimeEnvironment.getApplication());
		int period = SocketHandle.REPEAT_RECEIVED_PERIOD;
		assertFalse(handle.checkRepeat(1, 100003, period));
		assertTrue(handle.checkRepeat(1, 100003, period));
		assertFalse(handle.checkRepeat(15, 100003, period));
		assertFalse(handle.checkRepeat(1, 100001, period));
		assertTrue(handle.checkRepeat(1, 0, period));
		assertTrue(handle.checkRepeat(1, -1, period));
		Thread.sleep(20);
		assertFalse(handle.checkRepeat(1, 100003, 10));

		// a card record read back: header, machine, idx, type, card, time
		Date time = format.parse("2024-03-15 07:45:30");
		CardRecord card = new CardRecord(42, 100003, time);
		card.setRecordType(CardRecord.RECORD_TYPE_CARD);
		byte[] data = card.createData(10002);
		assertEquals(64, data.length);
		assertEquals(RecordUtils.TYPE_NORMAL, RecordUtils.getDataType(data));
		assertEquals(10002, RecordUtils.getSerialNo(data));
		assertEquals(42, VelderexUtils.convertByteToInt(data, 8));
		assertEquals(CardRecord.RECORD_TYPE_CARD, RecordUtils.getRecordType(data));
		assertEquals(100003, RecordUtils.getCardNo(data));
		assertEquals(time, RecordUtils.getCheckTime(data));
		// a check-in by hand carries the user id; an unknown type gives no frame
		CardRecord hand = new CardRecord(43, 0, time);
		hand.setRecordType(CardRecord.RECORD_TYPE_USER);
		hand.setUserId(1003);
		assertEquals(1003, RecordUtils.getUserId(hand.createData(10002)));
		hand.setRecordType(2);
		assertNull(hand.createData(10002));
	}

	/** A 64-byte frame: header, serial number, then one int at 8. */
	private static byte[] frame(byte[] header, int serialNo, int at8) {
		return ByteBuffer.allocate(64).put(header).put(VelderexUtils.convertIntToByte(serialNo))
				.put(VelderexUtils.convertIntToByte(at8)).array();
	}

	private static void send(DatagramSocket s, byte[] data, int port) throws IOException {
		s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
	}

	private static byte[] receive(DatagramSocket s) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		s.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}
}
