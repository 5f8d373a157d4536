/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): a reader found by
 * BluetoothReaderManager, with the calls and listeners ACR1255NFCReceiver uses, carried over
 * Bluetooth LE in a framing of this stand-in's own.
 *
 * GATT: service SERVICE_UUID. Commands are written to WRITE_UUID; answers and events come as
 * notifications of NOTIFY_UUID, switched on by enableNotification through its 0x2902 descriptor
 * (its write result goes to OnEnableNotificationCompleteListener).
 *
 * Command (written):  [code][data]
 *   0x01  authenticate           the master key
 *   0x02  transmitApdu           the command APDU
 *   0x03  transmitEscapeCommand  the escape command
 * Answer (notified):  [code][error code][data]   the command's code; error code 0 = success
 *   0x01  OnAuthenticationCompleteListener(error code)
 *   0x02  OnResponseApduAvailableListener(data = the response APDU, error code)
 *   0x03  OnEscapeResponseAvailableListener(data = the response, error code)
 * Event (notified):   [code][value]
 *   0x04  OnCardStatusChangeListener(value: 1 absent, 2 present, 3 powered, 255 power saving)
 *   0x05  Acr1255uj1Reader.OnBatteryLevelChangeListener(value = battery level)
 *
 * The calls return whether the command was written; the answers come later through the listeners.
 * Listeners whose setters do nothing belong to requests this stand-in never sends.
 */
package com.acs.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

public class BluetoothReader {

	public static final UUID SERVICE_UUID = UUID.fromString("3c5e0001-8a42-4f6b-b7d1-0e9f8a7b6c5d");
	public static final UUID WRITE_UUID = UUID.fromString("3c5e0002-8a42-4f6b-b7d1-0e9f8a7b6c5d");
	public static final UUID NOTIFY_UUID = UUID.fromString("3c5e0003-8a42-4f6b-b7d1-0e9f8a7b6c5d");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface OnCardStatusChangeListener {
		void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);
	}

	public interface OnAuthenticationCompleteListener {
		void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);
	}

	public interface OnAtrAvailableListener {
		void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);
	}

	public interface OnCardPowerOffCompleteListener {
		void onCardPowerOffComplete(BluetoothReader bluetoothReader, int result);
	}

	public interface OnResponseApduAvailableListener {
		void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);
	}

	public interface OnEscapeResponseAvailableListener {
		void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response, int errorCode);
	}

	public interface OnDeviceInfoAvailableListener {
		void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId, Object o, int status);
	}

	public interface OnCardStatusAvailableListener {
		void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);
	}

	public interface OnEnableNotificationCompleteListener {
		void onEnableNotificationComplete(BluetoothReader bluetoothReader, int result);
	}

	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic writeCharacteristic;
	private final BluetoothGattCharacteristic notifyCharacteristic;

	private OnCardStatusChangeListener cardStatusChangeListener;
	private OnAuthenticationCompleteListener authenticationCompleteListener;
	private OnResponseApduAvailableListener responseApduAvailableListener;
	private OnEscapeResponseAvailableListener escapeResponseAvailableListener;
	private OnEnableNotificationCompleteListener enableNotificationCompleteListener;

	BluetoothReader(BluetoothGatt gatt, BluetoothGattService service) {
		this.gatt = gatt;
		writeCharacteristic = service.getCharacteristic(WRITE_UUID);
		notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
	}

	public boolean authenticate(byte[] masterKey) {
		return send(0x01, masterKey);
	}

	public boolean transmitApdu(byte[] apdu) {
		return send(0x02, apdu);
	}

	public boolean transmitEscapeCommand(byte[] command) {
		return send(0x03, command);
	}

	public boolean enableNotification(boolean enable) {
		gatt.setCharacteristicNotification(notifyCharacteristic, enable);
		return gatt.writeDescriptor(notifyCharacteristic.getDescriptor(CCC_UUID),
				enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
	}

	private boolean send(int code, byte[] data) {
		byte[] frame = new byte[data.length + 1];
		frame[0] = (byte) code;
		System.arraycopy(data, 0, frame, 1, data.length);
		return gatt.writeCharacteristic(writeCharacteristic, frame,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
	}

	public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
		cardStatusChangeListener = listener;
	}

	public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
		authenticationCompleteListener = listener;
	}

	public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
		responseApduAvailableListener = listener;
	}

	public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
		escapeResponseAvailableListener = listener;
	}

	public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
		enableNotificationCompleteListener = listener;
	}

	public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
	}

	public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
	}

	public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
	}

	public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
	}

	/** The 0x2902 descriptor write finished, from BluetoothReaderGattCallback. */
	void onNotificationEnabled(int status) {
		enableNotificationCompleteListener.onEnableNotificationComplete(this, status);
	}

	/** One notification from the reader, from BluetoothReaderGattCallback. */
	void onFrame(byte[] frame) {
		int value = frame[1] & 0xff;
		byte[] data = Arrays.copyOfRange(frame, 2, frame.length);
		switch (frame[0]) {
		case 0x01:
			authenticationCompleteListener.onAuthenticationComplete(this, value);
			break;
		case 0x02:
			responseApduAvailableListener.onResponseApduAvailable(this, data, value);
			break;
		case 0x03:
			escapeResponseAvailableListener.onEscapeResponseAvailable(this, data, value);
			break;
		case 0x04:
			cardStatusChangeListener.onCardStatusChange(this, value);
			break;
		}
	}
}
