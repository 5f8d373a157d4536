/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): thrown when a card command gets no answer
 * in time or the card refuses it.
 */
package com.dk.bleNfc.Exception;

public class CardNoResponseException extends Exception {

	public CardNoResponseException(String message) {
		super(message);
	}
}
