/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): thrown when the reader does not answer a
 * command in time.
 */
package com.dk.bleNfc.Exception;

public class DeviceNoResponseException extends Exception {

	public DeviceNoResponseException(String message) {
		super(message);
	}
}
