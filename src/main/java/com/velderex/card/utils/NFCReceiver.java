/*
 * Base class for NFC card readers: subclasses implement init and disconnect and report to the
 * listener, using the static helpers to turn card ID bytes into a number and a voltage into a
 * battery level.
 */
package com.velderex.card.utils;

public abstract class NFCReceiver {
	public static interface ReceiveDataListener {
		void power(int power);

		void received(int data);

		void disconnect();

		void connected();
	}

	/**
	 * 初始化
	 */
	public abstract void init();

	/**
	 * 关闭
	 */
	public abstract void disconnect();

	protected ReceiveDataListener listener;

	public void setReceiveDataListener(ReceiveDataListener listener) {
		this.listener = listener;
	}

	public static int convertCardNo(byte[] id) {
		// For example, bytes 0x34, 0x12, 0x05 give 5*100000 + 0x1234 (4660) = 504660. Null or
		// shorter input gives 0.
		if (id != null && id.length >= 4) {
			int high = (0xff & id[2]);
			int low = NFCReceiver.convertByteToInt(id[0], id[1]);

			return (high * 100000) + low;
		}

		return 0;
	}

	public static int convertByteToInt(byte byte0, byte byte1) {
		int mask = 0xff;
		// Both bytes are masked to unsigned, and byte1 is the high byte.
		return ((byte1 & mask) << 8 | byte0 & mask);
	}

	protected int convertPower(double vol) {
		// This is a step table: for example, 3.8 V gives 40, and anything under 3.6 V gives 0.
		if (vol >= 4.2) {
			return 100;
		} else if (vol >= 4.05) {
			return 80;
		} else if (vol >= 3.9) {
			return 60;
		} else if (vol >= 3.75) {
			return 40;
		} else if (vol >= 3.6) {
			return 20;
		}

		return 0;
	}
}
