package com.velderex.card.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import cloud.CloudServer;
import com.selderix.tool.nfc.MainActivity;
import com.selderix.tool.nfc.MyApplication;
import com.selderix.tool.nfc.Start;
import com.velderex.card.R;
import com.velderex.card.db.RecordDao;
import com.velderex.card.obj.CardRecord;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Body temperature from the classic (SPP) and LE thermometers on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BodyTempTest.Thermometer.class)
public class BodyTempTest {

	static final String ADDR = "00:11:22:33:44:55";
	private static CloudServer cloud;
	private BluetoothDevice dev;

	/**
	 * Robolectric plays only the secure RFCOMM socket; this plays the insecure one the app opens: one
	 * socket a connect, held in connect() until the test lets it through.
	 */
	@Implements(BluetoothDevice.class)
	public static class Thermometer extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice real;
		volatile BluetoothSocket socket;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
			ReflectionHelpers.setField(s, "mDevice", real);
			shadowOf(s).blockConnect();
			return socket = s;
		}

		/** Lets the app's connect through and returns the socket. */
		public static BluetoothSocket connect(BluetoothDevice dev) {
			Thermometer t = Shadow.extract(dev);
			BluetoothSocket s = Start.await(() -> t.socket, 10000);
			shadowOf(s).unblockConnect();
			return s;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		cloud.stop();
	}

	/** The main screen with thermometer BF4030 at ADDR (bluetoothMode 0 classic, 1 LE), speech ready. */
	private ActivityController<MainActivity> main(int bluetoothMode, int swingMode) {
		RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit().putString("bluetoothAddress", ADDR)
				.putInt("bluetoothMode", bluetoothMode).putInt("swingMode", swingMode).commit();
		dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		shadowOf(dev).setName("BF4030");
		Start.app(10001);
		Intent next = shadowOf(Start.splash()).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return main;
	}

	/** Card 100001 (张小明) on the phone's NFC. */
	private static void swipe(ActivityController<MainActivity> main) {
		Tag tag = Tag.createMockTag(new byte[] { 1, 0, 1, 0 }, new int[0], new Bundle[0], 0L);
		main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	/** BF4030 frame: ff, tenths of a degree high and low byte, their xor. */
	public static byte[] frame(int tenths) {
		return b(0xff, tenths >> 8, tenths & 0xff, (tenths >> 8) ^ (tenths & 0xff));
	}

	static byte[] b(int... v) {
		byte[] out = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			out[i] = (byte) v[i];
		}
		return out;
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Waits until text is the last thing spoken after the count before. */
	private static void awaitSpoken(int before, String text) {
		Start.await(() -> spoken().size() > before && spoken().get(spoken().size() - 1).equals(text), 10000);
	}

	private static String bodyTempText(MainActivity main) {
		return ((TextView) main.findViewById(R.id.text_body_temp)).getText().toString();
	}

	/** Today's type 14 records of card 100001, read back whole. */
	private static List<CardRecord> tempRecords() {
		RecordDao dao = ((MyApplication) RuntimeEnvironment.getApplication()).getRecordDao();
		return dao.getRecordsByCard(100001).stream().filter(r -> r.getRecordType() == 14).map(r -> dao.getRecord(r.getIdx()))
				.collect(Collectors.toList());
	}

	private static void send(BluetoothSocket s, byte[] data) throws IOException {
		shadowOf(s).getInputStreamFeeder().write(data);
		shadowOf(s).getInputStreamFeeder().flush();
	}

	@Test
	public void classicReadingPairsWithLastSwipe() throws Exception {
		ActivityController<MainActivity> c = main(0, 0);
		MainActivity main = c.get();
		BluetoothSocket s = Thermometer.connect(dev);
		Start.await(() -> bodyTempText(main).equals("已连接"), 10000);
		assertTrue(spoken().contains("体温计已连接"));

		swipe(c);
		int n = spoken().size();
		send(s, frame(365));
		awaitSpoken(n, "张小明体温36.5度，体温正常");
		Start.await(() -> bodyTempText(main).equals("36.5"), 5000);
		CardRecord r = tempRecords().get(0);
		assertEquals(1001, r.getUserId());
		assertEquals(36.5f, r.getBodyTemp(), 0.001f);
		Start.await(() -> cloud.highestRecord("10001") != null && cloud.highestRecord("10001").optInt("idx") == r.getIdx(), 5000);
		assertEquals(14, cloud.highestRecord("10001").getInt("recordType"));

		// the thermometer goes away
		shadowOf(s).getInputStreamFeeder().close();
		Start.await(() -> bodyTempText(main).equals("未连接"), 5000);
		assertTrue(spoken().contains("体温计已断开"));
	}

	@Test
	public void leReadingThenSwipe() throws Exception {
		ActivityController<MainActivity> c = main(1, 1);
		MainActivity main = c.get();
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic temp = new BluetoothGattCharacteristic(UUID.fromString("00002AF0-0000-1000-8000-00805F9B34FB"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		temp.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(temp);
		shadowOf(dev).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(temp);
		});
		// the handle starts scanning 3 s after the screen opens, and connects when the address shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Start.await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000);
		// to every scan: an earlier test's reader search may be scanning too
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			cb.onLeScan(dev, -50, new byte[0]);
		}
		shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		Start.await(() -> bodyTempText(main).equals("已连接"), 5000);
		assertTrue(spoken().contains("体温计已连接"));

		int n = spoken().size();
		BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
		temp.setValue(frame(365));
		shadowOf(g).getGattCallback().onCharacteristicChanged(g, temp, frame(365));
		awaitSpoken(n, "体温36.5度，体温正常");
		Start.await(() -> bodyTempText(main).equals("36.5"), 5000);

		swipe(c);
		assertEquals("张小明体温36.5度，体温正常", spoken().get(spoken().size() - 1));
		CardRecord r = tempRecords().get(0);
		assertEquals(36.5f, r.getBodyTemp(), 0.001f);
		Start.await(() -> cloud.highestRecord("10001") != null && cloud.highestRecord("10001").optInt("idx") == r.getIdx(), 5000);
		assertEquals(14, cloud.highestRecord("10001").getInt("recordType"));
		// the reading served that card; the next swipe asks for a new one
		swipe(c);
		assertEquals("测体温模式，请先测体温再刷卡", spoken().get(spoken().size() - 1));
		assertEquals(1, tempRecords().size());
	}

	@Test
	public void spokenBandsAndPairingWindow() throws Exception {
		ActivityController<MainActivity> c = main(0, 0);
		BluetoothSocket s = Thermometer.connect(dev);
		// readings with no swipe before them carry no name
		String[][] bands = { { "320", "体温32.0度，体温正常" }, { "374", "体温37.4度，体温正常" },
				{ "375", "体温37.5度，发热预警，请医务人员检查确认" }, { "385", "体温38.5度，发热预警，请医务人员检查确认" },
				{ "319", "体温31.9度，体温异常，请重新检测" }, { "400", "体温40.0度，体温异常，请重新检测" } };
		for (String[] band : bands) {
			int n = spoken().size();
			send(s, frame(Integer.parseInt(band[0])));
			awaitSpoken(n, band[1]);
		}
		// an out-of-range reading after a swipe is not stored
		swipe(c);
		int n = spoken().size();
		send(s, frame(410));
		awaitSpoken(n, "体温41.0度，体温异常，请重新检测");
		assertEquals(0, tempRecords().size());
	}

	@Test
	public void parserFrames() {
		// valid frames, each as long as getDataLength says for its name
		byte[] bf = frame(365);
		byte[] fsrkb = b(0xfe, 0, 0, 0, 0, 0x01, 0x6d, 0, 0, 0, 0, 0, 0x6c);
		byte[] ynf = b(0xff, 0, 0, 0, 0, 0, 0x01, 0x6d, 0, 0x6c);
		String[] names = { "BF4030", "bf4030-iphone", "bf4030-android", "FSRKB-EWQ01", "YNF-BT" };
		byte[][] frames = { bf, bf, bf, fsrkb, ynf };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], frames[i].length, BodyTempParser.getDataLength(names[i]));
			assertEquals(names[i], 36.5f, BodyTempParser.parser(names[i], frames[i]), 0.001f);
		}
		assertEquals(36.5f, BodyTempParser.parser("bf4030", bf), 0.001f);
		// a partial frame is no reading
		assertEquals(0f, BodyTempParser.parser("BF4030", b(0xff, 0x01)), 0f);
		// invalid: unknown name, bad lead byte, bad check bytes, FSRKB's 0xee error value
		assertEquals(0f, BodyTempParser.parser("XYZ", bf), 0f);
		assertEquals(0f, BodyTempParser.parser("BF4030", b(0xfe, 0x01, 0x6d, 0x6c)), 0f);
		assertEquals(0f, BodyTempParser.parser("BF4030", b(0xff, 0x01, 0x6d, 0x6d)), 0f);
		assertEquals(0f, BodyTempParser.parser("FSRKB-EWQ01", b(0xfe, 0, 0, 0, 0, 0x01, 0x6d, 0, 0, 0, 0, 0, 0x6d)), 0f);
		assertEquals(0f, BodyTempParser.parser("FSRKB-EWQ01", b(0xfe, 0, 0, 0, 0, 0xee, 0x6d, 0, 0, 0, 0, 0, 0xee ^ 0x6d)), 0f);
		assertEquals(0f, BodyTempParser.parser("YNF-BT", b(0xff, 0, 0, 0, 0, 0, 0x01, 0x6d, 0, 0x6d)), 0f);
		assertEquals(0f, BodyTempParser.parser("YNF-BT", b(0xfe, 0, 0, 0, 0, 0, 0x01, 0x6d, 0, 0x6c)), 0f);
	}

	/** Classic discovery mode (model S01): one receiver however often monitor runs; no receiver nor scan after release. */
	@Test
	public void discoveryEndsAtRelease() {
		ShadowBuild.setModel("S01");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		NEBluetoothHandle h = new NEBluetoothHandle(a);
		h.monitor(ADDR);
		h.monitor(ADDR);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		assertEquals(1, shadowOf(a.getApplication()).getReceiversForIntent(found).size());
		// a scan ends, the next is due in 2 s, and the handle is released before
		adapter.cancelDiscovery();
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		h.release();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(adapter.isDiscovering());
		assertTrue(shadowOf(a.getApplication()).getReceiversForIntent(found).isEmpty());
	}

	/** LE on a TVBOX: each drop scans again, and the next connect closes the earlier client; release ends the scan. */
	@Test
	public void leReconnectAndRelease() {
		ShadowBuild.setModel("TVBOX");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		dev = adapter.getRemoteDevice(ADDR);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LEBluetoothHandle h = new LEBluetoothHandle(a);
		BluetoothAdapter.LeScanCallback scan = ReflectionHelpers.getField(h, "scanCallback");
		h.monitor(ADDR);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (int i = 0; i < 2; i++) {
			assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(scan));
			scan.onLeScan(dev, -50, new byte[0]);
			shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		}
		assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
		h.release();
		assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(scan));
		// released before its delayed connect
		LEBluetoothHandle early = new LEBluetoothHandle(a);
		early.monitor(ADDR);
		early.release();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(ReflectionHelpers.getField(early, "scanCallback")));
	}
}
