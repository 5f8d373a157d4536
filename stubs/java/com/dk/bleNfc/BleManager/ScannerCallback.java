/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): what Scanner reports, each doing nothing
 * until overridden.
 */
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothDevice;

public abstract class ScannerCallback {

	/** One advertisement seen by the LE scan, with its raw scan record. */
	public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	/** The scan was stopped by Scanner.stopScan. */
	public void onScanDeviceStopped() {
	}
}
