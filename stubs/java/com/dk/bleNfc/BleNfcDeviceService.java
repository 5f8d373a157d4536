/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the bound service that holds the reader
 * (bleNfcDevice) and its search (scanner). Both are made in onCreate; a client binds, takes them
 * through LocalBinder.getService() and sets its callbacks.
 */
package com.dk.bleNfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dk.bleNfc.BleManager.Scanner;
import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.DeviceManager.BleNfcDevice;
import com.dk.bleNfc.DeviceManager.DeviceManagerCallback;

public class BleNfcDeviceService extends Service {

	public BleNfcDevice bleNfcDevice;
	public Scanner scanner;

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {

		public BleNfcDeviceService getService() {
			return BleNfcDeviceService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bleNfcDevice = new BleNfcDevice(this);
		scanner = new Scanner();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setDeviceManagerCallback(DeviceManagerCallback callback) {
		bleNfcDevice.setDeviceManagerCallback(callback);
	}

	public void setScannerCallback(ScannerCallback callback) {
		scanner.setScannerCallback(callback);
	}
}
