/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the reader search, over BluetoothAdapter's
 * LE scan (startLeScan), reporting every advertisement to the ScannerCallback.
 */
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class Scanner {

	private ScannerCallback callback;
	private volatile boolean scanning = false;

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			callback.onReceiveScanDevice(device, rssi, scanRecord);
		}
	};

	public void setScannerCallback(ScannerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Scans until stopScan. BLENFCReceiver passes 0; no other length is known to this stand-in.
	 */
	public boolean startScan(long scanMs) {
		scanning = BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
		return scanning;
	}

	/**
	 * Stops a running scan and then reports onScanDeviceStopped; does nothing when none runs.
	 */
	public void stopScan() {
		if (!scanning) {
			return;
		}
		scanning = false;
		BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
		callback.onScanDeviceStopped();
	}

	public boolean isScanning() {
		return scanning;
	}
}
