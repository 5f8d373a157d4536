/*
 * Connects to one bonded Bluetooth device over an RFCOMM socket, reads its data in chunks and
 * keeps reconnecting while the superclass's inited flag stays true. On the three listed models,
 * monitor scans: a DeviceReceiver waits for the target address, runs a ConnectTask off the main
 * thread, and each finished session or scan schedules a new scan 2 s later. On other models, a
 * MonitorThread calls connect in a loop, sleeping RECONNECT_PERIOD between tries. In discovery
 * mode, the connecting flag, checked with inited and connected, stops a second connect from
 * starting during a session.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class NEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "NEBluetoothHandle";

	/**
	 * This is the standard Serial Port Profile service UUID, which serial-style devices advertise.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * The gap in milliseconds before each rescan.
	 */
	private static final int SCAN_DELAY = 2 * 1000;

	protected boolean discovery = false;

	/**
	 * Shared by both modes and only used in log lines.
	 */
	private int reconnectCount = 0;

	/** The receiver of discovery mode, unregistered again at the next monitor and at release. */
	private DeviceReceiver receiver;

	/**
	 * Set from the start of a connect task to its end, so discovery neither restarts nor connects
	 * again meanwhile.
	 */
	private volatile boolean connecting = false;

	public NEBluetoothHandle(Activity act) {
		super(act);
		String model = android.os.Build.MODEL;

		// The mode is fixed once, here, from the device model string.
		if ("S01".equals(model) || "M3".equals(model) || "SCH-I959".equals(model)) {
			discovery = true;
		}
	}

	@Override public void monitor(String address) {
		if (discovery) {
			registerBoradcastReceiver(address);
			mBluetoothAdapter.startDiscovery();
		} else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			new MonitorThread(device).start();
		}
	}

	private void registerBoradcastReceiver(String address) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Removing the old receiver first means repeated monitor calls leave just one receiver
		// registered.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = new DeviceReceiver(address);
		context.registerReceiver(receiver, intentFilter);
	}

	@Override public void release() {
		super.release();
		// Nulling the field keeps a second release from unregistering twice, which Android rejects
		// with an IllegalArgumentException.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Blocks for the whole session. onDisconnect runs in every case where a socket was created,
	 * even when socket.connect failed and onConnect never ran.
	 */
	private void connect(BluetoothDevice device) {
		BluetoothSocket socket = createSocket(device);
		// A null socket means creation failed, and nothing is reported.
		if (socket != null) {
			try {
				socket.connect();
				onConnect();
				receive(socket);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				onDisconnect();
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private BluetoothSocket createSocket(BluetoothDevice device) {
		// An active scan slows RFCOMM connection setup, so discovery is stopped before every
		// connect.
		mBluetoothAdapter.cancelDiscovery();

		// 请求目标硬件连接，返回一个BluetoothSocket
		BluetoothSocket socket = null;
		try {
			// 获得用户选定的远程硬件的BluetoothSocket
			socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}

	private class ConnectTask extends AsyncTask<BluetoothDevice, Void, Integer> {
		@Override protected Integer doInBackground(BluetoothDevice... params) {
			BluetoothDevice device = params[0];
			// connecting is cleared only after the session has ended.
			connect(device);
			connecting = false;

			restartDisconvery();

			return 0;
		}

		@Override protected void onPostExecute(Integer result) {}
	}

	/**
	 * reconnectCount is only logged here. The scan restarts after 2 s, and only if the handle is
	 * not released and no session is active or being set up by then.
	 */
	private void restartDisconvery() {
		reconnectCount++;
		Log.i(TAG, "discoveryCount " + reconnectCount);
		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
				if (inited && !connected && !connecting) {
					mBluetoothAdapter.startDiscovery();
				}
			}
		}, SCAN_DELAY);
	}

	private class DeviceReceiver extends BroadcastReceiver {
		private String address;

		private DeviceReceiver(String address) {
			this.address = address;
		}

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 获取蓝牙设备
				BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Only bonded devices match, and the address is compared with String.equals, so it
				// must use the same letter case that getAddress returns.
				if (btd.getBondState() == BluetoothDevice.BOND_BONDED && address.equals(btd.getAddress())) {
					Log.i(TAG, "found " + btd.getAddress());

					// ACTION_FOUND can arrive more than once for the same device, so this check
					// keeps a second ConnectTask from starting.
					if (inited && !connected && !connecting) {
						connecting = true;
						new ConnectTask().execute(btd);
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				Log.i(TAG, "bond state changed");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.i(TAG, "discovery started");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(TAG, "discovery finished");
				restartDisconvery();
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Log.i(TAG, "adapt state changed");
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Log.i(TAG, "scan mode changed");
			}
		}
	}

	private void receive(BluetoothSocket btSocket) throws IOException {
		String deviceName = btSocket.getRemoteDevice().getName();

		InputStream mmInStream = btSocket.getInputStream();
		if (mmInStream != null) {
			int actualLen = 0;
			// dataLen is the minimum byte count delivered at once for this device name.
			int dataLen = BodyTempParser.getDataLength(deviceName);

			byte[] buffer = new byte[1024];

			int bytes;
			while (inited) {
				// Each read appends after the bytes already held. For example, with dataLen 8,
				// reads of 5 and then 6 bytes give actualLen 11, and all 11 bytes go out as one
				// array.
				bytes = mmInStream.read(buffer, actualLen, buffer.length - actualLen);
				if (bytes < 0) {
					Log.i(TAG, "Bluetooth is disconnected");
					break;
				} else {
					actualLen += bytes;
					if (actualLen >= dataLen) {
						byte[] result = new byte[actualLen];
						System.arraycopy(buffer, 0, result, 0, actualLen);
						actualLen = 0;

						onDataReceived(deviceName, result);
					}
				}
			}
		}
	}

	@Override public void discoverDevice(DiscoverListener listener) {
		// Returns the paired devices at once, without scanning.
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		listener.onDiscover(new ArrayList<BluetoothDevice>(devices));
	}

	private class MonitorThread extends Thread {
		private BluetoothDevice device;

		public MonitorThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override public void run() {
			while (inited) {
				Log.i(TAG, "reconnectCount " + ++reconnectCount);
				connect(device);
				try {
					// An interrupt is only printed, and the loop keeps running until inited is
					// false at the next check.
					Thread.sleep(RECONNECT_PERIOD);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
