/*
 * Reads IC cards over a serial port. Each frame with a non-zero first byte carries a hex id from
 * byte 1, which becomes a card number. The number is reported unless the same card was read within
 * the last 5 seconds.
 */
package com.velderex.card.check;

import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;

public class ICCardReceiver extends CardReceiver implements Constants{


    private static final String TAG = "ICCardReceiver";

    public static final int REPEAT_ICCARD_PERIOD = 5*1000;

    public ICCardReceiver(String serialPath){
        super(serialPath, DEFAULT_BAUDRATE);
    }

    public ICCardReceiver(){
        super(DEFAULT_DEVICE, DEFAULT_BAUDRATE);
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        if (buffer[0] == 0) return;
        byte[] id = VelderexUtils.convertHexToByte(buffer, 1, 8);
        int cardNo = RecordUtils.convertCardNo(id);
        // checkRepeat runs only while a listener is set, so reads made without a listener do not
        // update repeat times.
        if (listener != null && !checkRepeat(cardNo, REPEAT_ICCARD_PERIOD)) listener.onDataReceived(cardNo);
    }
}
