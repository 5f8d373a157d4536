package com.velderex.card.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.TextView;
import cloud.CloudServer;
import com.selderix.tool.nfc.GPSActivity;
import com.selderix.tool.nfc.MainActivity;
import com.selderix.tool.nfc.Start;
import com.velderex.card.R;
import com.velderex.card.utils.Constants;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The GPS screen and the receiver's NMEA filtering; a FIFO plays the GPS module on /dev/ttyS1. */
@RunWith(RobolectricTestRunner.class)
public class GPSReceiverTest {

	/** A $GPGGA sentence: time, position, fix quality, satellites, HDOP, altitude. */
	private static String gga(String lat, String lon, String fix, String hdop, String alt) {
		return "$GPGGA,083015.00," + lat + ",N," + lon + ",E," + fix + ",08," + hdop + "," + alt + ",M,0.0,M,,*47\r\n";
	}

	private static double value(GPSActivity act, int id) {
		return Double.parseDouble(((TextView) act.findViewById(id)).getText().toString());
	}

	@Test
	public void gpsScreenShowsPosition() throws Exception {
		CloudServer cloud = CloudServer.start(new File("stubs/cloud/data.json"));
		File port = new File(Constants.GPS_DEVICE);
		boolean made = false;
		ActivityController<GPSActivity> gps = null;
		try {
			made = new ProcessBuilder("mkfifo", port.getPath()).inheritIO().start().waitFor() == 0;
			assertTrue(made);
			MainActivity main = Start.main(10001);
			main.findViewById(R.id.button_card).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			gps = Robolectric.buildActivity(GPSActivity.class, next).setup();
			GPSActivity act = gps.get();
			try (RandomAccessFile f = new RandomAccessFile(port, "rw")) {
				f.write(gga("3114.5000", "12128.2000", "1", "0.9", "45.5").getBytes());
				// a sentence is taken when a later read starts with the next one
				Start.await(() -> {
					try {
						f.write("$GPRMC,083015.00,A,3114.5000,N,12128.2000,E,0.0,0.0,010124,,,A*6C\r\n".getBytes());
					} catch (Exception e) {
						throw new AssertionError(e);
					}
					return ((TextView) act.findViewById(R.id.text_altitude)).length() > 0;
				}, 10000);
			}
			assertEquals(121.47, value(act, R.id.text_longitude), 1e-6);
			assertEquals(31.241667, value(act, R.id.text_latitude), 1e-6);
			assertEquals(45.5, value(act, R.id.text_altitude), 1e-6);
		} finally {
			if (gps != null) {
				gps.destroy();
			}
			if (made) {
				port.delete();
			}
			cloud.stop();
		}
	}

	@Test
	public void filtering() {
		List<Location> got = new ArrayList<>();
		GPSReceiver r = new GPSReceiver();
		r.setReceiveDataListener(got::add);
		String[] dropped = { "$GPRMC,083015.00,A,3114.5000,N,12128.2000,E,0.0,0.0,010124,,,A*6C\r\n",
				gga("3114.5000", "12128.2000", "0", "0.9", "45.5"), // no fix
				gga("3114.5000", "12128.2000", "1", "30.5", "45.5"), // HDOP above 30
				gga("", "12128.2000", "", "0.9", "45.5") }; // empty fix and latitude
		for (String s : dropped) {
			feed(r, s);
		}
		feed(r, gga("3114.5000", "12128.2000", "", "", "45.5")); // empty fix and HDOP pass
		feed(r, gga("3115.5000", "12128.2000", "1", "0.9", "45.5")); // 1.8 km on, but within 10 s of the last
		feed(r, "$");
		assertEquals(1, got.size());
		assertEquals(31.241667, got.get(0).getLatitude(), 1e-6);
		assertEquals(15, got.get(0).getTime() / 1000 % 60); // 083015.00

		// 10 s later: a fix 11 m from the last is dropped, one 111 m away is taken
		ReflectionHelpers.setField(r, "lastReceivedTime", 0L);
		feed(r, gga("3114.5060", "12128.2000", "1", "0.9", "45.5"));
		feed(r, gga("3114.5600", "12128.2000", "1", "0.9", "45.5"));
		feed(r, "$");
		assertEquals(2, got.size());
		assertEquals(31.242667, got.get(1).getLatitude(), 1e-6);
		assertTrue(got.get(1).distanceTo(got.get(0)) > 100);

		// a read that holds the end of one sentence and then a GGA sentence
		ReflectionHelpers.setField(r, "lastReceivedTime", 0L);
		feed(r, "$GPRMC,083015.00,A,3114.5600,N");
		feed(r, ",12128.2000,E,0.0,0.0,010124,,,A*6C\r\n" + gga("3114.6200", "12128.2000", "1", "0.9", "45.5"));
		feed(r, "$");
		assertEquals(3, got.size());
	}

	private static void feed(GPSReceiver r, String s) {
		r.onDataReceived(s.getBytes(), s.length());
	}
}
