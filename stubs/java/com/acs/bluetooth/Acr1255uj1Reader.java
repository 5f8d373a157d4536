/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): the ACR1255U-J1 reader, which
 * adds battery level reports to BluetoothReader (event 0x05 of the framing described there).
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

public class Acr1255uj1Reader extends BluetoothReader {

	public interface OnBatteryLevelChangeListener {
		void onBatteryLevelChange(BluetoothReader bluetoothReader, int batteryLevel);
	}

	public interface OnBatteryLevelAvailableListener {
		void onBatteryLevelAvailable(BluetoothReader bluetoothReader, int batteryLevel, int status);
	}

	private OnBatteryLevelChangeListener batteryLevelChangeListener;

	Acr1255uj1Reader(BluetoothGatt gatt, BluetoothGattService service) {
		super(gatt, service);
	}

	public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
		batteryLevelChangeListener = listener;
	}

	/** Answers a battery request, which this stand-in never sends. */
	public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
	}

	@Override
	void onFrame(byte[] frame) {
		if (frame[0] == 0x05) {
			batteryLevelChangeListener.onBatteryLevelChange(this, frame[1] & 0xff);
		} else {
			super.onFrame(frame);
		}
	}
}
