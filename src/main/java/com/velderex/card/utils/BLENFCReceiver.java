/*
 * Links the app to a Bluetooth NFC card reader and reports the card numbers it reads. init binds
 * BleNfcDeviceService, and the connection callback then registers the scanner and device callbacks
 * and starts a search. The scan callback picks the advertising device whose address equals
 * nfcAddress, and the search thread connects to it. A successful connect reports the battery and
 * starts auto card search; each card found is read on a new thread, beeped on success and then
 * searching resumes. mNearestBle is shared between the scan callback, the search thread and the
 * device callbacks, and it is reset before every new search.
 */
package com.velderex.card.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dk.bleNfc.BleManager.Scanner;
import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.BleNfcDeviceService;
import com.dk.bleNfc.DeviceManager.BleNfcDevice;
import com.dk.bleNfc.DeviceManager.DeviceManagerCallback;
import com.dk.bleNfc.Exception.CardNoResponseException;
import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.Tool.StringTool;
import com.dk.bleNfc.card.Mifare;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BLENFCReceiver extends NFCReceiver {

	private static final String TAG = "BLENFCReceiver";
	/**
	 * Six-byte key passed to Mifare authenticate for sector 0 in readCard.
	 */
	private static final byte[] DEFAULT_PASSWORD = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff };

	private Activity act;
	private String nfcAddress;

	private BleNfcDevice bleNfcDevice;

	/**
	 * Reader chosen by the scan callback; cleared at the start of each search and on disconnect,
	 * and every write takes mNearestBleLock.
	 */
	private BluetoothDevice mNearestBle = null;
	private Lock mNearestBleLock = new ReentrantLock();

	private Scanner mScanner;
	/**
	 * RSSI of the first matching device accepted in a search, reset to -100 per search; later
	 * matches replace the device only when stronger than this value, e.g. first -70, then -60 and
	 * -65 both replace it because lastRssi stays -70.
	 */
	private int lastRssi = -100;

	/**
	 * Only stores the activity and the reader address; nothing starts until init is called.
	 */
	public BLENFCReceiver(Activity act, String nfcAddress) {
		this.act = act;
		this.nfcAddress = nfcAddress;
	}

	@Override
	public void init() {
		Intent gattServiceIntent = new Intent(act, BleNfcDeviceService.class);
		// BIND_AUTO_CREATE starts the service if needed; all further setup waits for
		// onServiceConnected.
		act.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BleNfcDeviceService mBleNfcDeviceService = ((BleNfcDeviceService.LocalBinder) service).getService();
			bleNfcDevice = mBleNfcDeviceService.bleNfcDevice;
			mScanner = mBleNfcDeviceService.scanner;

			// Callbacks are registered before the search starts because scan results and connect
			// events arrive only through them.
			mBleNfcDeviceService.setDeviceManagerCallback(deviceManagerCallback);
			mBleNfcDeviceService.setScannerCallback(scannerCallback);

			searchNearestBleDevice();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private ScannerCallback scannerCallback = new ScannerCallback() {

		@Override
		public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
			super.onReceiveScanDevice(device, rssi, scanRecord);

			// Only the configured reader is considered, however strong other devices are.
			if (!device.getAddress().equals(nfcAddress)) {
				return;
			}

			String advData = null;

			if (scanRecord != null)
				advData = StringTool.byteHexToSting(scanRecord);
			else
				return;

			// The advertisement, as hex text, must also contain this marker substring before the
			// device is accepted.
			if (advData.contains("017f5450")) {
				// 更新最强信号
				if (mNearestBle != null) {
					if (rssi > lastRssi) {
						mNearestBleLock.lock();
						try {
							mNearestBle = device;
						} finally {
							mNearestBleLock.unlock();
						}
					}
				} else {
					mNearestBleLock.lock();
					try {
						mNearestBle = device;
					} finally {
						mNearestBleLock.unlock();
					}
					lastRssi = rssi;
				}
			}
		}

		@Override
		public void onScanDeviceStopped() {
			super.onScanDeviceStopped();

			// A scan that ended with no device chosen starts a new search, so searching continues
			// until the reader is found.
			if (mNearestBle == null) {
				searchNearestBleDevice();
			}
		}
	};

	private DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback() {

		@Override
		public void onReceiveConnectBtDevice(boolean blnIsConnectSuc) {
			super.onReceiveConnectBtDevice(blnIsConnectSuc);

			// Connect results that arrive while no reader is selected are ignored.
			if (mNearestBle == null) {
				Log.i(TAG, "device is null");
				return;
			}

			if (blnIsConnectSuc) {
				Log.i(TAG, "设备连接成功");
				if (listener != null) {
					listener.connected();
				}
				try {
					// Waits 500 ms on the callback thread before the battery read and card search
					// start.
					Thread.sleep(500);
					startCardThread();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onReceiveDisConnectDevice(boolean blnIsDisConnectDevice) {
			super.onReceiveDisConnectDevice(blnIsDisConnectDevice);

			Log.i(TAG, "设备断开链接");
			if (bleNfcDevice != null) {
				// The listener hears of a disconnect only when the device reports isConnection()
				// as 0; the search is restarted either way.
				if (bleNfcDevice.isConnection() == 0) {
					if (listener != null) {
						listener.disconnect();
					}
				}
			}
			mNearestBle = null;
			searchNearestBleDevice();
		}

		@Override
		public void onReceiveConnectionStatus(boolean blnIsConnection) {
			super.onReceiveConnectionStatus(blnIsConnection);
			Log.i(TAG, "Activity设备链接状态回调");
		}

		public void onReceiveInitCiphy(boolean blnIsInitSuc) {
			super.onReceiveInitCiphy(blnIsInitSuc);
		}

		public void onReceiveDeviceAuth(byte[] authData) {
			super.onReceiveDeviceAuth(authData);
		}

		public void onReceiveRfnSearchCard(boolean blnIsSus, final int cardType, byte[] bytCardSn, byte[] bytCarATS) {
			super.onReceiveRfnSearchCard(blnIsSus, cardType, bytCardSn, bytCarATS);
			if (blnIsSus) {
				// Card type 0 is ignored; other types are read on a new thread so the callback
				// returns at once.
				if (cardType != 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// With auto search on, it is stopped for the read and restarted
								// after; otherwise the RF field is closed after the read.
								if (bleNfcDevice.isAutoSearchCard()) {
									bleNfcDevice.stoptAutoSearchCard();

									boolean result = readCard(cardType);

									openBeep(result);

									startAutoSearchCard();
								} else {
									boolean result = readCard(cardType);

									openBeep(result);

									bleNfcDevice.closeRf();
								}
							} catch (DeviceNoResponseException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}

		public void onReceiveRfmSentApduCmd(byte[] bytApduRtnData) {
			super.onReceiveRfmSentApduCmd(bytApduRtnData);
		}

		public void onReceiveRfmClose(boolean blnIsCloseSuc) {
			super.onReceiveRfmClose(blnIsCloseSuc);
		}

		@Override
		public void onReceiveButtonEnter(byte keyValue) {
			// Key value 1 is logged as a short press and 2 as a long press; other values are
			// ignored.
			if (keyValue == 0x01) {
				Log.i(TAG, "Activity接收到按键短按回调");
			} else if (keyValue == 0x02) {
				Log.i(TAG, "Activity接收到按键长按回调");
			}
		}
	};

	/**
	 * Runs off the callback thread: reads battery voltage for the listener, enables
	 * androidFastParams, then starts auto search; if the device does not respond, auto search is
	 * not started.
	 */
	private void startCardThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					double voltage = bleNfcDevice.getDeviceBatteryVoltage();
					if (listener != null) {
						listener.power(convertPower(voltage));
					}
					bleNfcDevice.androidFastParams(true);
					startAutoSearchCard();

				} catch (DeviceNoResponseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Only a successful read gets a beep; failures make no sound.
	 */
	private void openBeep(boolean isReadWriteCardSuc) throws DeviceNoResponseException {

		if (isReadWriteCardSuc) {
			bleNfcDevice.openBeep(50, 50, 1);
		}
	}

	/**
	 * Calls startAutoSearchCard with no delay between tries. falseCnt is checked before it is
	 * incremented, so the loop gives up after 11 failed calls and returns false.
	 */
	private boolean startAutoSearchCard() throws DeviceNoResponseException {
		int falseCnt = 0;
		boolean isSuc = false;
		while (true) {
			isSuc = bleNfcDevice.startAutoSearchCard((byte) 0x14, (byte) 0x02);
			if (isSuc) {
				break;
			} else if (falseCnt++ >= 10) {
				break;
			}
		}

		if (!isSuc) {
			Log.i(TAG, "不支持自动寻卡！");
		}
		return isSuc;
	}

	/**
	 * Handles only card type 4 as Mifare. It reads block 0, sector 0 × 4 + 0, after key
	 * authentication and passes the converted number to the listener. It returns true only when
	 * authentication and the read both succeed.
	 */
	private boolean readCard(int cardType) {
		boolean result = false;
		switch (cardType) {
		case 4: {
			Mifare mfc = (Mifare) bleNfcDevice.getCard();
			if (mfc != null) {
				byte sectionNo = 0x00; // 块号
				byte bytBlockAdd = (byte) (sectionNo * 4 + 0x00); // 绝对块号

				try {
					boolean blnAuthSuc = mfc.authenticate(sectionNo, (byte) 0x0a, DEFAULT_PASSWORD);
					if (blnAuthSuc) {
						Log.i(TAG, "验证密码成功");

						// 读卡
						byte[] readDataBytes = mfc.read(bytBlockAdd);
						int cardNo = convertCardNo(readDataBytes);
						if (listener != null) {
							listener.received(cardNo);
						}
						result = true;
					} else {
						Log.i(TAG, "验证密码失败");
					}
				} catch (CardNoResponseException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		default: {
			Log.i(TAG, "not support card " + cardType);
		}
		}
		return result;
	}

	/**
	 * Starts a search thread only when no scan is running and the device is not connected, so
	 * repeated calls do not overlap.
	 */
	private void searchNearestBleDevice() {
		Log.i(TAG, "正在搜索设备...");
		if (!mScanner.isScanning() && bleNfcDevice.isConnection() == 0) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					// Counts loop passes, not milliseconds: 10000 passes of a 1 ms sleep take at
					// least about 10 s.
					final int SEARCH_TIMEOUT = 10000; // 10s

					int searchCnt = 0;

					synchronized (this) {
						mScanner.startScan(0);

						mNearestBleLock.lock();
						try {
							mNearestBle = null;
						} finally {
							mNearestBleLock.unlock();
						}
						lastRssi = -100;

						// Polls until the scan callback picks a device, the pass limit is hit, the
						// scan stops, or a connection appears.
						while (mNearestBle == null && searchCnt < SEARCH_TIMEOUT && mScanner.isScanning()
								&& bleNfcDevice.isConnection() == 0) {
							searchCnt += 1;
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (mScanner.isScanning() && bleNfcDevice.isConnection() == 0) {
							try {
								// The extra 500 ms of scanning lets a stronger advertisement
								// replace the chosen device before the scan stops.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mScanner.stopScan();

							mNearestBleLock.lock();
							try {
								if (mNearestBle != null) {
									mScanner.stopScan();
									Log.i(TAG, "正在连接设备...");
									// Connects while holding the lock, so the scan callback cannot
									// swap the device mid-call.
									bleNfcDevice.requestConnectBleDevice(mNearestBle.getAddress());
								} else {
									Log.i(TAG, "未找到设备！");
								}
							} finally {
								mNearestBleLock.unlock();
							}

						} else {
							mScanner.stopScan();
						}

					}

				}
			}).start();
		}
	}

	@Override
	public void disconnect() {
		// Unbinding is the only teardown here; the callbacks stay registered on the service
		// object.
		act.unbindService(mServiceConnection);
	}

}
