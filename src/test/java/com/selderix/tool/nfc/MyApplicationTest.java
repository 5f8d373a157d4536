package com.selderix.tool.nfc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.velderex.card.db.RecordDao;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The sync and heartbeat timers and the debug log capture. Each test serves its own data file:
 * domain 489, this class's serial 10009 registered, and more users (the timers outlive a test: 10009 is used nowhere else).
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The start's sync stores every page of users and re-sends the listens; the heartbeat sends the highest record at once. */
	@Test
	public void syncPagesListensAndHeartbeat() throws Exception {
		CloudServer cloud = CloudServer.start(data(250, false));
		try {
			MyApplication app = Start.app(10009);
			app.getProps().setListenMachines(Arrays.asList("10002"));
			// two records kept here, the cloud got only the first
			RecordDao dao = new RecordDao(app);
			byte[] first = dao.addRecord(100001, new Date(), 1001, 1, 1, 1, 0, 0).createData(10009);
			dao.addRecord(100001, new Date(), 1001, 1, 1, 1, 0, 0);
			try (DatagramSocket udp = new DatagramSocket()) {
				udp.send(new DatagramPacket(first, first.length, InetAddress.getLoopbackAddress(), 61005));
			}
			Start.await(() -> cloud.highestRecord("10009"), 5000);

			Start.splash();
			assertEquals(258, app.getRecordDao().getUserCount());
			assertEquals(2, app.getRecordDao().getUserById(1005).getSex());
			// a statement run through execOther is committed
			assertTrue(new RecordDao(app).execOther("update users set sex=0 where id=1005"));
			assertEquals(0, app.getRecordDao().getUserById(1005).getSex());
			assertTrue(app.getProps().getSyncTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertTrue(cloud.listens("10009").contains("10002"));
			Start.await(() -> cloud.highestRecord("10009").optInt("idx") == 2, 5000);
		} finally {
			cloud.stop();
		}
	}

	/** A page that cannot be stored leaves the sync time, so the next sync fetches from the old time again. */
	@Test
	public void syncTimeOnlyAfterAllPages() throws Exception {
		CloudServer cloud = CloudServer.start(data(250, true));
		try {
			MyApplication app = Start.app(10009);
			Start.splash();
			assertEquals(257, app.getRecordDao().getUserCount()); // all but the broken one
			assertEquals("", app.getProps().getSyncTime());
		} finally {
			cloud.stop();
		}
	}

	/** Logs are copied from the start after a sync stored domain 489, and stop when the domain is another. */
	@Test
	public void debugLogWhileDomain489() throws Exception {
		CloudServer cloud = CloudServer.start(data(0, false));
		try {
			MyApplication app = Start.app(10009);
			Start.splash();
			assertEquals(0, logCopies());
			app.onCreate(); // the next start
			Start.await(() -> logCopies() == 1, 5000);
			app.getProps().setDomainId(101);
			app.onCreate();
			app.getProps().setDomainId(489);
			app.onCreate(); // copies again only if the start before stopped it
			Start.await(() -> logCopies() == 2, 5000);
			app.getProps().setDomainId(101);
			app.onCreate();
		} finally {
			cloud.stop();
		}
	}

	/** A device without a real MAC address (placeholder Wi-Fi, no Ethernet): no serial is made, the version is read. */
	@Test
	public void startWithoutMacAddress() throws Exception {
		MyApplication app = new MyApplication() {
			{
				attachBaseContext(RuntimeEnvironment.getApplication());
			}

			@Override
			public String getWifiMacAddress() {
				return "02:00:00:00:00:00";
			}

			@Override
			public String getEthMacAddress() {
				return null;
			}
		};
		app.onCreate();
		assertEquals(0, app.getSerialNo());
		assertEquals("1.0", app.getVersionName());
	}

	/** Copies LogCatHelper tried (this machine has no logcat program, so each ends at once). */
	private static long logCopies() {
		return ShadowLog.getLogsForTag("LogCatHelper").stream().filter(l -> l.msg.startsWith("log copy ended")).count();
	}

	/** The cloud's data with domain 489, serial 10009 and more users; the last of them without a name when broken. */
	private File data(int moreUsers, boolean broken) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/cloud/data.json").toPath()), UTF_8));
		data.getJSONObject("domain").put("id", 489);
		data.getJSONArray("machines").put("10009");
		JSONArray users = data.getJSONArray("users");
		for (int i = 1; i <= moreUsers; i++) {
			JSONObject user = new JSONObject(users.getJSONObject(0).toString()).put("id", 3000 + i).put("cards", new JSONArray());
			if (broken && i == moreUsers) {
				user.remove("name");
			}
			users.put(user);
		}
		File file = tmp.newFile("data.json");
		Files.write(file.toPath(), data.toString().getBytes(UTF_8));
		return file;
	}
}
