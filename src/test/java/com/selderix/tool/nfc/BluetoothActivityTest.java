/*
 * Robolectric tests of the thermometer and ranking screens, using the Thermometer shadow. The
 * first test stores a device in the app's props, pairs two devices, and connects a socket whose
 * input the test feeds. It then checks the connected state, a reading row, picking the other
 * device from the name dialog, and the disconnected state after the stream closes. The second test
 * only checks that the ranking screen opens with its two buttons and an empty list.
 */
package com.selderix.tool.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.velderex.card.R;
import com.velderex.card.utils.BodyTempTest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The thermometer screen and the ranking screen; nothing in the app opens either, so they are started directly. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BodyTempTest.Thermometer.class)
public class BluetoothActivityTest {

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void readingsStateAndDevicePick() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Preset so the activity starts out monitoring this device's name and address.
		app.getProps().setBluetoothName("BF4030");
		app.getProps().setBluetoothAddress("00:11:22:33:44:55");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(dev).setName("BF4030");
		shadowOf(other).setName("YNF-BT");
		// Both devices are paired, so the name dialog offers each of them.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(dev, other)));

		BluetoothActivity act = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		TextView name = act.findViewById(R.id.text_bluetooth_name);
		assertEquals("BF4030", text(name));
		BluetoothSocket s = BodyTempTest.Thermometer.connect(dev);
		Start.await(() -> text(act.findViewById(R.id.text_bluetooth_status)).equals("已连接"), 10000);
		assertFalse(act.findViewById(R.id.button_connect).isEnabled());
		assertTrue(act.findViewById(R.id.button_cancel).isEnabled());

		// frame(365) carries tenths of a degree, so the row reads 36.5; substring(0, 7) checks
		// only the row number and the value.
		shadowOf(s).getInputStreamFeeder().write(BodyTempTest.frame(365));
		TableLayout table = act.findViewById(R.id.table_bluetooth_value);
		Start.await(() -> table.getChildCount() == 1, 10000);
		assertEquals("1\n36.5\n", Start.texts(table, new StringBuilder()).substring(0, 7));

		// pick another paired device by name; the next opening monitors its address
		name.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The index is found by name, so the test does not depend on the dialog's item order.
		int which = Arrays.asList(shadowOf(dialog).getItems()).indexOf("YNF-BT");
		shadowOf(dialog).clickOnItem(which);
		assertEquals("YNF-BT", text(name));
		assertEquals("YNF-BT", app.getProps().getBluetoothName());
		assertEquals("00:11:22:33:44:66", app.getProps().getBluetoothAddress());

		// Closing the fed stream ends the connection, so the screen reports disconnected and
		// re-enables Connect.
		shadowOf(s).getInputStreamFeeder().close();
		Start.await(() -> text(act.findViewById(R.id.text_bluetooth_status)).equals("未连接"), 10000);
		assertTrue(act.findViewById(R.id.button_connect).isEnabled());
	}

	@Test
	public void rankingOpensWithListAndButtons() {
		RankingActivity act = Robolectric.buildActivity(RankingActivity.class).setup().visible().get();
		assertEquals("全校", text(act.findViewById(R.id.button_school)));
		assertEquals("本班", text(act.findViewById(R.id.button_class)));
		ListView list = act.findViewById(R.id.listView);
		assertEquals(View.VISIBLE, list.getVisibility());
		// A fresh app has no rankings, so the adapter starts empty.
		assertEquals(0, list.getAdapter().getCount());
	}
}
