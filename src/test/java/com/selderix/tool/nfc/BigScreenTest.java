package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;
import com.velderex.card.R;
import com.velderex.card.obj.CardRecord;
import com.velderex.card.utils.WebCacheManager;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The big screens (TV by its model; BIGPAD and ONPAD by a FIFO at /dev/ttyS2). */
@RunWith(RobolectricTestRunner.class)
public class BigScreenTest {

	private static final File TTY = new File("/dev/ttyS2");
	private static final String SCREEN = "https://service.school-screen.example/services/screen!";
	private static CloudServer cloud;

	@BeforeClass
	public static void start() throws Exception {
		cloud = CloudServer.start(new File("stubs/cloud/data.json"));
	}

	@AfterClass
	public static void stop() {
		TTY.delete();
		cloud.stop();
	}

	/** The main screen of a serial-port device (/dev/ttyS2 a FIFO, its IC card reader, until the test ends). */
	private static MainActivity serialDevice() throws Exception {
		TTY.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", TTY.getPath()).start().waitFor());
		return Start.main(10001);
	}

	@After
	public void removeTty() {
		TTY.delete();
	}

	/** The view of that id in a popup window shown over the activity, or null. */
	private static View popup(Activity a, int id) {
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			View v = root.findViewById(id);
			if (v != null && root != a.getWindow().getDecorView()) {
				return v;
			}
		}
		return null;
	}

	private static void idleMinutes(int minutes) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	/** After 2 min without a check-in the screensaver covers the screen with the school's screen page. */
	private static void assertScreensaver(MainActivity main) {
		idleMinutes(2);
		WebView saver = (WebView) popup(main, R.id.webView);
		assertEquals(SCREEN + "dynamic.action?domainId=101", shadowOf(saver).getLastLoadedUrl());
	}

	private static void assertClock(MainActivity main) {
		TextView clock = main.findViewById(R.id.text_header_clock);
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertTrue(clock.getText().toString().matches("\\d\\d月\\d\\d日 \\d\\d:\\d\\d"));
	}

	@Test
	public void tvScreensaverCheckInAndScreenshot() throws Exception {
		ShadowBuild.setModel("M8S");
		MainActivity main = Start.main(10001);
		assertEquals(View.GONE, main.findViewById(R.id.text_header_clock).getVisibility());
		assertScreensaver(main);

		// A check-in forwarded from a listened machine (10002) closes it and shows the pupil.
		CardRecord record = new CardRecord(7, 100001, new Date());
		record.setRecordType(1);
		byte[] data = record.createData(10002);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
					main.app.getSocketHandle().getLocalPort()));
		}
		Start.await(() -> popup(main, R.id.webView) == null, 10000);
		assertEquals("张小明", ((TextView) main.findViewById(R.id.text_student_name)).getText().toString());
		// The check-in restarted the 2 min; TV has no QR code popup.
		idleMinutes(1);
		assertNull(popup(main, R.id.webView));
		assertNull(popup(main, R.id.image_photo));
		idleMinutes(1);
		assertTrue(popup(main, R.id.webView).isShown());

		// Five quick taps on the logo save a screenshot; four do not.
		File temp = main.app.getSavePath("temp");
		for (int i = 0; i < 4; i++) {
			main.findViewById(R.id.text_header_logo).performClick();
		}
		assertEquals(0, temp.list().length);
		main.findViewById(R.id.text_header_logo).performClick();
		File[] shots = temp.listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);
	}

	@Test
	@Config(qualifiers = "w600dp-h1024dp-mdpi")
	public void bigpadSchoolViewsVideoQrCodeAndClock() throws Exception {
		MainActivity main = serialDevice();
		assertClock(main);
		assertNotNull(((ImageView) main.findViewById(R.id.image_weixin_qrcode)).getDrawable());
		// Card 100002 (曾小明, one relation) at the IC card reader: the relation's name shows whole under its picture.
		byte[] frame = new byte[512];
		frame[0] = 0x02;
		System.arraycopy("00010002".getBytes("US-ASCII"), 0, frame, 1, 8);
		try (RandomAccessFile f = new RandomAccessFile(TTY, "rw")) {
			f.write(frame);
		}
		TextView mum = Start.await(() -> (TextView) main.findViewById(R.id.viewPager).findViewById(R.id.relation_title), 10000);
		assertEquals("[妈妈] 曾丽", mum.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		Rect shown = new Rect();
		assertTrue(mum.getGlobalVisibleRect(shown) && shown.height() == mum.getHeight());
		// The publicity video is cached from the cloud and played from the cache.
		VideoView video = main.findViewById(R.id.videoView);
		String path = Start.await(() -> shadowOf(video).getVideoPath(), 10000);
		assertTrue(path, path.startsWith(new File(main.getCacheDir(), "download").getPath()) && path.endsWith(".mp4"));
		assertTrue(new File(path).length() > 0);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.VISIBLE, video.getVisibility());
		// School style 3 (the default): the school's share page loads on its timer.
		WebView share = main.findViewById(R.id.shareWebView);
		Start.await(() -> shadowOf(share).getLastLoadedUrl() != null, 10000);
		assertEquals(SCREEN + "listShare.action?domainId=101", shadowOf(share).getLastLoadedUrl());
		// The QR code popup after 10 s, its code loaded from the cloud.
		ImageView qr = Start.await(() -> (ImageView) popup(main, R.id.image_photo), 15000);
		Start.await(() -> qr.getDrawable() != null, 10000);
		assertTrue(qr.isShown());
	}

	@Test
	@Config(qualifiers = "land")
	public void onpadClockAndScreensaver() throws Exception {
		MainActivity main = serialDevice();
		assertClock(main);
		assertScreensaver(main);
	}

	/** The video cache: a URL with no file suffix, sent chunked (no length), while the cache is destroyed. */
	@Test
	public void cacheChunkedFileWithoutSuffix() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[3000]);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/video";
			AtomicReference<String> done = new AtomicReference<>();
			WebCacheManager cache = new WebCacheManager(RuntimeEnvironment.getApplication());
			cache.loadFile(new WebCacheManager.CacheEntity() {
				public String getUrl() { return url; }
				public String getLocalPath() { return null; }
				public void setLocalPath(String localPath) {}
			}, (u, path) -> done.set(path));
			cache.destroy();
			assertEquals(3000, new File(Start.await(done::get, 10000)).length());
		} finally {
			server.stop(0);
		}
	}
}
