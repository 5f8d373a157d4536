/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the hex helper BLENFCReceiver uses on
 * scan records.
 */
package com.dk.bleNfc.Tool;

public class StringTool {

	/**
	 * Bytes as lower-case hex, two digits each, no separators: {0x01, 0x7F} gives "017f".
	 */
	public static String byteHexToSting(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
