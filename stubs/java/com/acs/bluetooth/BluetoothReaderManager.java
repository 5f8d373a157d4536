/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): finds the reader behind a
 * connected GATT link by discovering its services. A device offering BluetoothReader.SERVICE_UUID
 * is reported as an Acr1255uj1Reader; any other is reported as null.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

public class BluetoothReaderManager {

	public interface OnReaderDetectionListener {
		void onReaderDetection(BluetoothReader reader);
	}

	private OnReaderDetectionListener readerDetectionListener;

	public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
		readerDetectionListener = listener;
	}

	/**
	 * Starts service discovery; the reader is reported to OnReaderDetectionListener when it ends.
	 */
	public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
		callback.manager = this;
		return gatt.discoverServices();
	}

	void onServicesDiscovered(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
		BluetoothGattService service = gatt.getService(BluetoothReader.SERVICE_UUID);
		callback.reader = service == null ? null : new Acr1255uj1Reader(gatt, service);
		readerDetectionListener.onReaderDetection(callback.reader);
	}
}
