package com.velderex.card.check;

import android.util.Log;

import com.velderex.card.utils.Constants;
import com.velderex.card.utils.VelderexUtils;
import com.velderex.card.utils.RecordUtils;

public class RFIDReceiver extends CardReceiver implements Constants {

    public static final int REPEAT_RFID_PERIOD = 60*1000;


    private static final String TAG = "RFIDReceiver";
    //读卡器的数据格式
    private static final byte[] SURMOUNT_HEART = new byte[]{0x02, 0x00, 0x02, 0x05, 0x05};
    private static final byte[] SURMOUNT_HEADER = new byte[]{0x02, 0x05};
    private static final byte[] RFID_HEADER = new byte[]{0x02, 0x30, 0x31};
    private static final byte[] WIEGAND_HEADER = new byte[]{0x30, 0x30};


    public RFIDReceiver(String device){
        super(device, RFID_BAUDRATE);
        Log.i(TAG, "start RFID");
    }

    /**
     * Frames are recognised by prefix. An unrecognised frame, or a number that does not parse,
     * leaves cardNo at 0, which checkRepeat rejects, so nothing is reported.
     */
    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        int cardNo = 0;

        if (VelderexUtils.startWith(buffer, SURMOUNT_HEART)) return;
        try {
            if (VelderexUtils.startWith(buffer, SURMOUNT_HEADER)){ //非心跳数据
                byte[] id = new byte[]{buffer[2], buffer[3], buffer[4], buffer[5]};
                cardNo = RecordUtils.convertCardNo(id);
            } else if (VelderexUtils.startWith(buffer, RFID_HEADER)){
                // Ten ASCII characters after the 3-byte header, trimmed and parsed as hex.
                cardNo = Integer.parseInt(new String(buffer, 3, 10).trim(), 16);
            } else if (VelderexUtils.startWith(buffer, WIEGAND_HEADER)){
                // Ten ASCII decimal characters from the start of the frame.
                String cardNoStr = new String(buffer, 0, 10).trim();
                cardNo = Integer.parseInt(cardNoStr);
            }
        } catch (NumberFormatException e) {
            // Not a number, or above the largest int: cardNo stays 0 and the reader goes on.
            e.printStackTrace();
        }

        // The same card is reported at most once per REPEAT_RFID_PERIOD (60 s).
        if (listener != null && !checkRepeat(cardNo, REPEAT_RFID_PERIOD)) listener.onDataReceived(cardNo);
    }
}
