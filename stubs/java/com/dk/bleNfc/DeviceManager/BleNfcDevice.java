/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the reader device, with the calls
 * BLENFCReceiver makes, carried over Bluetooth LE in a framing of this stand-in's own.
 *
 * GATT: service SERVICE_UUID. Commands are written to WRITE_UUID; answers and events come as
 * notifications of NOTIFY_UUID, switched on through its 0x2902 descriptor once the services are
 * found. The link is up (isConnection() 1, onReceiveConnectBtDevice(true)) when that descriptor
 * write succeeds.
 *
 * Command (written):  [code][arguments]
 * Answer (notified):  [code][status][data]        the command's code; status 0 = done
 * Event (notified):   [0x81][card type][serial]   a card was found; type 4 is a Mifare card
 *
 * code  call                  arguments                                  answer data
 * 0x01  getDeviceBatteryVoltage -                                        1/100 V, 2 bytes big-endian
 * 0x02  androidFastParams     1 on, 0 off                                -
 * 0x03  startAutoSearchCard   the two bytes the caller gives             -
 * 0x04  stoptAutoSearchCard   -                                          -
 * 0x05  closeRf               -                                          -
 * 0x06  openBeep              on ms, off ms (2 bytes each, big-endian), count  -
 * 0x07  Mifare.authenticate   block, key type, 6-byte key                - (status 0 = key accepted)
 * 0x08  Mifare.read           block                                      the 16 bytes of the block
 *
 * Each call waits up to ANSWER_MS for its answer; without one it throws DeviceNoResponseException
 * (CardNoResponseException for the Mifare calls). Calls that return boolean give status == 0.
 */
package com.dk.bleNfc.DeviceManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.card.Mifare;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.UUID;

public class BleNfcDevice {

	public static final UUID SERVICE_UUID = UUID.fromString("7d1a0001-5b3c-4c2e-9f10-6a0b2c3d4e5f");
	public static final UUID WRITE_UUID = UUID.fromString("7d1a0002-5b3c-4c2e-9f10-6a0b2c3d4e5f");
	public static final UUID NOTIFY_UUID = UUID.fromString("7d1a0003-5b3c-4c2e-9f10-6a0b2c3d4e5f");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int CARD_FOUND = 0x81;
	private static final int MIFARE = 4;
	private static final long ANSWER_MS = 1000;

	private final Context context;
	private DeviceManagerCallback callback;

	private volatile BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private volatile int connection = 0;
	private volatile boolean autoSearchCard = false;
	private volatile Object card;

	/** Answers from the reader, taken by the waiting call. */
	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

	public BleNfcDevice(Context context) {
		this.context = context;
	}

	public void setDeviceManagerCallback(DeviceManagerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Starts the GATT connection; the result comes through onReceiveConnectBtDevice.
	 */
	public boolean requestConnectBleDevice(String address) {
		gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false,
				gattCallback);
		return gatt != null;
	}

	/**
	 * 1 while the link is up, otherwise 0.
	 */
	public int isConnection() {
		return connection;
	}

	public boolean isAutoSearchCard() {
		return autoSearchCard;
	}

	/**
	 * The card of the last search event: a Mifare for card type 4, otherwise null.
	 */
	public Object getCard() {
		return card;
	}

	public double getDeviceBatteryVoltage() throws DeviceNoResponseException {
		byte[] answer = command(0x01);
		return ((answer[2] & 0xff) << 8 | answer[3] & 0xff) / 100.0;
	}

	public boolean androidFastParams(boolean on) throws DeviceNoResponseException {
		return command(0x02, (byte) (on ? 1 : 0))[1] == 0;
	}

	public boolean startAutoSearchCard(byte interval, byte cardTypes) throws DeviceNoResponseException {
		autoSearchCard = command(0x03, interval, cardTypes)[1] == 0;
		return autoSearchCard;
	}

	public boolean stoptAutoSearchCard() throws DeviceNoResponseException {
		autoSearchCard = false;
		return command(0x04)[1] == 0;
	}

	public boolean closeRf() throws DeviceNoResponseException {
		return command(0x05)[1] == 0;
	}

	public boolean openBeep(int onMs, int offMs, int count) throws DeviceNoResponseException {
		return command(0x06, (byte) (onMs >> 8), (byte) onMs, (byte) (offMs >> 8), (byte) offMs,
				(byte) count)[1] == 0;
	}

	private byte[] command(int code, byte... arguments) throws DeviceNoResponseException {
		byte[] answer = exchange(frame(code, arguments));
		if (answer == null) {
			throw new DeviceNoResponseException("no answer from the reader");
		}
		return answer;
	}

	private static byte[] frame(int code, byte... arguments) {
		byte[] frame = new byte[arguments.length + 1];
		frame[0] = (byte) code;
		System.arraycopy(arguments, 0, frame, 1, arguments.length);
		return frame;
	}

	/**
	 * Writes one command and waits for its answer; null when the write fails or no answer comes.
	 */
	private byte[] exchange(byte[] frame) {
		BluetoothGatt g = gatt;
		if (g == null) {
			return null;
		}
		answers.clear();
		if (g.writeCharacteristic(writeCharacteristic, frame,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS) {
			return null;
		}
		try {
			return answers.poll(ANSWER_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				boolean wasUp = connection == 1;
				connection = 0;
				autoSearchCard = false;
				card = null;
				g.close();
				gatt = null;
				if (wasUp) {
					callback.onReceiveDisConnectDevice(true);
				} else {
					callback.onReceiveConnectBtDevice(false);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE_UUID);
			writeCharacteristic = service.getCharacteristic(WRITE_UUID);
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
			g.setCharacteristicNotification(notify, true);
			g.writeDescriptor(notify.getDescriptor(CCC_UUID), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			connection = status == BluetoothGatt.GATT_SUCCESS ? 1 : 0;
			callback.onReceiveConnectBtDevice(connection == 1);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
				byte[] value) {
			if ((value[0] & 0xff) == CARD_FOUND) {
				card = value[1] == MIFARE ? new Mifare(BleNfcDevice.this::exchange) : null;
				callback.onReceiveRfnSearchCard(true, value[1], Arrays.copyOfRange(value, 2, value.length), null);
			} else {
				answers.add(value);
			}
		}
	};
}
