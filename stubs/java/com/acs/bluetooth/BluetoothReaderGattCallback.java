/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): the GATT callback given to
 * BluetoothDevice.connectGatt. It passes connection changes to its listener, found services to
 * BluetoothReaderManager, and the notification switch and notifications to the reader.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BluetoothReaderGattCallback extends BluetoothGattCallback {

	public interface OnConnectionStateChangeListener {
		void onConnectionStateChange(BluetoothGatt gatt, int state, int newState);
	}

	private OnConnectionStateChangeListener connectionStateChangeListener;

	/** Set by BluetoothReaderManager.detectReader. */
	BluetoothReaderManager manager;
	/** Set when the manager has found the reader. */
	BluetoothReader reader;

	public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
		connectionStateChangeListener = listener;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		connectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		manager.onServicesDiscovered(gatt, this);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		reader.onNotificationEnabled(status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			byte[] value) {
		reader.onFrame(value);
	}
}
