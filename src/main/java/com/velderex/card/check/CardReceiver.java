/*
 * Base for card readers on a serial port. Subclasses decode a card number from each frame, call
 * checkRepeat to drop repeat reads of the same card, and pass the rest to the listener. release
 * clears the listener and closes the port.
 */
package com.velderex.card.check;

import java.util.HashMap;
import java.util.Map;

public abstract class CardReceiver extends SerialPortReceiver{

    private static final String TAG = "CardReceiver";

    protected ReceiveDataListener listener;
    /**
     * Last read time in milliseconds for each card number seen by this reader.
     */
    private Map<Integer, Long> cards = new HashMap<Integer, Long>();

    public CardReceiver(String serialPath, int baudrate){
        super(serialPath, baudrate);
    }

    /**
     * set ReceiveDataListener to return card no
     * @param listener
     */
    public void setReceiveDataListener(ReceiveDataListener listener){
        this.listener = listener;
    }

    /**
     * Returns true to suppress the read. A number of zero or less is always suppressed. For other
     * numbers the new read time is stored before comparing, so a card held at the reader stays
     * suppressed. Example with period 5000: reads at 10000, 14000 and 18000 ms report only the
     * first, because each gap to the previous read is at most 5000.
     */
    protected boolean checkRepeat(int cardNo, int period){
        if (cardNo <= 0) return true;
        long now = System.currentTimeMillis();
        long last = 0;
        if (cards.containsKey(cardNo)){
            last = cards.get(cardNo);
        }
        cards.put(cardNo, now);
        if (now - last <= period){
            return true;
        }
        return false;
    }

    /**
     * public interface for card receiver (iccard & rfid)
     */
    public interface ReceiveDataListener{

        /**
         * return the card no of a newly read card
         */
        public abstract void onDataReceived(int  cardNo);

    }

    public void release(){
        listener = null;
        closeSerialPort();
    }
}
