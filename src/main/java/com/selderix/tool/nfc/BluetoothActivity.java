/*
 * Shows the stored Bluetooth device name and its connection state, and lists each body temperature
 * reading as a table row with a running number and the time it arrived. A handle watches the
 * stored address; its listener turns every event into a Message for the handler, and only the
 * handler changes views. Tapping the name opens a list of the handle's devices and saves the
 * chosen name and address to the app properties. onDestroy releases the handle.
 */
package com.selderix.tool.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velderex.card.R;
import com.velderex.card.utils.BluetoothHandle;
import com.velderex.card.utils.Constants;
import com.velderex.card.utils.NEBluetoothHandle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class BluetoothActivity extends Activity implements Constants {

	private static final String TAG = "BluetoothActivity";
	// 读取数据
	private static final int MESSAGE_READ = 1;
	// 连接
	private static final int MESSAGE_CONNECT = 2;
	// 本地应用
	private MyApplication app;
	// 蓝牙最新数据
	private TableLayout bluetoothValueTable;
	// 蓝牙名称
	private TextView bluetoothNameText;
	// 蓝牙状态
	private TextView bluetoothStatusText;
	/**
	 * Both buttons are switched by connection messages: connected disables connect and enables
	 * cancel, and disconnected does the reverse.
	 */
	private Button connectButton;
	private Button cancelButton;
	// 蓝牙处理
	private BluetoothHandle bluetoothHandle;
	// 时间格式
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Count of readings shown; it is pre-incremented before display, so the first row is numbered
	 * 1.
	 */
	private int idx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bluetooth);

		app = (MyApplication) getApplication();

		bluetoothValueTable = (TableLayout) findViewById(R.id.table_bluetooth_value);
		bluetoothNameText = (TextView) findViewById(R.id.text_bluetooth_name);
		bluetoothStatusText = (TextView) findViewById(R.id.text_bluetooth_status);
        connectButton = (Button) findViewById(R.id.button_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only disables the button; it is enabled again only by a disconnect message.
            	connectButton.setEnabled(false);
            }
        });
        cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only disables the button; it is enabled again only by a connect message.
				cancelButton.setEnabled(false);
			}
		});
        String bluetoothName = app.getProps().getBluetoothName();
		String address = app.getProps().getBluetoothAddress();
		bluetoothNameText.setText(bluetoothName);
		bluetoothNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectDevice();
			}
		});
        // 监听绑定的蓝牙设备
		bluetoothHandle = new NEBluetoothHandle(this);
		// The listener is added before monitor starts watching the address, so it is already in
		// place for the first event.
		bluetoothHandle.addListener(new MyListener());
		bluetoothHandle.monitor(address);
	}

	/**
	 * Each callback posts a Message instead of touching views, so every view change happens in the
	 * handler's handleMessage.
	 */
	private class MyListener implements BluetoothHandle.BluetoothListener {
		@Override
		public void onConnect() {
			// Calls the private onConnect(boolean) below, not itself.
			onConnect(true);
		}

		@Override
		public void onDisconnect() {
			onConnect(false);
		}

		@Override
		public void onBattery(int power) {
			
		}

		private void onConnect(boolean connected) {
			Message msg = new Message();
			msg.what = MESSAGE_CONNECT;
			Bundle data = new Bundle();
			// The key must match the one read under MESSAGE_CONNECT; a missing key reads back as
			// false there and shows as disconnected.
			data.putBoolean("connected", connected);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@Override
		public void onDataReceived(float bodyTemp) {
			Message msg = new Message();
			msg.what = MESSAGE_READ;
			Bundle data = new Bundle();
			// The float travels as text, for example 36.5f becomes "36.5", and appears unchanged
			// in the second column.
			data.putString("dataStr", String.valueOf(bodyTemp));
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it; this field
	 * initializer runs while the activity is constructed on the main thread, so handleMessage runs
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();

			switch (msg.what) {
			case MESSAGE_READ:
				String dataStr = data.getString("dataStr");
				
				// Columns: running number, reading, and the time the message was handled,
				// formatted by df.
				TableRow row = new TableRow(BluetoothActivity.this);
				TextView t1 = new TextView(BluetoothActivity.this);
				t1.setText(String.valueOf(++idx));
				row.addView(t1);
				TextView t2 = new TextView(BluetoothActivity.this);
				t2.setText(dataStr);
				row.addView(t2);
				TextView t3 = new TextView(BluetoothActivity.this);
				t3.setText(df.format(new Date()));
				row.addView(t3);
				
				// Rows are only ever appended, so the table grows by one row per reading.
				bluetoothValueTable.addView(row);
				break;
			case MESSAGE_CONNECT:
				boolean connected = data.getBoolean("connected");
				if (connected) {
	                connectButton.setEnabled(false);
	                cancelButton.setEnabled(true);
					bluetoothStatusText.setTextColor(getResources().getColor(R.color.blue));
					bluetoothStatusText.setText("已连接");
				} else {
	                connectButton.setEnabled(true);
					cancelButton.setEnabled(false);
					bluetoothStatusText.setTextColor(getResources().getColor(R.color.red));
					bluetoothStatusText.setText("未连接");
				}
				break;
			default:
				break;
			}
		}
	};

	private void showSelectDevice() {
		// items is filled in the same order as devices, so the index the dialog passes selects
		// both the name and the matching device address.
		final List<BluetoothDevice> devices = bluetoothHandle.getDevices();
		final String[] items = new String[devices.size()];
		int i = 0;
		for (BluetoothDevice each : devices) {
			items[i++] = each.getName();
		}
		new AlertDialog.Builder(this).setTitle("请点击选择")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String selected = items[which];
						// Saves the name and the address. Monitoring keeps using the address read
						// in onCreate until the screen is opened again.
						app.getProps().setBluetoothName(selected);
						app.getProps().setBluetoothAddress(devices.get(which).getAddress());
						bluetoothNameText.setText(selected);
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the handle created in onCreate.
		if (bluetoothHandle != null) {
			bluetoothHandle.release();
		}
	}

	/**
	 * Only calls super; nothing is refreshed when the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
