/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the reader's callbacks, each doing
 * nothing until overridden. BleNfcDevice calls onReceiveConnectBtDevice, onReceiveDisConnectDevice
 * and onReceiveRfnSearchCard; the others are here only because BLENFCReceiver overrides them.
 */
package com.dk.bleNfc.DeviceManager;

public abstract class DeviceManagerCallback {

	/** The link came up (true) or could not be made (false). */
	public void onReceiveConnectBtDevice(boolean blnIsConnectSuc) {
	}

	/** The link went down. */
	public void onReceiveDisConnectDevice(boolean blnIsDisConnectDevice) {
	}

	public void onReceiveConnectionStatus(boolean blnIsConnection) {
	}

	public void onReceiveInitCiphy(boolean blnIsInitSuc) {
	}

	public void onReceiveDeviceAuth(byte[] authData) {
	}

	/** A card was found: its type (4 = Mifare) and serial; bytCarATS is always null here. */
	public void onReceiveRfnSearchCard(boolean blnIsSus, int cardType, byte[] bytCardSn, byte[] bytCarATS) {
	}

	public void onReceiveRfmSentApduCmd(byte[] bytApduRtnData) {
	}

	public void onReceiveRfmClose(boolean blnIsCloseSuc) {
	}

	public void onReceiveButtonEnter(byte keyValue) {
	}
}
