/*
 * Stand-in for the DK BLE_NFC reader SDK (com.dk.bleNfc): the Mifare card found by the reader,
 * with the two calls BLENFCReceiver makes. The commands travel in BleNfcDevice's framing (codes
 * 0x07 and 0x08, described there).
 */
package com.dk.bleNfc.card;

import com.dk.bleNfc.Exception.CardNoResponseException;

import java.util.Arrays;
import java.util.function.Function;

public class Mifare {

	/** Writes a command to the reader and gives its answer, or null when none came. */
	private final Function<byte[], byte[]> exchange;

	public Mifare(Function<byte[], byte[]> exchange) {
		this.exchange = exchange;
	}

	public boolean authenticate(byte block, byte keyType, byte[] key) throws CardNoResponseException {
		byte[] frame = new byte[3 + key.length];
		frame[0] = 0x07;
		frame[1] = block;
		frame[2] = keyType;
		System.arraycopy(key, 0, frame, 3, key.length);
		return answer(frame)[1] == 0;
	}

	public byte[] read(byte block) throws CardNoResponseException {
		byte[] answer = answer(new byte[] { 0x08, block });
		if (answer[1] != 0) {
			throw new CardNoResponseException("block " + block + " not read");
		}
		return Arrays.copyOfRange(answer, 2, answer.length);
	}

	private byte[] answer(byte[] frame) throws CardNoResponseException {
		byte[] answer = exchange.apply(frame);
		if (answer == null) {
			throw new CardNoResponseException("no answer from the card");
		}
		return answer;
	}
}
